/*
 * Holds the Context that DailySummaryFetcherCallback reads when it logs results.
 */
package com.lorvivel.command;

import android.content.Context;

public final class DailySummaryRequestExecutor {
  public Context context;
  
  public DailySummaryRequestExecutor(Context context) {
    this.context = context;
  }
}
