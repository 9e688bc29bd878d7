// Stand-in for the unserved Google Play services Awareness library: a batch of fence additions and
// removals for FenceApi.updateFences, applied in the order they were added.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FenceUpdateRequest {

    /** One addition, or a removal when fence is null. */
    static final class Operation {
        final String key;
        final AwarenessFence fence;
        final PendingIntent pendingIntent;

        Operation(String key, AwarenessFence fence, PendingIntent pendingIntent) {
            this.key = key;
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }

    final List<Operation> operations;

    private FenceUpdateRequest(List<Operation> operations) {
        this.operations = Collections.unmodifiableList(new ArrayList<>(operations));
    }

    public static class Builder {
        private final List<Operation> operations = new ArrayList<>();

        public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
            if (fenceKey == null || fence == null || pendingIntent == null) {
                throw new NullPointerException("fenceKey, fence and pendingIntent are required");
            }
            operations.add(new Operation(fenceKey, fence, pendingIntent));
            return this;
        }

        public Builder removeFence(String fenceKey) {
            if (fenceKey == null) {
                throw new NullPointerException("fenceKey is required");
            }
            operations.add(new Operation(fenceKey, null, null));
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(operations);
        }
    }
}
