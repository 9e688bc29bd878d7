package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.database.LogTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online step syncs user preferences. After execution, file cleanup, database trimming and
 * logging run on a new background thread.
 */
public class GeneralCommand extends ServiceCommand {

	// 50 MB
	private static long maxDatabaseSize = 52428800L;

	public GeneralCommand(Context context, Intent intent) {
		super(context, intent);
	}

	public GeneralCommand(Context context, JSONObject jsonObject) {
		super(context, jsonObject);
	}

	@Override
	public boolean runsOnline() {
		return true;
	}

	@Override
	public boolean runsOffline() {
		return true;
	}

	@Override
	public void executeOnline2() {
		syncUserPreferences2();
	}

	@Override
	public void executeOffline() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// In the log directory, only files whose lowercased name contains "lorvivel" are
				// removed. Everything under nmap is removed. Deleting the directory itself fails
				// while any kept file remains.
				clearDirectory(Logger.getInstance(context).logDirectory, true);
				clearDirectory(context.getFilesDir().getAbsolutePath() + "/nmap/", false);

				logStorageUsage();

				cleanDatabases();

				LogTableHandler.getInstance().deleteOlderThanWeek(context);

				logInstalledApps();
			}

		};
		BackgroundRunner.getInstance().runOnNewThread(context, this.getClass().getSimpleName(), runnable);
	}

	private void clearDirectory(String rootPath, boolean onlySdkFiles) {
		File directory = new File(rootPath);
		if (directory != null && directory.isDirectory()) {
			clearFiles(directory, onlySdkFiles);
			directory.delete();
		}
	}

	/**
	 * Always recurses into subdirectories. A subdirectory is removed only if it ended up empty.
	 */
	private void clearFiles(File directory, boolean onlySdkFiles) {
		File[] directoryFiles = directory.listFiles();
		if (directoryFiles != null && directoryFiles.length > 0) {
			for (File child : directoryFiles) {
				if (child.isDirectory()) {
					clearFiles(child, onlySdkFiles);
					child.delete();
				} else {
					// && binds tighter than ||, so this reads as (onlySdkFiles && name matches) ||
					// !onlySdkFiles.
					if (onlySdkFiles && child.getName().toLowerCase().contains("lorvivel") ||
							!onlySdkFiles) {
						child.delete();
						Logger.log(context.getApplicationContext(),
								Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.STORAGE, "GeneralCommands", "clearFiles()",
								child.getName() + " was deleted");
					}
				}
			}
		} else {
			// Reached only when the directory is empty or cannot be listed. Only an empty one is
			// removed.
			if (directory.listFiles() != null && directory.listFiles().length == 0) {
				directory.delete();
				Logger.log(context.getApplicationContext(),
						Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.STORAGE, "GeneralCommands", "clearFiles()",
						directory.getName() + " was deleted");
			}
		}
	}

	/**
	 * Passes run from LOW to MEDIUM to HIGH priority. Each pass rereads the file size, so higher
	 * priorities run only while the file is still over the limit.
	 */
	private void cleanDatabases() {
		cleanDatabaseByPriority(context.getDatabasePath("the_lorvivel.db"), BaseTableHandler.Priority.LOW);
		cleanDatabaseByPriority(context.getDatabasePath("the_lorvivel.db"), BaseTableHandler.Priority.MEDIUM);
		cleanDatabaseByPriority(context.getDatabasePath("the_lorvivel.db"), BaseTableHandler.Priority.HIGH);
	}

	private void cleanDatabaseByPriority(File databaseFile, BaseTableHandler.Priority priority) {
		// The limit is exclusive: a file of exactly 52428800 bytes is left alone.
		if (databaseFile != null && databaseFile.exists() && (databaseFile.length() > maxDatabaseSize)) {
			LorvivelDatabaseHelper.deleteTablesByPriority(context, priority);
		}
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

	@Override
	protected void fillJson(JSONObject commandJson) throws JSONException {

	}

	/**
	 * Only packages that report a versionName are listed. On newer Android versions, the list
	 * holds only packages visible to this app.
	 */
	private void logInstalledApps() {
		JSONArray appsData = new JSONArray();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			String version = packageInfo.versionName;
			if (version != null) {
				appsData.put(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
			}
		}
		Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
				Logger.Category.COMMAND, Logger.Type.STORAGE, "GeneralCommands", "logApps()", "Apps: " + appsData.toString());
	}

	/**
	 * Reports the database file, a row count per table, every regular file under the app data
	 * directory and their total size.
	 */
	private void logStorageUsage() {
		JSONArray storageData = new JSONArray();
		long folderSize = 0;
		File databaseFile = context.getDatabasePath("the_lorvivel.db");
		storageData.put(buildStorageEntry(databaseFile.getPath(), databaseFile.length(), true));
		Map<String, Long> tableCounts = LorvivelDatabaseHelper.getTableRowCounts(context);
		for (Map.Entry<String, Long> tableCountEntry : tableCounts.entrySet()) {
			storageData.put(buildStorageEntry(tableCountEntry.getKey(), tableCountEntry.getValue(), false));
		}
		try {
			PackageManager m = context.getPackageManager();
			String s = context.getPackageName();
			PackageInfo p = m.getPackageInfo(s, 0);
			s = p.applicationInfo.dataDir;
			File f = new File(s);
			List<File> allFiles = listFilesRecursively(f);
			for (int i = 0; i < allFiles.size(); i++) {
				File file = allFiles.get(i);
				storageData.put(buildStorageEntry(file.getPath(), file.length(), true));
				folderSize += file.length();
			}
			storageData.put(buildStorageEntry("totalFolderSize", folderSize, true));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
				Logger.Category.COMMAND, Logger.Type.STORAGE, "GeneralCommands", "logStorageData()", storageData.toString());
	}

	// File sizes are reported in MB with three decimals, table entries as raw values
	private JSONObject buildStorageEntry(String entryName, long entrySize, boolean isFile) {
		JSONObject oneEntryStorageJson = new JSONObject();
		try {
			oneEntryStorageJson = new JSONObject();
			oneEntryStorageJson.put(isFile ? "file" : "db_table", entryName);
			// Example: 1500000 bytes / 1048576 = 1.4305 MB, times 1000 rounds to 1431, giving
			// 1.431.
			oneEntryStorageJson.put("size", isFile ? Math.round((entrySize / 1048576.0) * 1000) / 1000d : entrySize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return oneEntryStorageJson;
	}

	/**
	 * Only regular files are returned, not directories. A directory that cannot be listed
	 * contributes nothing.
	 */
	private List<File> listFilesRecursively(File directory) {
		List<File> foundFiles = new ArrayList<>();
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				try {
					if (file.isDirectory()) {
						List<File> subFiles = listFilesRecursively(file);
						foundFiles.addAll(subFiles);
					} else {
						foundFiles.add(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return foundFiles;
	}

	/**
	 * A missing send_logs turns log sending off. logLevel must exactly match a Logger.Level
	 * constant name, case included. Otherwise an error is logged and the level stays as it was.
	 * The request is never cached.
	 */
	private void syncUserPreferences2() {
		final String url = ApiConfig.baseUrl + "api/users/preferences";

		ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Request.Method.GET, url, null,
				retryCount, new Response.Listener<JSONObject>() {

			// Not an override; it is called only from onResponse.
			public void onSuccess(final JSONObject responseObject) {
				SettingsStore settings = SettingsStore.getInstance(context);
				SettingsStore.getInstance(context).setSendLogs(responseObject.optBoolean("send_logs"));
				JSONObject androidJson = responseObject.optJSONObject("android");
				if (androidJson != null) {
					String logLevel = androidJson.optString("logLevel");
					if (!TextUtils.isEmpty(logLevel)) {
						try {
							Logger.Level level = Logger.Level.valueOf(logLevel);
							SettingsStore.getInstance(context).setLogLevel(level);
						} catch (IllegalArgumentException e) {
							Logger.log(context, Logger.Level.ERROR,
									Logger.Category.COMMAND, "GeneralCommands", "syncUserPreferences()", e);
						}
					}
				}
				Logger.log(context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "GeneralCommands", "syncUserPreferences()", "Success");
			}

			@Override
			public void onResponse(JSONObject response) {
				onSuccess(response);
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handleRequestFailure(url, 0);
				Logger.log(context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "GeneralCommands", "syncUserPreferences()", "Failed: " + error.getMessage());
			}

		});
		request.setSyncSource(syncSource.name());
		request.setShouldCache(false);
		storage.getRequestQueue().add(request);
	}
}
