package com.lorvivel.wtf;

import android.content.Context;

public class ConfigManager {
    public static ConfigManager getInstance(Context context) { return null; }
}
