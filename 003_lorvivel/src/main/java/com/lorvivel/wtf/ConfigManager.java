package com.lorvivel.wtf;

import android.content.Context;

import java.io.File;

/**
 * The database switches that LorvivelContentProvider reads: it opens the database when it starts only
 * if the program has already made it (else it waits for INIT_DB), and uses it only while its file is
 * there and can be written.
 */
public class ConfigManager {

    private static ConfigManager instance;
    private final Context context;

    private ConfigManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    private File databaseFile() {
        return context.getDatabasePath("the_lorvivel.db");
    }

    public boolean isDbEnabled() {
        return databaseFile().exists();
    }

    public boolean isDbAvailable() {
        File file = databaseFile();
        return file.getParentFile() != null && file.getParentFile().canWrite() && (!file.exists() || file.canWrite());
    }
}
