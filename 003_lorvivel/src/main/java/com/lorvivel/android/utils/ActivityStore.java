package com.lorvivel.android.utils;

import android.content.Context;

import com.lorvivel.android.database.RecognitionTableHandler;
import com.lorvivel.android.database.StepsTableHandler;

/**
 * The store of the user's recognised activities and steps.
 */
public class ActivityStore {

    private static ActivityStore instance;
    private final Context context;

    private ActivityStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivityStore getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityStore(context);
        }
        return instance;
    }

    public void clear() {
        RecognitionTableHandler.getInstance().clearTable(context);
        StepsTableHandler.getInstance().clearTable(context);
    }
}
