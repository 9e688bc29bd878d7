/*
 * Holds the Context that SleepProfileFetcherCallback reads when it logs results.
 */
package com.lorvivel.command;

import android.content.Context;

public final class GetSleepProfileRequestExecutor {
  public Context context;
  
  public GetSleepProfileRequestExecutor(Context context) {
    this.context = context;
  }
}
