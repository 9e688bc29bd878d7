/*
 * Deprecated builder that keeps the application context and builds a client from it, passing null
 * for both remaining arguments.
 */
package com.lorvivel.standalonesdk.util;

import android.content.Context;

import com.lorvivel.standalonesdk.service.LorvivelApiClient;

@Deprecated
public class Builder extends com.lorvivel.sdk.util.Builder {
    @Deprecated
    public Builder(Context context) {
        super(context.getApplicationContext());
    }

    @Override
    @Deprecated
    public LorvivelApiClient build() {
        return LorvivelApiClient.getClient(getContext(), null, null);
    }
}
