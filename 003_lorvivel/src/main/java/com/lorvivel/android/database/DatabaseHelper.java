/*
 * Keeps one shared SQLiteDatabase handle in a lazily created singleton and sends every insert,
 * update, delete, raw SQL statement and query through it. The handle is taken from
 * com.lorvivel.command.DatabaseHelper's writable database when the singleton is first built. If
 * opening fails, the field stays null and most methods log and return 0, null or nothing. The
 * write and query methods, apart from queryNumEntries2, beginTransaction and clearAll, hold the
 * static writeLock, so calls made from several threads use the handle one at a time. insertDevice2
 * writes a Device tree in one transaction, and DeviceHandler reads that tree back.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import org.sqlite.database.DatabaseUtils;
import android.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.android.object.ArgConstraint;
import com.lorvivel.android.object.DeviceAction;
import com.lorvivel.android.object.DeviceArg;
import com.lorvivel.android.object.DeviceEvent;
import com.lorvivel.android.object.DeviceTrigger;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.resources.device.Device;

import java.util.List;

public class DatabaseHelper {
	/**
	 * Guards both creation and reset of instance, so getInstance and destroy never run at the same
	 * time.
	 */
	private static final Object instanceLock = new Object();

    /**
     * Static, so it stays the same lock even after destroy lets getInstance build a new
     * DatabaseHelper.
     */
    private static final Object writeLock = new Object();

	/**
	 * Stays null when initDatabase caught an SQLException; the null checks at the top of most
	 * methods depend on this.
	 */
	private SQLiteDatabase database;
	private static DatabaseHelper instance = null;

	private DatabaseHelper(@NonNull Context context) {
		initDatabase(context);
	}

	/**
	 * Only the first caller's Context opens the database. Later calls ignore their context and get
	 * the same object until destroy clears it.
	 */
	public static DatabaseHelper getInstance(@NonNull Context context) {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new DatabaseHelper(context);
			}

			return instance;
		}
	}

	/**
	 * This deletes the "lorvivel.db" file and drops the instance, so the next getInstance opens a new
	 * database.
	 */
	public void destroy(Context context) {
		// While destroy holds instanceLock, a concurrent getInstance gets either the old object
		// or, after waiting, a new one built once the file is gone.
		synchronized (instanceLock) {
			context.deleteDatabase("lorvivel.db");
			instance = null;
		}
	}

	/*
	 * This is the database initialization method.
	 */
	private void initDatabase(Context context) {
		try {

			// Open or create the data base: the program's one database, the_lorvivel.db.
			database = com.lorvivel.command.DatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
		} catch (SQLException e) {
			// The failure is only logged and database stays null, so later calls are turned away
			// by their null checks instead of throwing here.
			Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DATABASE, "DatabaseHandler", "DatabaseHandler()", e);
		}

	}

	/*
	 * Insert a row into the data base. receives a table name and values struct.
	 */
	public long insert2(String tableName, ContentValues values) {
		// Returns 0 here and when the insert throws; SQLiteDatabase.insert itself reports a failed
		// row with -1, so callers can see either value.
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, insert() call is rejected.");
			return 0;
		}
		synchronized (writeLock) {
			try {
				return database.insert(tableName, null, values);
			} catch (Exception e) {
				Log.e("DatabaseHandler", e.toString());
			}
			return 0;
		}
	}

	/**
	 * Inserts each ContentValues of one TableWriteOperation into its table, in list order, inside
	 * a single transaction; the result of each insert is not checked.
	 */
	public void batchInsert2(TableWriteOperation tableWriteOperation) {
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, batchInsert() call is rejected.");
			return;
		}
		synchronized (writeLock) {

			// Goes through beginTransaction, which prints an exception rather than throwing it.
			beginTransaction();
			List<ContentValues> objects = tableWriteOperation.getValues();
			final String name = tableWriteOperation.getTableName();
			final int operations = objects.size();
			for (int i = 0; i < operations; i++) {
				database.insert(name, null, objects.get(i));
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

    /**
     * Works like batchInsert2 but takes several tables. Every operation shares one transaction and
     * is committed together, in list order.
     */
    void batchInsertList(List<TableWriteOperation> tableWriteOperations) {
        if (database == null) {
            Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, batchInsert() call is rejected.");
            return;
        }
        synchronized (writeLock) {
            // A null list returns before any transaction is opened; an empty list still opens and
            // commits an empty transaction.
            if (tableWriteOperations == null) {
                return;
            }
            final int tables = tableWriteOperations.size();
            beginTransaction();
            for (int i = 0; i < tables; i++) {
                List<ContentValues> objects = tableWriteOperations.get(i).getValues();
                final String name = tableWriteOperations.get(i).getTableName();
                final int operations = objects.size();
                for (int j = 0; j < operations; j++) {
                    database.insert(name, null, objects.get(j));
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

	/*
	 * Updates rows in the data base, according to the parameters given.
	 */
	public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, update() call is rejected.");
			return 0;
		}
		// Returns the number of affected rows, or 0 when the update throws.
		synchronized (writeLock) {
			try {
				return database.update(tableName, values, whereClause, whereArgs);
			} catch (Exception e) {
				Log.e("DatabaseHandler", e.toString());
			}
			return 0;
		}
	}

	/*
	 * Delete lines from the data base, according to the parameters given.
	 */
	public int delete(String tableName, String whereClause, String[] whereArgs) {
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, insert() call is rejected.");
			return 0;
		}
		// A null whereClause removes every row, as DeviceIdleStore.clear uses it; the result is
		// the deleted row count, or 0 on error.
		synchronized (writeLock) {
			try {
				return database.delete(tableName, whereClause, whereArgs);
			} catch (Exception e) {
				Log.e("DatabaseHandler", e.toString());
			}
			return 0;
		}
	}

	/*
	 * Delete all the rows of the given tables.
	 */
	void deleteTables2(List<String> tablesName) {
		// Only a null list is turned away; an empty list commits an empty transaction. A null
		// database ends in the catch below.
		if (tablesName == null) {
			Log.e("DatabaseHandler", "tablesName list is empty on DatabaseHandler, deleteTables() call is rejected.");
			return;
		}
		synchronized (writeLock) {
			try {
				database.beginTransaction();
				try {
					int size = tablesName.size();
					for (int i = 0; i < size; i++) {
						database.delete(tablesName.get(i), null, null);
					}
					// Reached only when every delete returned normally; otherwise the
					// endTransaction in finally rolls back all tables together.
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} catch (Exception e) {
				Log.e("DatabaseHandler", e.toString());
			}
		}
	}
	/*
	 * Executes an SQL statement.
	 */
	public void execSQL(String string) {
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, executeSQL() call is rejected.");
			return;
		}
		synchronized (writeLock) {
			try {
				// Because the single statement runs inside a transaction, a failing statement is
				// rolled back and only logged, never thrown to the caller.
				database.beginTransaction();
				try {
					database.execSQL(string);
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} catch (Exception e) {
				Log.e("DatabaseHandler", e.toString());
			}
		}
	}

	/**
	 * The statement is compiled under writeLock but handed back for the caller to run later,
	 * outside the lock. Returns null for a missing database or a compile error.
	 */
	SQLiteStatement compileStatement(String string) {
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, executeSQL() call is rejected.");
			return null;
		}
		synchronized (writeLock) {
			try {
				return database.compileStatement(string);
			} catch (Exception e) {
				Log.e("DatabaseHandler", e.toString());
			}
		}

		return null;
	}

	/**
	 * Returns the cursor after the transaction has ended, and the caller must close it; returns
	 * null when the query throws.
	 */
	Cursor rawQuery(String string, String[] strings) {
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, executeSQL() call is rejected.");
			return null;
		}
		synchronized (writeLock) {
			try {
				database.beginTransaction();
				try {
					Cursor c = database.rawQuery(string, strings);

					// Marking success before the return makes the endTransaction in finally commit
					// rather than roll back.
					database.setTransactionSuccessful();

					return c;
				} finally {
					database.endTransaction();
				}
			} catch (Exception e) {
				Log.e("DatabaseHandler", e.toString());
			}
		}

		return null;
	}
	/*
	 * Executes database query.
	 */
	public Cursor query2(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		// Same transaction and cursor handling as rawQuery, but builds the SELECT from its parts;
		// null limit, orderBy and the other parts leave those clauses out.
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, query() call is rejected.");
			return null;
		}
		synchronized (writeLock) {
			try {
				database.beginTransaction();
				try {
					Cursor c = database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

					database.setTransactionSuccessful();

					return c;
				} finally {
					database.endTransaction();
				}
			} catch (Exception e) {
				Log.e("DatabaseHandler", e.toString());
			}
		}

		return null;
	}

	/*
	 * Returns the number of lines in the selected table.
	 */
	long queryNumEntries2(String tableName) {
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, queryNumEntries() call is rejected.");
			return 0;
		}
		try {
			database.beginTransaction();
			try {
				long count = DatabaseUtils.queryNumEntries(database, tableName);

				database.setTransactionSuccessful();

				return count;
			} finally {
				database.endTransaction();
			}



		} catch (Exception e) {
			Log.e("DatabaseHandler", e.toString());
		}
		return 0;
	}

	void insertDevice2(String tableName, Device device) {
		if (device == null) {
			Log.e("DatabaseHandler", "Device instance is null on DatabaseHandler, insertDevice() call is rejected.");
			return;
		}
		if (TextUtils.isEmpty(tableName)) {
			Log.e("DatabaseHandler", "TableName is empty on DatabaseHandler, insertDevice() call is rejected.");
			return;
		}
		if (database == null) {
			Log.e("DatabaseHandler", "Data base is null on DatabaseHandler, insertDevice() call is rejected.");
			return;
		}
		// One transaction covers the devices row, then the actions, events and triggers, each
		// followed by its args and each arg's constraints.
		synchronized (writeLock) {
			database.beginTransaction();

			database.insert(tableName, null, DeviceHandler.deviceToValues(device));

			// The "args" rows of actions, events and triggers are told apart only by arg_owner_id,
			// so the three tables take their row ids from one count, past every id any of them has
			// used.
			Cursor seq = database.rawQuery("select max(seq) from sqlite_sequence where name in ('deice_actions', 'device_events', 'device_triggers')", null);
			// Worked case: if max(seq) is 7 and the device has two actions and one event, the
			// actions get ids 8 and 9 and the event gets 10.
			long ownerId = seq.moveToFirst() ? seq.getLong(0) : 0;
			seq.close();

			for (DeviceAction a : device.actions) {
				ContentValues actionValues = DeviceHandler.actionToValues(a, device.getId());
				actionValues.put("id", ++ownerId);
				// The row id that insert returns, cast to int, becomes the owner id passed to
				// argToValues for this action's args.
				int actionId = (int) database.insert("deice_actions", null, actionValues);
				for (DeviceArg arg : a.args) {
					// Each arg's row id becomes the arg_id that its constraints are stored under.
					int argId = (int) database.insert("args", null, DeviceHandler.argToValues(arg, actionId));
					for (ArgConstraint c : arg.constraints) {
						database.insert("constraints", null, DeviceHandler.constraintToValues(c, argId));
					}
				}
			}

			for (DeviceEvent e : device.events) {
				ContentValues eventValues = DeviceHandler.eventToValues(e, device.getId());
				eventValues.put("id", ++ownerId);
				// Events follow the same numbering and child-row steps as actions, continuing
				// ownerId.
				int eventId = (int) database.insert("device_events", null, eventValues);
				for (DeviceArg arg : e.args) {
					int argId = (int) database.insert("args", null, DeviceHandler.argToValues(arg, eventId));
					for (ArgConstraint c : arg.constraints) {
						database.insert("constraints", null, DeviceHandler.constraintToValues(c, argId));
					}
				}
			}

			for (DeviceTrigger t : device.triggers) {
				ContentValues triggerValues = DeviceHandler.triggerToValues(t, device.getId());
				triggerValues.put("id", ++ownerId);
				// Triggers continue the same ownerId count after the events.
				int triggerId = (int) database.insert("device_triggers", null, triggerValues);
				for (DeviceArg arg : t.args) {
					int argId = (int) database.insert("args", null, DeviceHandler.argToValues(arg, triggerId));
					for (ArgConstraint c : arg.constraints) {
						database.insert("constraints", null, DeviceHandler.constraintToValues(c, argId));
					}
				}
			}

			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}
	/**
	 * Opens a transaction on database and prints any exception instead of throwing it;
	 * batchInsert2 and batchInsertList then go on to insert and end the transaction anyway.
	 */
	public void beginTransaction(){

		try {
			database.beginTransaction();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Empties every table of the one database that has a priority, as storage trimming does, one
	 * priority at a time.
	 */
	public void clearAll(Context context) {
		// Goes through the Priority values in declaration order and empties each group through
		// com.lorvivel.command.LorvivelDatabaseHelper, not through this object's handle.
		for (BaseTableHandler.Priority priority : BaseTableHandler.Priority.values()) {
			com.lorvivel.command.LorvivelDatabaseHelper.deleteTablesByPriority(context.getApplicationContext(), priority);
		}
	}
}
