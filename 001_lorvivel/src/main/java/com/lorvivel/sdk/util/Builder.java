package com.lorvivel.sdk.util;

import android.content.Context;

import com.lorvivel.sdk.service.LorvivelApiClient;

/**
 *<p>
 * Builds an instance of {@link LorvivelApiClient}.
 *</p>
 */
public class Builder {
    private Context mContext;
    /**
     * Deprecated and public; build() passes this whole builder to the LorvivelApiClient constructor,
     * not just the context.
     */
    @Deprecated
    public LorvivelApiClient.ConnectionCallbacks mConnectionCallbacks;

    public Builder(Context context) {
        mContext = context;
    }

    public LorvivelApiClient build() {
        return new LorvivelApiClient(this);
    }

    public Context getContext() {
        return mContext;
    }
}
