package com.lorvivel.command;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Matches every request; passing it to RequestQueue.cancelAll selects all queued requests.
 */
public final class ImageRequestFilter implements RequestQueue.RequestFilter {

    final ImageRequestManager manager;

    public ImageRequestFilter(final ImageRequestManager requestManager) {
        this.manager = requestManager;
    }

    @Override
    public final boolean apply(final Request<?> request) {
        // matches every request
        return true;
    }

}
