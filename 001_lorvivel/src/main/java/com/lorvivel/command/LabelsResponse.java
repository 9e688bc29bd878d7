package com.lorvivel.command;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LabelsResponse extends ResponseHandler {

    public ArrayList<NamedLocation> labels;

    @Override
    public final void parseResponse(final String jsonString, final int responseCode) {

        try {

            // Reset before parsing, so labels is non-null after any call.
            labels = new ArrayList<NamedLocation>();

            JSONObject jsonObject;

            // A body without "items" gives an empty list and stays valid.
            if ((jsonObject = new JSONObject(jsonString)) != null && jsonObject.has("items")) {

                final JSONArray jsonArray = jsonObject.getJSONArray("items");

                for (int i = 0; i < jsonArray.length(); i++) {

                    final NamedLocation namedLocation = NamedLocation.fromJson(jsonArray.getJSONObject(i).toString());

                    labels.add(namedLocation);
                }
            }
        } catch (JSONException e) {

            // Items parsed before the failure stay in labels.
            this.valid = false;

            e.printStackTrace();
        }
    }
}
