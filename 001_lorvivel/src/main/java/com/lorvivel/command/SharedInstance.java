package com.lorvivel.command;

public final class SharedInstance {
    private static SharedInstance instance = null;

    private SharedInstance() {
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static SharedInstance getInstance() {
        if (instance == null) {
            instance = new SharedInstance();
        }
        return instance;
    }
}
