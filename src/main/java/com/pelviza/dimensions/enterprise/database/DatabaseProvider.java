package com.pelviza.dimensions.enterprise.database;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Interface that abstracts the database access behind methods.
 */
public interface DatabaseProvider {
    /**
     * Sets a database to hand out instead of opening one; clearInjectedDatabase removes it again.
     */
    void setInjectedDatabase(SQLiteDatabase database);

    void clearInjectedDatabase();

    /**
     * Get the database instance and open it if needed
     *
     * @return default database instance
     */
    SQLiteDatabase getDatabase();

    /**
     * Verify if the database is still usable
     *
     * @return True if the database is still usable or False otherwise
     */
    boolean isDatabaseUsable(SQLiteDatabase database);

    /**
     * Clean up and release resources.
     * Close the database if needed.
     */
    void closeDatabase();
}
