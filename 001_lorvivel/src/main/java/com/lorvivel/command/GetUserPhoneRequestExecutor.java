/*
 * Holds the Context that UserPhoneFetcherCallback reads when it logs results.
 */
package com.lorvivel.command;

import android.content.Context;

public final class GetUserPhoneRequestExecutor {
  public Context context;
  
  public GetUserPhoneRequestExecutor(Context context) {
    this.context = context;
  }
}
