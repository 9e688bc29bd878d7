/*
 * Posts a label id to a place's labels endpoint. The call blocks the calling thread until
 * RequestManager returns, which is why injectPlace runs it on its own thread.
 */
package com.lorvivel.core;

import android.content.Context;

import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.Node2;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceLabelRequest {
	/**
	 * Sends {"ids":[label.lorvivelId]} to api/nodes/<place.lorvivelId>/labels and waits for the
	 * result. Returns true only for a non-null response, and false on any exception.
	 */
	public static boolean attachLabelToPlace(Context context, Node2 place, Label label) {
		// The URL ends in a bare question mark with no parameters; for place id 42 it reads
		// <apiBaseUrl>api/nodes/42/labels?.
		StringBuilder url = new StringBuilder(ApiConfig.apiBaseUrl).append("api/nodes/").append(place.lorvivelId).append("/labels?");
		JSONObject out = null;
		boolean result = false;
        
		try	{
			out = new JSONObject();
			JSONArray ids = new JSONArray();
			ids.put(label.lorvivelId);
			out.put("ids", ids);

			LorvivelJsonRequest request = new LorvivelJsonRequest(PreferencesManager.getInstance(context), 
					1, 
					url.toString(), 
					out, 
					null, 
					null);
			
			// A result that is not a JSONObject throws ClassCastException, which the catch turns
			// into false.
			JSONObject response = (JSONObject) RequestManager.getInstance(context).performCachedRequest(request, false).result;
			
			if(response != null) {
				result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
