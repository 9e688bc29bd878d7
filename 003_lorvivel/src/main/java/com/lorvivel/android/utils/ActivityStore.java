package com.lorvivel.android.utils;

import android.content.Context;

public class ActivityStore {
    public static ActivityStore getInstance(Context context) { return null; }
}
