/*
 * Wraps one SQLite database behind a process-wide singleton whose methods insert, update, delete,
 * query and count rows. It is built on the org.sqlite.database bindings and the native sqliteX
 * library. Every operation first gets the writable database and skips the work when that is null
 * or read-only. It then runs inside the static writeLock, so only one operation touches the
 * database at a time. Multi-row writes run in one transaction that is committed only when every
 * step finished. Failures are logged and become 0, null or no effect instead of being thrown.
 */
package com.lorvivel.command;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.support.annotation.NonNull;

import com.lorvivel.android.utils.Logger;

import java.util.List;

import org.sqlite.database.DatabaseUtils;
import org.sqlite.database.sqlite.SQLiteDatabase;

@TargetApi(18)
public final class DatabaseHelper
{
  /**
   * Static, so it serializes operations across every DatabaseHelper instance, including one
   * created after reset.
   */
  static final Object writeLock = new Object();
  LorvivelDatabaseHelper dbHelper;
  Logger logger;
  private SharedPreferences preferences;
  
  static
  {
    // Runs when the class is first loaded, before any instance exists. If the native library
    // cannot be loaded, the class fails to initialize.
    System.loadLibrary("sqliteX");
  }
  
  /**
   * volatile so that the unlocked check in getInstance sees a fully constructed object published
   * by another thread.
   */
  private static volatile DatabaseHelper instance = null;
  private static final Object instanceLock = new Object();
  
  private DatabaseHelper(@NonNull Context context)
  {
    this.preferences = context.getSharedPreferences("lorvivel_preferences", 0);
    this.logger = Logger.getInstance(context.getApplicationContext());
    try
    {
      // The file lorvivel.db is removed each time a helper is constructed, before the schema owner
      // is created. On SQLException only a log entry is written, and dbHelper keeps its null
      // value.
      context.deleteDatabase("lorvivel.db");
      this.dbHelper = new LorvivelDatabaseHelper(context.getApplicationContext());
    }
    catch (SQLException e)
    {
      this.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "DatabaseHandler()", e);
    }
  }
  
  public static DatabaseHelper getInstance(@NonNull Context context)
  {
    // The first check skips the lock once an instance exists. The second check, inside the lock,
    // stops two threads that both saw null from each building an instance.
    if (instance == null) {
      synchronized (instanceLock)
      {
        if (instance == null) {
          instance = new DatabaseHelper(context);
        }
      }
    }
    return instance;
  }
  
  public static void reset(Context context)
  {
    synchronized (instanceLock)
    {
      // Deletes the_lorvivel.db and clears the singleton under the same lock getInstance uses, so
      // the next getInstance call constructs a fresh helper.
      context.deleteDatabase("the_lorvivel.db");
      instance = null;
    }
  }
  
  public final long insert(String tableName, ContentValues values)
  {
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    if ((database != null) && (!database.isReadOnly())) {
      synchronized (writeLock)
      {
        try
        {
          // Returns the new row's id as given by SQLiteDatabase.insert. It returns 0 when the
          // insert throws or the database is unavailable.
          return database.insert(tableName, null, values);
        }
        catch (Exception e)
        {
          this.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "insert()", e);
          return 0L;
        }
      }
    }
    return 0L;
  }
  
  public final void batchInsert(TableRows tableRows)
  {
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    if ((database != null) && (!database.isReadOnly())) {
      synchronized (writeLock)
      {
        try
        {
          // All rows go into one transaction and null entries are skipped. An exception leaves
          // setTransactionSuccessful uncalled, so endTransaction in finally rolls back every row
          // already inserted.
          database.beginTransaction();
          List<ContentValues> rows = tableRows.rows;
          String tableName = tableRows.tableName;
          int size = rows.size();
          for (int i = 0; i < size; i++)
          {
            if (rows.get(i) != null) {
              database.insert(tableName, null, (ContentValues)rows.get(i));
            }
          }
          database.setTransactionSuccessful();
        }
        catch (Exception exception)
        {
          this.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "batchInsert()", exception);
        }
        finally
        {
          // inTransaction guards against ending a transaction that was never opened because
          // beginTransaction threw.
          if (database.inTransaction()) {
            database.endTransaction();
          }
        }
      }
    }
  }
  
  final void batchInsertAll(List<TableRows> tableRowsList)
  {
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    if ((database != null) && (!database.isReadOnly())) {
      synchronized (writeLock)
      {
        // Holds the number of TableRows entries, not the number of records. Each entry's rows go
        // into its own table, all within a single transaction, so a failure in any table undoes
        // the inserts into every table. Unlike batchInsert, null rows are not skipped.
        int allTotalRecordsInserted = tableRowsList.size();
        try
        {
          database.beginTransaction();
          for (int i = 0; i < allTotalRecordsInserted; i++)
          {
            List<ContentValues> rows = tableRowsList.get(i).rows;
            String tableName = tableRowsList.get(i).tableName;
            int total = rows.size();
            for (int i2 = 0; i2 < total; i2++)
            {
              database.insert(tableName, null, rows.get(i2));
            }
          }
          database.setTransactionSuccessful();
        }
        catch (Exception exception)
        {
          this.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "batchInsert()", exception);
        }
        finally
        {
          if (database.inTransaction()) {
            database.endTransaction();
          }
        }
      }
    }
  }
  
  public final int update(String tableName, ContentValues values, String whereClause, String[] whereArgs)
  {
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    if ((database != null) && (!database.isReadOnly())) {
      synchronized (writeLock)
      {
        try
        {
          // Returns the number of rows changed; 0 also results from an exception or an unavailable
          // database.
          return database.update(tableName, values, whereClause, whereArgs);
        }
        catch (Exception e)
        {
          this.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "update()", e);
          return 0;
        }
      }
    }
    return 0;
  }
  
  public final int delete(String tableName, String whereClause, String[] whereArgs)
  {
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    if ((database != null) && (!database.isReadOnly())) {
      synchronized (writeLock)
      {
        try
        {
          // A null whereClause removes every row of the table. The count is logged at DEBUG level
          // before it is returned.
          int i = database.delete(tableName, whereClause, whereArgs);
          this.logger.log(Logger.Level.DEBUG, Logger.Category.DATABASE, Logger.Type.STORAGE, "DatabaseHandler", "delete()", i + " rows were deleted from " + tableName);
          
          return i;
        }
        catch (Exception e)
        {
          this.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "delete()", e);
          return 0;
        }
      }
    }
    return 0;
  }
  
  final void deleteTables(List<String> tableNames)
  {
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    if ((database != null) && (!database.isReadOnly())) {
      synchronized (writeLock)
      {
        try
        {
          // Empties each listed table in one transaction, so either all of them are cleared or, on
          // an exception, none are.
          database.beginTransaction();
          int totalTables = tableNames.size();
          for (int i = 0; i < totalTables; i++)
          {
            String tableName = tableNames.get(i);
            database.delete(tableName, null, null);
          }
          database.setTransactionSuccessful();
        }
        catch (Exception exception)
        {
          this.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "deleteTables()", exception);
        }
        finally
        {
          if (database.inTransaction()) {
            database.endTransaction();
          }
        }
      }
    }
  }
  
  public final Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit)
  {
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    if ((database != null) && (!database.isReadOnly())) {
      synchronized (writeLock)
      {
        try
        {
          // The read runs under the write lock and inside a transaction, like the writes, and the
          // having argument is always null. Callers get null on failure, so they must check for
          // it, and they close the cursor they receive.
          database.beginTransaction();
          
          Cursor cursor = database.query(tableName, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
          database.setTransactionSuccessful();
          return cursor;
        }
        catch (Exception exception)
        {
          // For selection "name = ?" with args {"wifi"}, the log text becomes "query() with
          // Selection: name = ? with args: wifi, ".
          StringBuffer sb = new StringBuffer();
          sb.append("Selection: ").append(selection).append(" with args: ");
          if (selectionArgs != null)
          {
            for (String arg : selectionArgs) {
              sb.append(arg).append(", ");
            }
          }
          else
          {
            sb.append("null");
          }
          this.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "query() with " + sb.toString(), exception);
          return null;
        }
        finally
        {
          if (database.inTransaction()) {
            database.endTransaction();
          }
        }
      }
    }
    return null;
  }
  
  final long countRows(String tableName)
  {
    long rowsInserted;
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    if ((database != null) && (!database.isReadOnly())) {
      synchronized (writeLock)
      {
        try
        {
          database.beginTransaction();
          // Counts the rows with DatabaseUtils.queryNumEntries. An exception returns 0, so an
          // empty table and a failed count look the same.
          rowsInserted = DatabaseUtils.queryNumEntries(database, tableName);
          database.setTransactionSuccessful();
          return rowsInserted;
        }
        catch (Exception exception)
        {
          this.logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "queryNumEntries()", exception);
          return 0L;
        }
        finally
        {
          if (database.inTransaction()) {
            database.endTransaction();
          }
        }
      }
    }
    return 0L;
  }
  
  /**
   * Opens the database through its schema owner, so the file exists at the current version, and
   * returns the file's path for the 002 access point, core.DatabaseManager.
   */
  public final String getDatabasePath()
  {
    return this.dbHelper.getWritableDatabase().getPath();
  }

  /**
   * The open database of the_lorvivel.db, for the 003 android.database.DatabaseHelper.
   */
  public final SQLiteDatabase getWritableDatabase()
  {
    return this.dbHelper.getWritableDatabase();
  }
}
