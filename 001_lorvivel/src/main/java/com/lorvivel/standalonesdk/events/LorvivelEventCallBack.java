package com.lorvivel.standalonesdk.events;

/**
 * Receives the Lorvivel event that {@link LorvivelPushCommandFactory#isLorvivelPush} finds in a push.
 */
public interface LorvivelEventCallBack {

    void lorvivelEventDetected(LorvivelEvent event);
}
