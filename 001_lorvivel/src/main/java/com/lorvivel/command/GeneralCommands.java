/*
 * Runs housekeeping: online it hands a general-commands sync to SyncManager, and offline it cleans
 * up storage on a short-lived background thread. The cleanup deletes log files and the nmap
 * folder, then logs a JSON report. The report covers the database file, per-table row counts and
 * every file under the app data directory. It then erases tables by priority while the database
 * file exceeds maxDbSize, prunes log rows older than a week and, when the user session asks for
 * it, logs launcher app packages. The file helpers recurse through directories, and every report
 * goes through Logger.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeneralCommands extends ServiceCommand {
   /**
    * 104857600 bytes is 100 × 1048576, that is 100 MB in the same unit the size reports use.
    * eraseDbTables compares the raw file length against it.
    */
   private static long maxDbSize = 104857600L;

   public GeneralCommands(Context context, Intent intent) {
      super(context, intent);
   }

   public GeneralCommands(Context context, JSONObject object) {
      super(context, object);
   }

   @Override
   public final boolean runsOnline() {
      return true;
   }

   @Override
   public final boolean runsOffline() {
      return false;
   }

   @Override
   public final void executeOnline2() {
      Context context = this.getContext();
      Context appContext = context.getApplicationContext();
      boolean forceSync = this.forceSync;
      SyncSource syncSource = this.syncSource;
      SyncType syncType = SyncType.GENERAL_COMMANDS;
      // forceSync and syncSource are inherited from ServiceCommand. This command adds no
      // parameters of its own, which matches fillJson writing nothing.
      SyncManager.getInstance().startSync(appContext, forceSync, syncSource, syncType);
   }

   @Override
   public final void executeOffline() {
      // Order: log files named with "lorvivel", the whole nmap folder, storage report, database
      // trimming, logs older than a week, app list. A DeadObjectException from the storage report
      // skips every later step in the try block.
      Runnable cleanup = new Runnable() {
         @Override
         public final void run() {
            // true limits deletion to files whose name contains "lorvivel" in any case. false removes
            // everything under nmap.
            deleteDirectory(Logger.getInstance(GeneralCommands.this.context).logDirectory, true);
            deleteDirectory(GeneralCommands.this.context.getFilesDir().getAbsolutePath() + "/nmap/", false);

            try {
               logStorageData();
               clearDbIfNecessary();
               // The returned handler is not kept; the delete goes through DatabaseHelper.
               LogTableHandler.getInstance();
               Context context = GeneralCommands.this.context;
               String where = "timestamp <= ?";
               // logs older than one week
               long threshold = System.currentTimeMillis() - 604800000L;
               String[] whereArgs = new String[]{String.valueOf(threshold)};
               // The threshold is computed when the task runs. A row stamped exactly at the
               // threshold is deleted as well.
               DatabaseHelper.getInstance(context).delete("logs", where, whereArgs);
               logApps();
            } catch (DeadObjectException e) {
               // the remote side is gone, nothing left to do
            }

         }
      };

      // Created lazily. Here it only supplies a class name for the error log below.
      if (InstanceHolder.instance == null) {
         InstanceHolder.instance = new InstanceHolder();
      }

      InstanceHolder holder = InstanceHolder.instance;
      String threadName = this.getClass().getSimpleName();

      try {
         // Each call starts a new thread named after this class, GeneralCommands, and the cleanup
         // task runs on it.
         HandlerThread thread = new HandlerThread(threadName);
         thread.start();
         Looper looper = thread.getLooper();
         Handler handler = new Handler(looper);
         handler.post(cleanup);
         // quitSafely lets messages already queued, including the posted cleanup, run before the
         // looper stops, so the thread ends after that one task.
         if (Build.VERSION.SDK_INT >= 18) {
            handler.getLooper().quitSafely();
         } else {
            handler.getLooper().quit();
         }
      } catch (Exception e) {
         e.printStackTrace();
         if (this.context != null) {
            Logger.logThrowable(this.context, Logger.Level.ERROR, Logger.Category.SERVICE, holder.getClass().getSimpleName(), "onStartCommand()", e);
         }
      }

   }

   /**
    * Walks the tree depth first. A subdirectory is emptied before its own delete because
    * File.delete fails on a non-empty directory. When filtering, a subdirectory that still holds
    * non-matching files therefore stays. Only deletions of regular files are logged.
    */
   private void clearFiles(File directory, boolean onlyLorvivelFiles) {
      File[] files = directory.listFiles();
      if (files != null && files.length > 0) {
         File[] children = files;
         int length = files.length;

         for (int i = 0; i < length; ++i) {
            File file = children[i];
            if (file.isDirectory()) {
               this.clearFiles(file, onlyLorvivelFiles);
               file.delete();
            } else if (onlyLorvivelFiles && file.getName().toLowerCase().contains("lorvivel") || !onlyLorvivelFiles) {
               file.delete();
               Logger.log(this.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.STORAGE, "GeneralCommands", "clearFiles()", file.getName() + " was deleted");
            }
         }
         return;
      }

      // Reached for an empty directory or when listFiles returns null (not a directory, or an I/O
      // error). Only the empty case deletes anything.
      if (directory.listFiles() != null && directory.listFiles().length == 0) {
         directory.delete();
         Logger.log(this.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.STORAGE, "GeneralCommands", "clearFiles()", directory.getName() + " was deleted");
      }
   }

   /**
    * Acts only when the file exists and is strictly larger than maxDbSize, so a database of
    * exactly 104857600 bytes is left alone.
    */
   private void eraseDbTables(File database, BaseTableHandler.Priority priority) {
      if (database != null && database.exists() && database.length() > maxDbSize) {
         LorvivelDatabaseHelper.deleteTablesByPriority(this.context, priority);
         Logger logger = Logger.getInstance(this.context.getApplicationContext());
         String message = "DB priority: " + priority.name();
         logger.log(Logger.Level.DEBUG, Logger.Category.DATABASE, Logger.Type.STORAGE, "GeneralCommands", "eraseDbTables()", message);
      }

   }

   @Override
   public final boolean requiresAuthentication() {
      return false;
   }

   @Override
   protected final void fillJson(JSONObject object) throws JSONException {
   }

   /**
    * Files go under the key "file" with their size converted to MB, and tables go under "db_table"
    * with the value unchanged (a row count). Example: 1572864 / 1048576 = 1.5, × 1000 = 1500,
    * rounded, ÷ 1000 = 1.5. After a JSONException, a partly filled entry is still returned.
    */
   private static JSONObject createStorageEntry(String name, long size, boolean isFile) {
      JSONObject entry = new JSONObject();

      try {
         entry = new JSONObject();
         entry.put(isFile ? "file" : "db_table", name);
         // file sizes are reported in MB, rounded to three decimals
         entry.put("size", isFile ? Math.round(size / 1.048576E06 * 1000.0) / 1000.0 : size);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return entry;
   }

   /**
    * Flattens the tree into regular files only; directories themselves are not listed. A failure
    * on one child is printed and skipped so the others are still collected, and a null listing
    * gives an empty list.
    */
   private List<File> listFilesRecursive(File directory) {
      List<File> result = new ArrayList<>();
      File[] files = directory.listFiles();
      if (files != null) {
         File[] children = files;
         int length = files.length;

         for (int i = 0; i < length; ++i) {
            File file = children[i];

            try {
               if (file.isDirectory()) {
                  result.addAll(this.listFilesRecursive(file));
               } else {
                  result.add(file);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      return result;
   }

   private void deleteDirectory(String path, boolean onlyLorvivelFiles) {
      File directory = new File(path);
      if (directory.isDirectory()) {
         this.clearFiles(directory, onlyLorvivelFiles);
         directory.delete();
      }
   }

   /**
    * Builds a single array in order: the database file, one row count per table, every file under
    * the app data directory, then totalFolderSize. totalFolderSize is summed from those files and,
    * being passed as a file, is also shown in MB. The early returns skip the log entirely.
    */
   private void logStorageData() throws DeadObjectException {
      JSONArray entries = new JSONArray();
      long totalSize = 0L;
      File databasePath = this.context.getDatabasePath("the_lorvivel.db");
      entries.put(createStorageEntry(databasePath.getPath(), databasePath.length(), true));

      for (Map.Entry entry : LorvivelDatabaseHelper.getTableRowCounts(this.context).entrySet()) {
         entries.put(createStorageEntry((String) entry.getKey(), ((Long) entry.getValue()).longValue(), false));
      }

      try {
         if (this.context == null) {
            return;
         }

         PackageManager packageManager = this.context.getPackageManager();
         String packageName = this.context.getPackageName();
         if (packageManager == null || TextUtils.isEmpty(packageName)) {
            return;
         }

         // getPackageInfo can throw NameNotFoundException, which is caught below and logged in
         // place of the report.
         List<File> files = this.listFilesRecursive(new File(packageManager.getPackageInfo(packageName, 0).applicationInfo.dataDir));

         for (int i = 0; i < files.size(); ++i) {
            File file = files.get(i);
            entries.put(createStorageEntry(file.getPath(), file.length(), true));
            totalSize += file.length();
         }

         entries.put(createStorageEntry("totalFolderSize", totalSize, true));
         Logger.log(this.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.STORAGE, "GeneralCommands", "logStorageData()", entries.toString());
      } catch (IllegalStateException | PackageManager.NameNotFoundException e) {
         Logger.logThrowable(this.context, Logger.Level.ERROR, Logger.Category.COMMAND, "GeneralCommands", "logStorageData()", e);
      }
   }

   /**
    * Logs the size in MB; for example, 157286400 / 1048576 = 150.0. It then tries LOW, MEDIUM and
    * HIGH in that order. Each eraseDbTables call re-reads the file length, so a priority is erased
    * only if the file is still over the limit at that point.
    */
   private void clearDbIfNecessary() {
      File databasePath = this.context.getDatabasePath("the_lorvivel.db");
      if (databasePath.exists()) {
         float sizeInMb = databasePath.length() / 1.048576E06F;
         Logger.getInstance(this.context.getApplicationContext()).log(Logger.Level.DEBUG, Logger.Category.DATABASE, Logger.Type.STORAGE, "GeneralCommands", "clearDbIfNecessary()", "Database size(MB): " + sizeInMb);
      }

      this.eraseDbTables(databasePath, BaseTableHandler.Priority.LOW);
      this.eraseDbTables(this.context.getDatabasePath("the_lorvivel.db"), BaseTableHandler.Priority.MEDIUM);
      this.eraseDbTables(this.context.getDatabasePath("the_lorvivel.db"), BaseTableHandler.Priority.HIGH);
   }

   /**
    * Runs only when the session's background-log-force flag is set. Each launcher activity adds
    * its package name, so an app with several launcher activities appears more than once. Any
    * exception is logged rather than thrown, so the cleanup finishes normally.
    */
   private void logApps() {
      try {
         UserSession session = UserSession.getInstance(this.context);
         if (session.getShouldSendBackgroundLogForce()) {
            JSONArray packages = new JSONArray();
            Intent intent = new Intent("android.intent.action.MAIN", null);
            intent.addCategory("android.intent.category.LAUNCHER");

            for (ResolveInfo info : (List<ResolveInfo>) (List) this.context.getPackageManager().queryIntentActivities(intent, 0)) {
               packages.put(info.activityInfo.packageName);
            }

            Logger.log(this.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.STORAGE, "GeneralCommands", "logApps()", "Apps: " + packages.toString());
         }
      } catch (Exception e) {
         Logger.logThrowable(this.context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.COMMAND, "GeneralCommands", "logApps()", e);
      }
   }
}
