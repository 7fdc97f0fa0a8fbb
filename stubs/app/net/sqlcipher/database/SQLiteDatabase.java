/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native libraries cannot load on the JVM:
 * only the members this app calls, handing on to android.database.sqlite. The password is accepted
 * and not used for encryption.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.SQLException;

import net.sqlcipher.Cursor;

/**
 * Wraps one open android.database.sqlite.SQLiteDatabase and passes every call on to it. Instances
 * come only from {@link SQLiteOpenHelper}.
 */
public class SQLiteDatabase {

    /**
     * Only appears as a constructor parameter type of {@link SQLiteOpenHelper}, and the app always
     * passes null there, so it declares nothing.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase delegate;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase delegate) {
        this.delegate = delegate;
    }

    /**
     * Nothing to load: the SQLite behind android.database.sqlite is already there.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * The android database this one hands on to, for {@link SQLiteOpenHelper}.
     */
    android.database.sqlite.SQLiteDatabase unwrap() {
        return delegate;
    }

    public void execSQL(String sql) throws SQLException {
        delegate.execSQL(sql);
    }

    /**
     * Runs the statement and throws away any rows it returns, so statements that answer with rows
     * (such as some PRAGMAs) are accepted too. A PRAGMA SQLite does not know, like
     * "PRAGMA cipher_migrate", does nothing.
     */
    public void rawExecSQL(String sql) throws SQLException {
        android.database.Cursor cursor = delegate.rawQuery(sql, null);
        try {
            // Counting steps the statement through to its end.
            cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Returns a CursorWrapper over Android's cursor rather than SQLCipher's own cursor class,
        // so only android.database.Cursor behaviour is available.
        return wrap(delegate.rawQuery(sql, selectionArgs));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return wrap(delegate.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return wrap(delegate.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
                limit));
    }

    /**
     * Returns the new row id, or -1 when the row could not be inserted.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return delegate.insert(table, nullColumnHack, values);
    }

    /**
     * Returns the number of rows changed.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return delegate.update(table, values, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return delegate.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        delegate.beginTransaction();
    }

    public void setTransactionSuccessful() {
        delegate.setTransactionSuccessful();
    }

    public void endTransaction() {
        delegate.endTransaction();
    }

    public boolean isOpen() {
        return delegate.isOpen();
    }

    public void close() {
        delegate.close();
    }

    public String getPath() {
        return delegate.getPath();
    }

    private static Cursor wrap(android.database.Cursor cursor) {
        return cursor == null ? null : new WrappedCursor(cursor);
    }

    private static final class WrappedCursor extends CursorWrapper implements Cursor {
        WrappedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
