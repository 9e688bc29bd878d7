/*
 * Turns a JSONObject reply into a list of Capability entries read from its "items" array.
 */
package com.lorvivel.command;

import com.lorvivel.resources.device.Capability;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CapabilitiesResponse extends BaseResponseData {
    public ArrayList<Capability> capabilities;

    private CapabilitiesResponse(final Object o) {
        super(o);
        this.capabilities = new ArrayList<Capability>();
    }

    /**
     * o must already be a JSONObject, since it is cast without a check. A missing "items" array
     * leaves the list empty, never null. A non-object element stops the loop and keeps the entries
     * added before it.
     */
    public static CapabilitiesResponse parse(final Object o) {
        final CapabilitiesResponse capabilitiesResponse = new CapabilitiesResponse(o);
        try {
            final JSONArray jsonArray = ((JSONObject)o).getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); ++i) {
                capabilitiesResponse.capabilities.add(Capability.fromJson(jsonArray.getJSONObject(i)));
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return capabilitiesResponse;
    }
}
