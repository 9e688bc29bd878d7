/*
 * Persists Node2 objects in the "nodes" table, keyed by lorvivel_id. toValues and fromCursor
 * convert in both directions, with the full JSON in node_data and single fields in their own
 * columns. Lookups by lorvivel id, related id, type or the isMe flag each query the shared
 * database from DatabaseManager. The table also keeps an in-memory list of all nodes as snapshots,
 * which getSnapshots loads lazily. The three transaction helpers let callers group writes on that
 * same database.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.lorvivel.android.object.Node2;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of stored nodes.
 */
public class NodeTable extends BaseSyncHandler implements SnapshotCollection {
    /**
     * Created on the first getInstance call; the context passed then is the one kept for snapshot
     * loading.
     */
    private static NodeTable instance = null;
    private final Context context;
    /**
     * Null until getSnapshots or loadNodes runs. saveNode, updateNode and deleteNode do not change
     * it, so it can fall behind the table until loadNodes is called again.
     */
    private List<Snapshot> nodes = null;

    public NodeTable(Context context) {
        // Keeps the application context, which getSnapshots later passes to loadNodes.
        this.context = context.getApplicationContext();
    }

    public static NodeTable getInstance(Context context) {
        if (instance == null) {
            instance = new NodeTable(context);
        }
        return instance;
    }

    /**
     * synced and isMe are stored as 1 or 0, and node_data holds the node's whole JSON next to the
     * individual columns.
     */
    private ContentValues toValues(Node2 node) {
        ContentValues values = new ContentValues();
        values.put("page_id", node.page);
        values.put("type", node.communicationType);
        values.put("lorvivel_id", node.lorvivelId);
        values.put("image_path", node.image);
        values.put("image_sync_to_serve", (node.synced ? 1 : 0));
        values.put("vendor", node.vendor);
        values.put("node_data", node.toJson().toString());
        values.put("sent", node.active);
        values.put("device_id", node.deviceId);
        values.put("pending", node.pending);
        values.put("auth_url", node.oauthUrl);
        values.put("node_type", node.getNodeType());
        values.put("related_node_id",node.relatedUserId);
        values.put("isMe", (node.isMe ? 1 : 0));
        values.put("created_at",node.createdAt);
        return values;
    }

    public Node2 getMe(Context context){
        Node2 node = null;
        DatabaseManager manager = DatabaseManager.getInstance(context);
        // Only the first matching row is used; the method returns null when no row has the flag
        // set.
        Cursor c = manager.getDatabase().query(getTableName(), null, "isMe = '1'", null, null, null, null);
        if (c.moveToFirst()) {
            node = fromCursor(c);
        }
        c.close();
        return node;
    }

    /**
     * Inserts only when no row has this lorvivelId. An existing row is left unchanged; updateNode
     * writes changes.
     */
    public void saveNode(Node2 node, Context context){
        ContentValues values = toValues(node);
        // Any failure inside getNodeByLorvivelId is caught there and reads as null, so an insert
        // is then attempted.
        Node2 n = getNodeByLorvivelId(context, node.lorvivelId);
        if (n==null){
            DatabaseManager manager = DatabaseManager.getInstance(context);
            manager.getDatabase().insert(getTableName(), null, values);
        }
    }

    public void updateNode(Context context,Node2 node){
        ContentValues values = toValues(node);
        String where ="lorvivel_id = ?";

        DatabaseManager manager = DatabaseManager.getInstance(context);
        // Matches on lorvivel_id. If no row matches, nothing is written, because update never
        // inserts.
        manager.getDatabase().update(getTableName(), values, where, new String[]{String.valueOf(node.lorvivelId)});
    }

    public ArrayList<Node2> getAllNodes(Context context){
        ArrayList<Node2> nodes = new ArrayList<Node2>();
        DatabaseManager manager = DatabaseManager.getInstance(context);

        Cursor c = null;
        c = manager.getDatabase().query(getTableName(), null, null, null, null, null, null);
        // On an empty table moveToFirst fails and isAfterLast is true, so the loop does not run
        // and an empty list is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Node2 node = fromCursor(c);
            nodes.add(node);
            c.moveToNext();
        }
        c.close();
        return nodes;
    }

    public Node2 getNodeByLorvivelId(Context context, String id){
        Node2 node = null;
        String where ="lorvivel_id = ?";
        try {
            DatabaseManager manager = DatabaseManager.getInstance(context);
            Cursor c = null;
            // String.valueOf turns a null id into the text "null", which is then the value
            // matched.
            c = manager.getDatabase().query(getTableName(), null, where, new String[]{String.valueOf(id)}, null, null, null);
            if (c.moveToFirst()) {
                node = fromCursor(c);
            }
            c.close();
        }catch (Exception ex){
            ex.printStackTrace();
            node = null;
        }
        return node;
    }

    public Node2 getNodeByRelatedId(Context context, String id){
        Node2 node = null;
        String where ="related_node_id = ?";

        DatabaseManager manager = DatabaseManager.getInstance(context);
        Cursor c = null;
        // If several rows share the related id, only the first one returned is used.
        c = manager.getDatabase().query(getTableName(), null, where, new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            node = fromCursor(c);
        }
        c.close();
        return node;
    }

    private Node2 fromCursor(Cursor c) {
        Node2 node = new Node2();
        //copy from json
        String nodeData = c.getString(c.getColumnIndex("node_data"));
        // The JSON fills the node first; the column reads below then overwrite the fields they
        // cover, so column values win.
        node.updateFromJsonString(nodeData);

        //copy from columns
        node.page = c.getInt(c.getColumnIndex("page_id"));
        node.status = c.getInt(c.getColumnIndex("id"));
        node.lorvivelId = c.getString(c.getColumnIndex("lorvivel_id"));
        node.communicationType = c.getInt(c.getColumnIndex("type"));
        // getBoolean counts only 1 as true, while synced and isMe below accept any non-zero or
        // positive value.
        node.active = getBoolean(c, "sent");
        node.image = c.getString(c.getColumnIndex("image_path"));
        node.synced = (c.getInt(c.getColumnIndex("image_sync_to_serve")) != 0 ? true : false);
        node.deviceId = c.getInt(c.getColumnIndex("device_id"));
        node.pending = getBoolean(c, "pending");
        node.oauthUrl = c.getString(c.getColumnIndex("auth_url"));
        node.vendor = c.getString(c.getColumnIndex("vendor"));
        node.nodeType = c.getString(c.getColumnIndex("node_type"));
        node.relatedUserId = c.getString(c.getColumnIndex("related_node_id"));
        node.createdAt = c.getLong(c.getColumnIndex("created_at"));
        node.isMe = c.getInt(c.getColumnIndex("isMe"))>0?true:false;

        // These four columns are copied only when not NULL; otherwise the fields keep whatever the
        // JSON or the constructor set.
        int columnIndex = c.getColumnIndex("server_status");
        if (!c.isNull(columnIndex)) {
            node.retryCount = c.getInt(columnIndex);
        }
        columnIndex = c.getColumnIndex("server_response_code");
        if (!c.isNull(columnIndex)) {
            node.sentCount = c.getInt(columnIndex);
        }
        columnIndex = c.getColumnIndex("server_response_timestamp");
        if (!c.isNull(columnIndex)) {
            node.failCount = c.getInt(columnIndex);
        }
        columnIndex = c.getColumnIndex("server_last_update");
        if (!c.isNull(columnIndex)) {
            node.errorCount = c.getInt(columnIndex);
        }
        return node;
    }

    public void deleteNode(Context context, String nodeId){
        DatabaseManager manager = DatabaseManager.getInstance(context);
        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ").append(getTableName()).append(" WHERE ").append("lorvivel_id").append(" = ?");
        try {
            // SQL errors are logged and not rethrown; an id with no row deletes nothing.
            manager.getDatabase().execSQL(sb.toString(), new Object[]{String.valueOf(nodeId)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private boolean getBoolean(Cursor c, String columnName) {
        int idx = c.getColumnIndex(columnName);
        return ( c.getInt(idx) == 1 ? true : false );
    }

    public ArrayList<Node2> getNodesByType(Context context, String type) {
        ArrayList<Node2> nodes = new ArrayList<Node2>();

        String where ="node_type = ?";

        DatabaseManager manager = DatabaseManager.getInstance(context);

        Cursor c = null;
        c = manager.getDatabase().query(getTableName(), null, where, new String[]{String.valueOf(type)}, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Node2 node = fromCursor(c);
            nodes.add(node);
            c.moveToNext();
        }
        c.close();
        return nodes;
    }

    /**
     * Callers pair these as begin, then setTransactionSuccessful2 after the writes, then
     * endTransaction2; ending without the successful mark rolls the writes back.
     */
    public void beginTransaction2(Context context) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        manager.getDatabase().beginTransaction();
    }

    public void endTransaction2(Context context){
        DatabaseManager manager = DatabaseManager.getInstance(context);
        manager.getDatabase().endTransaction();
    }

    public void setTransactionSuccessful2(Context context) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        manager.getDatabase().setTransactionSuccessful();
    }

    @Override
    public List<Snapshot> getSnapshots() {
        // The first call loads from the database; the second check keeps the return value
        // non-null.
        if (nodes==null) {
            loadNodes(context);
        }
        if (nodes==null) {
            nodes = new ArrayList<Snapshot>();
        }

        return nodes;
    }

    public void loadNodes(Context context) {
        // Replaces the cache with a fresh list, so a reload drops nodes since deleted from the
        // table.
        nodes = new ArrayList<Snapshot>();
        ArrayList<Node2> allNodes = getAllNodes(context);
        if (allNodes!=null){
            for (Node2 n : allNodes){
                nodes.add(n);
            }
        }
    }

    @Override
    public String getTableName() {
        return "nodes";
    }

}
