package com.lorvivel.wtf;

import android.content.Context;

public class AppStateUtils {

}
