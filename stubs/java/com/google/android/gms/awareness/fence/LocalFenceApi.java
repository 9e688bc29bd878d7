// Stand-in for the unserved Google Play services Awareness library: not part of that library. The
// object behind Awareness.FenceApi. It keeps the registered fences (key -> fence, PendingIntent) in
// memory and answers every update with Status.RESULT_SUCCESS. Nothing ever fires the fences; a test
// can look one up here and send its PendingIntent with the FenceState extras filled in.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import com.google.android.gms.awareness.FenceApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class LocalFenceApi implements FenceApi {

    private final Map<String, FenceUpdateRequest.Operation> fences = new HashMap<>();

    @Override
    public PendingResult<Status> updateFences(GoogleApiClient client, FenceUpdateRequest request) {
        synchronized (fences) {
            for (FenceUpdateRequest.Operation operation : request.operations) {
                if (operation.fence == null) {
                    fences.remove(operation.key);
                } else {
                    fences.put(operation.key, operation);
                }
            }
        }
        return new DoneResult(Status.RESULT_SUCCESS);
    }

    /** The registered fence for the key, or null. */
    public AwarenessFence getFence(String fenceKey) {
        synchronized (fences) {
            FenceUpdateRequest.Operation operation = fences.get(fenceKey);
            return operation == null ? null : operation.fence;
        }
    }

    /** The PendingIntent registered with the key, or null. */
    public PendingIntent getPendingIntent(String fenceKey) {
        synchronized (fences) {
            FenceUpdateRequest.Operation operation = fences.get(fenceKey);
            return operation == null ? null : operation.pendingIntent;
        }
    }

    /** A result that is already there; callbacks are called at once on the calling thread. */
    private static final class DoneResult extends PendingResult<Status> {
        private final Status status;
        private boolean canceled;

        DoneResult(Status status) {
            this.status = status;
        }

        @Override
        public Status await() {
            return status;
        }

        @Override
        public Status await(long time, TimeUnit unit) {
            return status;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback) {
            if (!canceled) {
                callback.onResult(status);
            }
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
