package com.lorvivel.android.object;

import org.json.JSONArray;

/**
 * Rows collected for one upload: their JSON items and the timestamp range they cover, so that
 * exactly that range can be deleted once the server accepts them.
 */
public class SyncBatch {
    public long start;
    public long end;
    public JSONArray items;

    public SyncBatch(long start, long end, JSONArray items) {
        this.start = start;
        this.end = end;
        this.items = items;
    }
}
