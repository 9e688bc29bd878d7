// Stand-in for the unserved Google Play services Awareness library: the fence registration API.
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FenceApi {

    PendingResult<Status> updateFences(GoogleApiClient client, FenceUpdateRequest request);
}
