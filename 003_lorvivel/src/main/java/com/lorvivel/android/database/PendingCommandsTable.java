package com.lorvivel.android.database;

import android.content.Context;

public class PendingCommandsTable {
    public static PendingCommandsTable getInstance() { return null; }
}
