/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native libraries cannot load on the JVM:
 * only the members this app calls, handing on to android.database.sqlite. The password is accepted
 * and not used for encryption.
 */
package net.sqlcipher.database;

/**
 * Callbacks run by {@link SQLiteOpenHelper} each time it opens the database file, before the
 * version check and so before onCreate or onUpgrade: preKey first, then postKey. With no key in
 * use here, both simply run one after the other.
 */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
