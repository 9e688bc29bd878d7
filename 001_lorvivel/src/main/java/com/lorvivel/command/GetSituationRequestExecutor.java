/*
 * Holds the Context that UserSituationFetcherCallback reads when it logs results.
 */
package com.lorvivel.command;

import android.content.Context;

public final class GetSituationRequestExecutor {
  public Context context;
  
  public GetSituationRequestExecutor(Context context) {
    this.context = context;
  }
}
