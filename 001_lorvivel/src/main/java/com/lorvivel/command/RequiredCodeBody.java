/*
 * Builds a body that always sets "code", even when empty. With Android's org.json a null code
 * removes the key, giving {}.
 */
package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequiredCodeBody extends JsonPayload {
    private String code;

    public RequiredCodeBody(final String code) {
        this.code = code;
    }

    @Override
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", (Object)this.code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
