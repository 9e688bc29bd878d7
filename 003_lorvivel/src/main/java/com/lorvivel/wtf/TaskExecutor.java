package com.lorvivel.wtf;

import android.content.Context;

public class TaskExecutor {
    public static TaskExecutor getInstance() { return null; }
}
