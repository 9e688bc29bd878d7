package com.lorvivel.command;

import android.content.ContentValues;

import java.util.List;

/**
 * Pairs a table name with its rows; the list is kept as passed.
 */
public final class TableRows {
    String tableName;
    List<ContentValues> rows;

    public TableRows(final String tableName, final List<ContentValues> rows) {
        this.tableName = tableName;
        this.rows = rows;
    }
}
