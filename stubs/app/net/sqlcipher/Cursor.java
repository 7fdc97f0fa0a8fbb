/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native libraries cannot load on the JVM:
 * only the members this app calls, handing on to android.database.sqlite. The password is accepted
 * and not used for encryption.
 */
package net.sqlcipher;

/**
 * Cursor type returned by {@link net.sqlcipher.database.SQLiteDatabase#query} and
 * {@link net.sqlcipher.database.SQLiteDatabase#rawQuery}. The app only reads through the
 * android.database.Cursor methods, and also assigns these results to android.database.Cursor
 * variables, so this adds nothing to that interface.
 */
public interface Cursor extends android.database.Cursor {
}
