package com.lorvivel.android.database;

import android.content.ContentValues;

import java.util.List;

/**
 * Rows to insert into one table, written together by DatabaseHelper.batchInsert2/batchInsertList.
 */
public class TableWriteOperation {

    private final String tableName;
    private final List<ContentValues> values;

    public TableWriteOperation(String tableName, List<ContentValues> values) {
        this.tableName = tableName;
        this.values = values;
    }

    public String getTableName() {
        return tableName;
    }

    public List<ContentValues> getValues() {
        return values;
    }
}
