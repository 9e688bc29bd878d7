package com.lorvivel.command;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NodeLabelUpdater {
    /**
     * Sends {"ids":[label lorvivelId]} to api/nodes/<node lorvivelId>/labels. Returns true only when
     * the request yields a non-null JSON result, and any exception gives false.
     */
    public static boolean attachLabel(Context context, Node2 node, NamedLocation label) {
        StringBuilder builder = new StringBuilder(LorvivelEndpoints.getAuthUrl(context)).append("api/nodes/").append(node.lorvivelId).append("/labels?");
        try {
            JSONArray jsonArray;
            jsonArray = new JSONArray();
            jsonArray.put(label.lorvivelId);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("ids", jsonArray);
            VolleyRequestBuilder.Builder2 requestBuilder = new VolleyRequestBuilder.Builder2(builder.toString(), 1);
            requestBuilder.withBody(jSONObject);
            return ((JSONObject) ImageRequestManager.getInstance(context).executeRequest(requestBuilder.build().build(context)).result) != null ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
