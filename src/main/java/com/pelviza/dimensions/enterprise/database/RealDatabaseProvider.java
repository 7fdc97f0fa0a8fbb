/*
 * Opens one SQLCipher database lazily through the open helper and reopens it after it is closed; a
 * database set by injection is returned instead and is never opened or closed here.
 */
package com.pelviza.dimensions.enterprise.database;

import com.pelviza.dimensions.enterprise.logging.Logs;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Database provider backed by an SQLiteOpenHelper; an injected database takes precedence.
 */
class RealDatabaseProvider implements DatabaseProvider {
    /**
     * Database opened by this provider; null until the first getDatabase call and again after
     * closeDatabase.
     */
    private SQLiteDatabase database;
    private SQLiteDatabase injectedDatabase;
    private SQLiteOpenHelper openHelper;

    public RealDatabaseProvider(SQLiteOpenHelper sqLiteOpenHelper) {
        this.openHelper = sqLiteOpenHelper;
    }

    /**
     * True only for a database object that exists but is no longer open; getDatabase checks for
     * null on its own.
     */
    private boolean isDatabaseClosed() {
        return database != null && !database.isOpen();
    }

    private void logMessage(String message) {
        Logs.info("DataHelper.RealDatabaseProvider:" + message);
    }

    @Override
    public void setInjectedDatabase(SQLiteDatabase injectedDatabase) {
        this.injectedDatabase = injectedDatabase;
    }

    @Override
    public void clearInjectedDatabase() {
        injectedDatabase = null;
    }

    @Override
    synchronized public SQLiteDatabase getDatabase() {
        try {
            if (injectedDatabase != null) {
                return injectedDatabase;
            }
            if (database == null || isDatabaseClosed()) {
                logMessage("Creating DB object.");
                // The key is read from BaseDatabaseHelper.cachedKey on each open, not kept by the
                // provider.
                database = openHelper.getWritableDatabase(BaseDatabaseHelper.cachedKey);
            }
        } catch (Throwable e) {
            // The failure is logged and swallowed, so the previous field value is returned, which
            // may be null or a closed database.
            Logs.error("Error getting database." , e);
        }
        return database;
    }

    @Override
    synchronized public boolean isDatabaseUsable(SQLiteDatabase database) {
        return false;
    }

    @Override
    synchronized public void closeDatabase() {
        // Only the provider's own database is closed; an injected one stays in place.
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }
}
