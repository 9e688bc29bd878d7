package com.lorvivel.android.utils;

import android.content.Context;

public class DeviceUtils {

}
