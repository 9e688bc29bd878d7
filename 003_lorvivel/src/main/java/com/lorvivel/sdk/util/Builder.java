package com.lorvivel.sdk.util;

import android.content.Context;

import com.lorvivel.sdk.service.LorvivelApiClient;

/**
 * Builder class that used to construct a {@link LorvivelApiClient} object implementing the builder pattern
 */
public class Builder {

    private Context mContext;

	/**
	 * Set this before build(); LorvivelApiClient copies it once when constructed.
	 */
	public LorvivelApiClient.ConnectionCallbacks mConnectionCallbacks;

    public Builder(Context context) {
        this.mContext = context;
    }

	public LorvivelApiClient build() {
		return new LorvivelApiClient(this);
	}

	public Context getContext(){
        return mContext;
    }
}
