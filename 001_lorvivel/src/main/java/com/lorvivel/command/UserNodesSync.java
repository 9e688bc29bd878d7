package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.geofence.LorvivelFence;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fetches the user's nodes, stores them, and registers an entering and an exiting fence for every
 * node of type "location". It then broadcasts ACTION_NODES_UPDATE.
 */
public final class UserNodesSync extends BaseSync {

    protected UserNodesSync(Context context, SyncSource syncSource, SyncCallback syncCallback) {
        this(context, false, syncSource, syncCallback);
    }

    protected UserNodesSync(Context context, boolean forceSync, SyncSource syncSource, SyncCallback syncCallback) {
        super(context, forceSync, syncSource, syncCallback);
        tag = "NodesSync";
    }

    @Override
    public final SyncType getSyncType() {
        return SyncType.USER_NODES;
    }

    @Override
    protected final long getSyncInterval() {
        // 14400000 ms is 4 hours.
        return 14400000L;
    }

    @Override
    public final void onResultSuccess(BaseResponseData baseResponseData, Object requestData) {
        final JSONObject response = (JSONObject) baseResponseData.getResponse();
        final int statusCode = baseResponseData.getStatusCode();
        // Parsing, database writes and fence registration run on a new thread, so this callback
        // returns at once. Completion is reported from that thread, usually after the log below is
        // written.
        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                // With no response or a null "nodes" value, the table is left untouched. The
                // broadcast and completion still happen.
                if (response != null && !response.isNull("nodes")) {

                    NodesResponse nodesResponse = new NodesResponse();
                    nodesResponse.parseResponse(response.toString(), statusCode);
                    ArrayList<Node2> nodes = nodesResponse.nodes;

                    NodeTableHandler nodeTableHandler = NodeTableHandler.getInstance(context);
                    // beginUpdate and refreshNodes bracket all the saveNode calls. Keep new writes
                    // between them.
                    nodeTableHandler.beginUpdate(context);
                    ArrayList<LorvivelFence> fencesToAdd = new ArrayList<>();
                    for (Node2 node : nodes) {
                        NodeTableHandler.saveNode(node, context);
                        // The permission is checked once per node. Without it the node is still
                        // saved, but no fence is built and one warning is logged per node.
                        if (StateAlertManager.getInstance().handleLocationRequest(context)) {
                            if (node.nodeType.equalsIgnoreCase("location")) {
                                EnteringLocationFence enteringLocationFence = new EnteringLocationFence(node);
                                ExitingGeofence exitingGeofence = new ExitingGeofence(node);
                                fencesToAdd.add(enteringLocationFence);
                                fencesToAdd.add(exitingGeofence);
                            }
                        } else {
                            StringBuilder log = new StringBuilder();
                            log.append("Type: ").append(SyncType.USER_NODES.name()).append(" isForceSync: ").append(isForceSync());
                            log.append(" location permission is not granted by the user");
                            logger.log(Logger.Level.WARNING, Logger.Category.SYNC_MANAGER, Logger.Type.LOCATION, tag, "parse", log.toString());
                        }
                    }
                    nodeTableHandler.refreshNodes(context);
                    // All fences are registered in one call after the loop. If there are no
                    // location nodes, the array is empty.
                    FenceManager.registerFences(context, fencesToAdd.toArray(new LorvivelFence[fencesToAdd.size()]));
                }

                // broadcast
                Intent intent = new Intent("com.lorvivel.android.ACTION_NODES_UPDATE");
                context.sendBroadcast(intent);

                // This goes straight to BaseSync.onSyncCompleted2, which notifies the callback and
                // clears running. onChunkSync is never reached, so this sync has a single request.
                UserNodesSync.super.onSyncCompleted2(SyncType.USER_NODES, isForceSync());
            }
        });
        thread.start();

        StringBuilder log = new StringBuilder();
        log.append("Type: ").append(SyncType.USER_NODES.name()).append(" isForceSync: ").append(isForceSync());
        logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK, tag, "onResultSuccess", log.toString());

    }

    @Override
    protected final void performSync() {
        StringBuilder log = new StringBuilder();
        log.append("Type: ").append(SyncType.USER_NODES.name()).append(" isForceSync: ").append(isForceSync());
        log.append(" Chunk: ").append(chunk);
        logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "sync", log.toString());
        String url = LorvivelEndpoints.getAuthUrl(context) + "api/nodes/";
        // The request carries no body.
        RequestParams requestParams = new RequestParams(context, url, 0, null, this);
        // The request is tagged SyncSource.NotDefined whatever source the constructor received.
        NetworkRequestWrapper.sendSyncRequest(requestParams, null, null, SyncSource.NotDefined);
    }
}
