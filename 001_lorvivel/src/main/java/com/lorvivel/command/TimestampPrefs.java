/*
 * Starts server syncs for a fixed set of five sync types and tests whether a stored last-sync time
 * is older than a given delay.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

public final class TimestampPrefs
{
  public static void syncWithServerIfNecessary(Context context, boolean forceSync, SyncSource syncSource, RequestIdCallback callback)
  {
    context = context.getApplicationContext();
    
    Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.SYNC, "DataCollectionUtils", "syncWithServerIfNecessary", "syncSource = " + syncSource.name() + ", forceSync = " + forceSync);
    
    SyncType[] typesToSync = { SyncType.CHANNELS, SyncType.BLE, SyncType.WIFI, SyncType.USER_ATTRS, SyncType.ENGAGEMENTS };
    // With a callback, the types are wrapped in a SyncGroup and started as a group sync. Without
    // one, startSync runs them directly with the same forceSync flag.
    if (callback != null)
    {
      SyncGroup syncGroup = new SyncGroup(forceSync, callback, typesToSync);
      SyncManager.getInstance().startGroupSync(context, syncSource, syncGroup);
    }
    else
    {
      SyncManager.getInstance().startSync(context, forceSync, syncSource, typesToSync);
    }
  }
  
  public static boolean isStale(Context context, String key, long delay)
  {
    long lastSync = UserSession.getInstance(context).getLongValue(key);
    
    // Stale once the elapsed time reaches the delay. For lastSync 1000, now 5000 and delay 4000,
    // the test is 4000 >= 4000, so the result is true.
    return System.currentTimeMillis() - lastSync >= delay;
  }
}
