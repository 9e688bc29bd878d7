/*
 * Carries one simulated event's name, time, delay and callback to SimulatedEventPostCallback and
 * SimulatedEventFailCallback, which report the outcome by event name.
 */
package com.lorvivel.command;

import com.lorvivel.sdk.service.SimulateEventCallBack;

public final class SimulateEventRequest {
  SimulateEventCallBack callback;
  
  public String eventName;
  
  public long eventTime;
  
  public long delaySeconds;
  
  public SimulateEventRequest(long delaySeconds, long eventTime, String eventName, SimulateEventCallBack callback) {
    this.delaySeconds = delaySeconds;
    this.eventTime = eventTime;
    this.eventName = eventName;
    this.callback = callback;
  }
}
