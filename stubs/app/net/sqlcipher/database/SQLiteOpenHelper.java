/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native libraries cannot load on the JVM:
 * only the members this app calls, handing on to android.database.sqlite. The password is accepted
 * and not used for encryption.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * Opens, creates and upgrades the database through an android.database.sqlite.SQLiteOpenHelper,
 * so opening and versioning work as there: the file is opened (or created) once and kept open;
 * version 0 runs onCreate, a lower version runs onUpgrade, each inside one transaction that also
 * stores the new version; a higher version fails with "Can't downgrade database". The hook runs
 * on every open, before that version check. Subclasses see this class's {@link SQLiteDatabase},
 * the same instance in the callbacks and from getWritableDatabase.
 */
public abstract class SQLiteOpenHelper {

    private final SQLiteDatabaseHook hook;
    private final Delegate delegate;
    private SQLiteDatabase database;

    /**
     * @param factory not passed on; the app always gives null
     * @param hook may be null
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version, SQLiteDatabaseHook hook) {
        this.hook = hook;
        this.delegate = new Delegate(context, name, version);
    }

    /**
     * @param password accepted and not used: the database file is not encrypted
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        // Any password opens the file here, whereas SQLCipher throws when the key does not match
        // the database.
        return wrap(delegate.getWritableDatabase());
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Keeps one stand-in per android database, and a new one after a close and reopen.
     */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.unwrap() != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    private final class Delegate extends android.database.sqlite.SQLiteOpenHelper {

        Delegate(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            // Called right after the file is opened and before the version check, where
            // SQLCipher runs its hook around setting the key.
            if (hook != null) {
                SQLiteDatabase wrapped = wrap(db);
                hook.preKey(wrapped);
                hook.postKey(wrapped);
            }
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }
    }
}
