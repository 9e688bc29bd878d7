/*
 * Holds the Context that PermissionsRevokerCallback reads when it logs results.
 */
package com.lorvivel.command;

import android.content.Context;

public final class RevokePermissionsRequestExecutor {
  public Context context;
  
  public RevokePermissionsRequestExecutor(Context context) {
    this.context = context;
  }
}
