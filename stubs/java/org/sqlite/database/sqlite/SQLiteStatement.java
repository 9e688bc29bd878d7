// Stand-in for the unserved SQLite Android bindings (org.sqlite.database.sqlite, a bundled-SQLite
// copy of android.database.sqlite): a compiled statement, forwarded to the platform statement.
package org.sqlite.database.sqlite;

public final class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }
}
