/*
 * Holds the Context that UserDetailsFetcherCallback reads when it logs results.
 */
package com.lorvivel.command;

import android.content.Context;

public final class GetUserDetailsRequestExecutor {
  public Context context;
  
  public GetUserDetailsRequestExecutor(Context context) {
    this.context = context;
  }
}
