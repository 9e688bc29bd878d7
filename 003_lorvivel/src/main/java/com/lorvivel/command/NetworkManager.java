package com.lorvivel.command;

import android.content.Context;

public class NetworkManager {
    public static NetworkManager getInstance(Context context) { return null; }
}
