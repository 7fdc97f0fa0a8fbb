package com.pelviza.dimensions.enterprise.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.installation.InstallationId;
import com.pelviza.dimensions.enterprise.logging.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.apache.commons.codec.binary.Base64;

/**
 * Base SQLCipher open helper. It loads (or creates) the database encryption key from a key store file, and builds
 * or upgrades the schema by invoking the subclass's createV&lt;n&gt;Schema methods.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Name of the SharedPreferences file whose boolean entries are keyed by database path.
     */
    private static final String MIGRATE_PREF_KEY = "sqlcipher_migrate_executed";
    private static final String KEY_ALIAS = "KMDBKey";
    private static final String KEYSTORE_FILE = "kronosmobile.ks";

    /**
     * Base64 text of the database key, filled in at class load; it stays null if loading failed.
     */
    static String cachedKey;

    protected String logTag;

    // Manages access to database connection.  This can be replaced via setConnectionManager to force queries and
    // command to be executed against an alternate database connection.
    protected DatabaseProvider connectionManager;

    static {
        // Runs when the class first initializes, before any helper is constructed; cachedKey is
        // still null here, so outside unit tests the key store path is taken.
        cachedKey = loadKey();
    }

    {
        // Instance initializers run after the superclass constructor returns, so connectionManager
        // is still null while SQLiteOpenHelper's constructor runs.
        logTag = "BaseHelper::";
        // Default provider wrapping this helper; setConnectionManager can replace it.
        connectionManager = new RealDatabaseProvider(this);
    }

    /**
     * @param context context to use to open or create the database
     * @param name of the database file
     * @param factory to use for creating cursor objects
     * @param version of database to create -- this version value will be used to automatically only run the needed
     * logic to upgrade from the database schema present to this version.  The actual upgradation is handled by the
     * subclass of this class.
     */
    public BaseDatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
        // The hook uses the application instance from WFDimensions, not the context parameter.
        super(context, name, factory, version, new CipherHook(WFDimensions.getInstance()));
        logInfo("Constructing database helper object: " + name);
    }

    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {
                // ignore
            }
        }
    }

    /**
     * getMethod finds only public methods, so each step must be a public
     * createV<n>Schema(SQLiteDatabase); for example, schema 4 calls createV4Schema. Any failure,
     * including an exception thrown inside the step (wrapped as InvocationTargetException),
     * becomes an IllegalArgumentException whose cause appears only in the log.
     */
    private void upgradeToSchema(SQLiteDatabase db, int schema) {
        String schemaMethodName = "createV" + schema + "Schema";
        Class<?> implType = getClass();
        try {
            Method m = implType.getMethod(schemaMethodName, SQLiteDatabase.class);
            m.invoke(this, db);
        } catch (Exception e) {
            Logs.error("Database upgraded failed.  Could not invoke method: "
                    + schemaMethodName, e);
            throw new IllegalArgumentException("Schema level not supported.");
        }
    }

    protected static synchronized String loadKey() {
        // In unit tests the key comes from a system property and the cache is neither read nor
        // written here.
        if (WFDimensions.isUnitTest()) {
            return System.getProperty("unit.test.db.key");
        }
        if (cachedKey == null) {
            FileInputStream is = null;
            try {
                Context context = WFDimensions.getInstance();
                File keyStoreFile = new File(context.getFilesDir(), KEYSTORE_FILE);
                // The installation id protects both the store and the entry, so the file opens
                // only with the same id.
                char[] password = InstallationId.getOrCreateId(context).toCharArray();

                // A missing file is created; an existing file that fails to load is not replaced.
                if(!keyStoreFile.exists())
                    createKeyStore(keyStoreFile, password);

                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                is = new FileInputStream(keyStoreFile);
                KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(password);
                ks.load(is, password);

                // If the alias is absent, getEntry gives null and the NullPointerException on the
                // next line is caught below.
                KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, pp);
                SecretKey key = ske.getSecretKey();
                cachedKey = encodeKey(key);
            } catch (Throwable ex) {
                ex.printStackTrace();
                logError("Error loading keystore.", ex);
            }  finally {
                closeQuietly(is);
            }
        }
        return cachedKey;

    }

    @SuppressLint("TrulyRandom")
    private static void createKeyStore(File keyStoreFile, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        FileOutputStream fos = null;
        KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(password);

        ks.load(null, password);

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        SecretKey key = keyGen.generateKey();

        ks.setEntry(KEY_ALIAS,
                new KeyStore.SecretKeyEntry(key),
                pp);

        try {
            fos = new FileOutputStream(keyStoreFile);
            ks.store(fos, password);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Base64 of the raw key bytes; for example, a 16-byte key becomes 24 characters including
     * padding.
     */
    private static String encodeKey(SecretKey key) {
        byte[] bytes = key.getEncoded();
        return new String(Base64.encodeBase64(bytes));
    }

    /**
     * Static so that loadKey can use it; it uses a fixed prefix because the instance logTag is not
     * reachable from a static context.
     */
    protected static void logError(String message, Throwable th) {
        String logTag = "BaseHelper::";
        Logs.error(logTag + message, th);
    }

    protected void createSchema(SQLiteDatabase db) {
        // Steps run in ascending order from 1; a schema version of 0 or less runs none.
        for (int schema = 1; schema <= getSchemaVersion(); schema++) {
            upgradeToSchema(db, schema);
        }
    }

    protected ContentValues newContentValues() {
        return new ContentValues();
    }

    protected int queryInteger(String tableName, String keyName, String keyValue, String columnName, Integer defVal) {
        // The result is unboxed, so a null from queryValue (after an error, or a null defVal with
        // no matching row) throws NullPointerException.
        return (Integer) queryValue(tableName, keyName, keyValue, columnName, Integer.class, defVal);
    }


    /**
     * Only keyValue is bound as a parameter; the table, key and column names are concatenated into
     * the SQL text. Only the first matching row is read; String and Integer are supported, and
     * other types yield null. No rows gives defVal, and any exception gives null.
     */
    protected Object queryValue(String tableName, String keyName, String keyValue, String columnName,
                                Class<?> objectType, Object defVal) {
        Object result = defVal;

        Cursor cursor = null;
        // Open the database, read the property, then close the database.
        SQLiteDatabase db = connectionManager.getDatabase();

        try {
            cursor = db.rawQuery("select * from " + tableName + " where " + keyName + "=?"
                    , new String[]{keyValue});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(columnName);
                if (objectType.equals(String.class))
                    result = cursor.getString(columnIndex);
                else if (objectType.equals(Integer.class))
                    result = cursor.getInt(columnIndex);
                else
                    result = null;
            } else {
                // This return still runs the finally block, which closes the cursor.
                return defVal;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logFailure("Failed to read dbitem (" + tableName + ") from database.", e);
            result = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Called with the connection after every query, including failures; its result is
            // ignored.
            connectionManager.isDatabaseUsable(db);
        }
        return result;
    }

    protected void logDebug(String message) {
        Logs.debug(logTag + message);
    }

    protected void logFailure(String message, Throwable th) {
        Logs.error(logTag + message, th);
    }

    protected void logInfo(String message) {
        Logs.info(logTag + message);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Hands the connection being created to the connection manager, so schema steps that
            // query through connectionManager use it; the finally block clears it even if a step
            // throws.
            connectionManager.setInjectedDatabase(db);
            logInfo("Will create " + getDatabaseDisplayName() + " database of schema level "
                    + getSchemaVersion() + ".");
            createSchema(db);
        } finally {
            connectionManager.clearInjectedDatabase();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, old version 3 and new version 5 run createV4Schema and then createV5Schema;
        // equal versions run no steps.
        int schema = oldVersion + 1;
        logInfo("Will upgrade " + getDatabaseDisplayName() + " database from V" + oldVersion + " to V"
                + newVersion + ".");
        try {
            connectionManager.setInjectedDatabase(db);
            while (schema <= newVersion) {
                upgradeToSchema(db, schema);
                schema++;
            }
        } finally {
            connectionManager.clearInjectedDatabase();
        }
    }

    protected void putInteger(ContentValues values, String key, Integer value) {
        values.put(key, value);
    }

    protected void putLong(ContentValues values, String key, Long value) {
        values.put(key, value);
    }

    protected void putString(ContentValues values, String key, String value) {
        values.put(key, value);
    }

    // Replaces the provider through which database connections are obtained.
    public void setConnectionManager(DatabaseProvider provider) {
        connectionManager = provider;
    }

    protected abstract String getDatabaseDisplayName();

    protected abstract int getSchemaVersion();

    public static class CipherHook implements SQLiteDatabaseHook {

        private Context context;

        public CipherHook(Context context)
        {
            this.context = context;
        }

        /**
         * Keyed by the full database path, so each database file is tracked separately; the
         * default is false.
         */
        public boolean wasMigrated(Context context, SQLiteDatabase database) {
            SharedPreferences settings = context.getSharedPreferences(MIGRATE_PREF_KEY, 0);
            return settings.getBoolean(database.getPath(), false);
        }

        public void setMigrated(Context context, SQLiteDatabase database, boolean migrate) {
            SharedPreferences settings = context.getSharedPreferences(MIGRATE_PREF_KEY, 0);
            // commit writes synchronously before postKey continues.
            settings.edit().putBoolean(database.getPath(), migrate).commit();
        }

        @Override
        public void preKey(SQLiteDatabase database) {
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            if (!wasMigrated(context, database)) {
                database.rawExecSQL("PRAGMA cipher_migrate;");
                setMigrated(context, database, true);
            }
        }
    }
}
