/*
 * Stores Node2 records in the "nodes" table and reads them back, mostly through static query
 * helpers that open a cursor via DatabaseHelper, map rows with readNode and close the cursor in a
 * finally block. toContentValues and readNode are the two halves of the row mapping, and the full
 * node is also kept as JSON in node_data. The singleton instance adds an in-memory list of all
 * nodes. getNodes loads that list lazily, refreshNodes rebuilds it, and beginUpdate drops it after
 * emptying the table. Exceptions caught while reading rows are printed and turn into null or a
 * partial list rather than propagating.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;

import java.util.ArrayList;
import java.util.List;

public final class NodeTableHandler extends BaseTableHandler
{
    private static NodeTableHandler instance;
    private final Context context;
    /**
     * Cached copy of all rows; null means not loaded yet, so getNodes reads the table on its next
     * call.
     */
    private List<Node2> nodeCache;
    
    static {
        NodeTableHandler.instance = null;
    }
    
    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an activity or service context.
     */
    private NodeTableHandler(final Context context) {
        this.nodeCache = null;
        this.context = context.getApplicationContext();
    }
    
    /**
     * Not synchronized: the first call creates the instance, and the context passed on later calls
     * is ignored.
     */
    public static NodeTableHandler getInstance(final Context context) {
        if (NodeTableHandler.instance == null) {
            NodeTableHandler.instance = new NodeTableHandler(context);
        }
        return NodeTableHandler.instance;
    }
    
    @Override
    protected final String getTableName() {
        return "nodes";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }
    
    /**
     * Maps each persisted Node2 field to its column; the booleans active and isMe are stored as 1
     * or 0, and the whole node is also serialized into node_data so readNode can restore fields
     * that have no column of their own.
     */
    public static ContentValues toContentValues(final Node2 node) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("page_id", node.page);
        contentValues.put("type", node.communicationType);
        contentValues.put("lorvivel_id", node.lorvivelId);
        contentValues.put("image_path", node.imageUrl);
        contentValues.put("image_sync_to_serve", node.active ? 1 : 0);
        contentValues.put("vendor", node.vendor);
        contentValues.put("node_data", node.toJson().toString());
        contentValues.put("sent", node.selected);
        contentValues.put("device_id", node.deviceId);
        contentValues.put("pending", node.pending);
        contentValues.put("auth_url", node.oauthUrl);
        contentValues.put("node_type", node.nodeType);
        contentValues.put("related_node_id", node.relatedUserId);
        contentValues.put("isMe", node.isMe ? 1 : 0);
        contentValues.put("created_at", node.createdAt);
        return contentValues;
    }
    
    /**
     * Returns the first row whose isMe column is 1, or null when there is none, the cursor is null
     * or reading fails.
     */
    public static Node2 getMeNode(final Context context) {
        Node2 node = null;
        final Cursor cursor = DatabaseHelper.getInstance(context).query("nodes", null, "isMe = ?", new String[] { "1" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    node = readNode(cursor);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                cursor.close();
            }
        }
        return node;
    }
    
    /**
     * Inserts only when no row has this lorvivel_id; an existing row is left unchanged.
     */
    public static void saveNode(final Node2 node, final Context context) {
        // The values are built before the lookup, so toJson runs even when the insert is skipped.
        final ContentValues contentValues = toContentValues(node);
        if (findByLorvivelId(context, node.lorvivelId) == null) {
            DatabaseHelper.getInstance(context).insert("nodes", contentValues);
        }
    }
    
    /**
     * An empty table gives an empty list, since isAfterLast is true right after moveToFirst on an
     * empty cursor; if a row fails to read, the rows read before it are still returned.
     */
    private static ArrayList<Node2> loadAllNodes(final Context context) {
        final ArrayList<Node2> list = new ArrayList<Node2>();
        final Cursor cursor = DatabaseHelper.getInstance(context).query("nodes", null, null, null, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(readNode(cursor));
                    cursor.moveToNext();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                cursor.close();
            }
        }
        return list;
    }
    
    /**
     * Returns the first matching row, or null for no match, a null cursor or a read error; the
     * finally block closes the cursor on every path.
     */
    public static Node2 findByLorvivelId(final Context context, final String lorvivelId) {
        final Cursor cursor = DatabaseHelper.getInstance(context).query("nodes", null, "lorvivel_id = ?", new String[] { lorvivelId }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return readNode(cursor);
                }
                return null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            finally {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Same contract as findByLorvivelId, matching on related_node_id instead.
     */
    public static Node2 findByRelatedNodeId(final Context context, final String relatedNodeId) {
        final Cursor cursor = DatabaseHelper.getInstance(context).query("nodes", null, "related_node_id = ?", new String[] { relatedNodeId }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return readNode(cursor);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            finally {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Starts from the JSON in node_data and then overwrites fields with their column values, so a
     * column wins over the same field in the JSON; status is read from the id column.
     */
    private static Node2 readNode(final Cursor cursor) {
        final Node2 node = new Node2();
        node.parseJson(cursor.getString(cursor.getColumnIndex("node_data")));
        node.page = cursor.getInt(cursor.getColumnIndex("page_id"));
        node.status = cursor.getInt(cursor.getColumnIndex("id"));
        node.lorvivelId = cursor.getString(cursor.getColumnIndex("lorvivel_id"));
        node.communicationType = cursor.getInt(cursor.getColumnIndex("type"));
        node.selected = readFlag(cursor, "sent");
        node.imageUrl = cursor.getString(cursor.getColumnIndex("image_path"));
        boolean active;
        if (cursor.getInt(cursor.getColumnIndex("image_sync_to_serve")) != 0) {
            active = true;
        }
        else {
            active = false;
        }
        node.active = active;
        node.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
        node.pending = readFlag(cursor, "pending");
        node.oauthUrl = cursor.getString(cursor.getColumnIndex("auth_url"));
        node.vendor = cursor.getString(cursor.getColumnIndex("vendor"));
        node.nodeType = cursor.getString(cursor.getColumnIndex("node_type"));
        node.relatedUserId = cursor.getString(cursor.getColumnIndex("related_node_id"));
        node.createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
        // Unlike readFlag, any positive isMe value counts as true.
        node.isMe = (cursor.getInt(cursor.getColumnIndex("isMe")) > 0);
        // The four server_* columns are read only when not NULL, so a NULL leaves retryCount,
        // syncCount, errorCount or attemptCount at whatever parseJson or the Node2 constructor
        // set.
        if (!cursor.isNull(cursor.getColumnIndex("server_status"))) {
            node.retryCount = cursor.getInt(cursor.getColumnIndex("server_status"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("server_response_code"))) {
            node.syncCount = cursor.getInt(cursor.getColumnIndex("server_response_code"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("server_response_timestamp"))) {
            node.errorCount = cursor.getInt(cursor.getColumnIndex("server_response_timestamp"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("server_last_update"))) {
            node.attemptCount = cursor.getInt(cursor.getColumnIndex("server_last_update"));
        }
        return node;
    }
    
    /**
     * True only for exactly 1: a stored 2 or -1 reads as false.
     */
    private static boolean readFlag(final Cursor cursor, final String column) {
        return cursor.getInt(cursor.getColumnIndex(column)) == 1;
    }
    
    /**
     * Returns every row with this node_type, an empty list when none match, and the rows read so
     * far if reading fails.
     */
    public static ArrayList<Node2> findByNodeType(final Context context, final String nodeType) {
        final ArrayList<Node2> list = new ArrayList<Node2>();
        final Cursor cursor = DatabaseHelper.getInstance(context).query("nodes", null, "node_type = ?", new String[] { nodeType }, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(readNode(cursor));
                    cursor.moveToNext();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                cursor.close();
            }
        }
        return list;
    }
    
    /**
     * Returns the cached list itself, not a copy, so changes made by callers alter the cache; the
     * second null check makes the result non-null in every case.
     */
    public final List<Node2> getNodes() {
        if (this.nodeCache == null) {
            this.refreshNodes(this.context);
        }
        if (this.nodeCache == null) {
            this.nodeCache = new ArrayList<Node2>();
        }
        return this.nodeCache;
    }
    
    /**
     * Reads with the context passed in, not the stored one, and replaces the cache with a new list
     * sized to the rows read, so lists handed out earlier keep their old contents.
     */
    public final void refreshNodes(final Context context) {
        final ArrayList<Node2> nodes = loadAllNodes(context);
        this.nodeCache = new ArrayList<Node2>(nodes.size());
        for (final Node2 node : nodes) {
            this.nodeCache.add(node);
        }
    }

    /**
     * Starts a replacement of the stored nodes: the table is emptied, and the nodes saved after it
     * are the ones kept.
     */
    public final void beginUpdate(final Context context) {
        DatabaseHelper.getInstance(context).delete(getTableName(), null, null);
        // Dropping the cache makes the next getNodes reload from the table, which then holds only
        // the nodes saved since.
        this.nodeCache = null;
    }
}
