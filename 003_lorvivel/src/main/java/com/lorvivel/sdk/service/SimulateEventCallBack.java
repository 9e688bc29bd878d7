package com.lorvivel.sdk.service;

public interface SimulateEventCallBack {
    /**
     * some event simulated successfully, contains what was simulated
     * @param simulatedEvent the simulated event
     */
    void onSuccess(String simulatedEvent);
    /**
     * Called when the simulation fails, with an error code and message.
     */
    void onFailure(String errorCode, String errorMessage);
}
