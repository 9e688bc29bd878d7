package com.lorvivel.ratatouille;

/**
 * Client hooks passed to the native side through setClientCallbackCore. logMessage also receives
 * Java-side stack traces, prefixed with "ERROR: ".
 */
public interface RatatouilleClientCallback {
    /**
     * callback to log messages (debug)
     *
     * @param msg the message to log
     */
    void logMessage(String msg);

    /**
     * callback on newly recognized event
     *
     * @param ratatouilleEvent the recognized event
     */
    void notifyEvent(RatatouilleEvent ratatouilleEvent);

    /**
     * callback to get all nodes list (including virtual)
     *
     * @return array of nodes
     */
    Node[] getNodes();

    /**
     * callback to request channels
     * @param channelName the requested channel names
     */
    void requestChannels(String[] channelName);

    /**
     * callback to persist current recognizer state
     *
     * @param jsonString the persisted state
     */
    void persist(RatatouillePersistence jsonString);

    void requestGetExactLocation();

    void notifyStateChanged(RatatouilleResult ratatouilleResult);
}
