package com.lorvivel.command;

import com.lorvivel.sdk.service.SimulateEventCallBack;

public final class SimulateEventRequest {
  SimulateEventCallBack callback;
  
  public String eventName;
  
  public long eventTime;
  
  public long delaySeconds;
  
  /**
   * Order is delay, event time, then name. Both first arguments are long, so swapping them still
   * compiles.
   */
  public SimulateEventRequest(long paramLong1, long paramLong2, String paramString, SimulateEventCallBack paramSimulateEventCallBack) {
    this.delaySeconds = paramLong1;
    this.eventTime = paramLong2;
    this.eventName = paramString;
    this.callback = paramSimulateEventCallBack;
  }
}
