package com.lorvivel.resources.situation;

import android.os.Bundle;

/**
 * Callback that will return the result of Situation request.
 */
public interface SituationCallbacks {

    /**
     * Function handling successful Situation request.
     *
     * @param situationResponse A {@link com.lorvivel.resources.situation.SituationData} object that
     *                          represents a Situation.
     */
    void onSuccess(SituationData situationResponse);

    /**
     * Function handling a failed Situation request.
     *
     * @param bundle Without specific implementation.
     * @param state  An integer representing the status of the request.
     */
    void onFailure(Bundle bundle, int state);
}
