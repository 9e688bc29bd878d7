/*
 * Builds a body that carries "code" only when the code is non-empty, so a null or empty code
 * yields an empty JSON object {}.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class OptionalCodeBody extends JsonPayload {
    private String code;

    public OptionalCodeBody(final String code) {
        this.code = code;
    }

    @Override
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty((CharSequence)this.code)) {
                jsonObject.put("code", this.code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
