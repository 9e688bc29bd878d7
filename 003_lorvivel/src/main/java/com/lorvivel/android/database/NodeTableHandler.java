package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.object.Node2;

import java.util.ArrayList;

/**
 * Stores the user's nodes in the table "nodes": the whole node as JSON in node_data, beside the
 * columns that lookups select on.
 */
public class NodeTableHandler extends BaseTableHandler {

    private static NodeTableHandler instance;

    private NodeTableHandler() {
    }

    public static synchronized NodeTableHandler getInstance(Context context) {
        if (instance == null) {
            instance = new NodeTableHandler();
        }
        return instance;
    }

    @Override
    protected String getTableName() {
        return "nodes";
    }

    @Override
    protected Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

    /**
     * The nodes whose node_type is the given type, in table order; empty when there are none.
     */
    public ArrayList<Node2> getByType(Context context, String nodeType) {
        ArrayList<Node2> nodes = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, "node_type = ?", new String[]{nodeType}, null, null, null, null);
        if (cursor == null) {
            return nodes;
        }
        try {
            while (cursor.moveToNext()) {
                nodes.add(cursorToNode(cursor));
            }
        } finally {
            cursor.close();
        }
        return nodes;
    }

    /**
     * Replaces the row that has the node's lorvivel_id, or adds a row when there is none.
     */
    public void save(Node2 node, Context context) {
        ContentValues values = nodeToValues(node);
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        if (node.lorvivelId == null || db.update(getTableName(), values, "lorvivel_id = ?", new String[]{node.lorvivelId}) == 0) {
            db.insert2(getTableName(), values);
        }
    }

    private ContentValues nodeToValues(Node2 node) {
        ContentValues values = new ContentValues();
        values.put("page_id", node.page);
        values.put("type", node.communicationType);
        values.put("lorvivel_id", node.lorvivelId);
        values.put("image_path", node.image);
        values.put("image_sync_to_serve", node.active ? 1 : 0);
        values.put("vendor", node.vendor);
        values.put("node_data", node.toJson().toString());
        values.put("device_id", node.deviceId);
        values.put("pending", node.pending ? 1 : 0);
        values.put("auth_url", node.oauthUrl);
        values.put("node_type", node.nodeType);
        values.put("related_node_id", node.relatedUserId);
        values.put("isMe", node.isMe ? 1 : 0);
        values.put("created_at", node.createdAt);
        return values;
    }

    /**
     * The node is read back from node_data; the row id and the columns node_data does not carry
     * are set after it.
     */
    private Node2 cursorToNode(Cursor cursor) {
        Node2 node = new Node2();
        node.updateFromJsonString(cursor.getString(cursor.getColumnIndex("node_data")));
        node.localId = cursor.getInt(cursor.getColumnIndex("id"));
        node.image = cursor.getString(cursor.getColumnIndex("image_path"));
        node.active = cursor.getInt(cursor.getColumnIndex("image_sync_to_serve")) != 0;
        return node;
    }

    /** The node of the signed-in user (isMe), or null. */
    public Node2 getCurrentUser(Context context) {
        return getFirst(context, "isMe = ?", new String[]{"1"});
    }

    /** The person node with the given lorvivel_id, or null. */
    public Node2 getUserById(Context context, String lorvivelId) {
        return getFirst(context, "lorvivel_id = ? AND node_type = ?", new String[]{lorvivelId, "person"});
    }

    /** The node with the given lorvivel_id, or null. */
    public Node2 getNodeById(Context context, String lorvivelId) {
        return getFirst(context, "lorvivel_id = ?", new String[]{lorvivelId});
    }

    private Node2 getFirst(Context context, String selection, String[] args) {
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, selection, args, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursorToNode(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
