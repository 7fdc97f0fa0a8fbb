/*
 * Keeps per-user app data in an SQLCipher database: user rows with a session flag, offline
 * punches, OAuth tokens, a push primer count, and free-form strings stored as numbered parts.
 * Helpers are shared per database name through getInstance. Many calls take a person number and
 * turn it into the USERS._id with getUserId; the other tables store that id in USER_ID. String
 * values go through saveStringValue, which replaces one STRING_KEYS row and writes its
 * STRING_PARTS rows, and readCacheEntry joins those parts back in STRING_INDEX order. The
 * createV1Schema through createV8Schema methods each build on the tables and columns made by the
 * earlier ones.
 */
package com.pelviza.dimensions.enterprise.database;

import android.content.ContentValues;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthTokenBean;
import com.pelviza.dimensions.enterprise.punch.offline.OfflinePunch;
import com.pelviza.dimensions.enterprise.punch.offline.OfflinePunchList;
import com.pelviza.dimensions.enterprise.punch.offline.OfflineRequest;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.util.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Public entry points are synchronized on the helper, so calls through one instance run one at a
 * time. Private helpers such as readCacheEntry, findStringKeyId and insertStringPart are not
 * synchronized themselves and are reached here from synchronized callers.
 */
public class DatabaseHelper extends BaseDatabaseHelper
{
	// Constants for the database
	public static final String DATABASE_NAME = "com.pelviza.dimensions.enterprise.db.v1";
	/**
	 * There is one createVnSchema method for each version from 1 to 8, and getSchemaVersion
	 * reports this value.
	 */
	public static final int DATABASE_VERSION = 8;

	/**
	 * Android's standard row id column name, used as the primary key of every table created in the
	 * schema methods below.
	 */
	public static final String ID_COLUMN = BaseColumns._ID;

	// Constants used for the USERS table
	public static final String USERS_TABLE = "USERS";
	public static final String USERNAME_COLUMN = "USERNAME";
	public static final String PERSONNUM_COLUMN = "PERSONNUM";
	public static final String LAST_LOGIN_TIME_COLUMN = "LAST_LOGIN_TIME";
	public static final String BADGE_NUMBER_COLUMN = "BADGE_NUMBER";
	/**
	 * clearSession writes FLAG_OFF on every row and insertSession writes FLAG_SET on the rows of
	 * one person number; getActiveSession returns the first row whose flag is FLAG_SET.
	 */
	public static final String SESSION_FLAG_COLUMN = "SESSION_FLAG";
	/**
	 * Added in schema v2; getOfflineUsers returns only rows where this equals FLAG_ON.
	 */
	public static final String OFFLINE_USER_COLUMN = "OFFLINE_USER";
	public static final String PERSON_NAME_COLUMN = "PERSON_NAME";
	/**
	 * Added in schema v6 with default '{}'; it carries the JSON that OfflineRequest exposes
	 * through getJson and setJson.
	 */
	public static final String MOBILE_EXTRAS_COLUMN = "MOBILE_EXTRAS";

	public static final String OFFLINE_PUNCH_TABLE = "OFFLINE_PUNCH";
	/**
	 * FLAG_ON or FLAG_OFF, taken from OfflinePunch.isValid in updatePunch and from the verified
	 * argument in insertPunch.
	 */
	public static final String VERIFIED_COLUMN = "VERIFIED";
	public static final String PUNCH_TIMESTAMP_COLUMN = "PUNCH_TIMESTAMP";
	public static final String PUNCH_UPTIME_COLUMN = "PUNCH_UPTIME";
	public static final String LOCATION_COLUMN = "LOCATION";
	public static final String TRANSFER_COLUMN = "TRANSFER";
	public static final String MEAL_OVERRIDE_COLUMN = "MEAL_OVERRIDE";
	/**
	 * Holds FLAG_OFF by default on insert; markAllPunchesRebooted sets it to FLAG_SET on every
	 * punch row.
	 */
	public static final String REBOOT_SINCE_PUNCH_FLAG = "REBOOT_SINCE_PUNCH";
	/**
	 * The punch JSON from insertPunch; getOfflinePunches hands it back through setXferJson.
	 */
	public static final String PUNCH_BODY_COLUMN = "PUNCH_BODY";

	// Constants used for the PUSH_NOTIFICATION_PRIMER_COUNT table
	public static final String PUSH_PRIMER_COUNT_TABLE = "PUSH_NOTIFICATION_PRIMER_COUNT";
	/**
	 * getPushPrimerCount reads the first row found for a user, and addOrUpdatePushPrimerCount
	 * updates an existing row instead of inserting a second one.
	 */
	public static final String PRIMER_COUNT_COLUMN = "PRIMER_COUNT";

	// Constants used for the OAUTH_TOKENS table
	public static final String OAUTH_TOKENS_TABLE = "OAUTH_TOKENS";
	public static final String ACCESS_TOKEN_COLUMN = "ACCESS_TOKEN";
	/**
	 * A duration as written by the token bean, unlike ACCESS_TOKEN_EXPIRE_DATE, which holds a
	 * point in time in seconds.
	 */
	public static final String EXPIRES_IN_SECONDS_COLUMN = "EXPIRES_IN_SECONDS";
	public static final String REFRESH_TOKEN_COLUMN = "REFRESH_TOKEN";
	/**
	 * Added in schema v7 with default 0; stored as FLAG_ON or FLAG_OFF and read back as a boolean
	 * by comparing with FLAG_ON.
	 */
	public static final String OIDC_FLAG_COLUMN = "OIDC_FLAG";
	/**
	 * Added in schema v8 with default 0; the logging code multiplies it by 1000 before formatting
	 * it as a date.
	 */
	public static final String ACCESS_TOKEN_EXPIRE_DATE_COLUMN = "ACCESS_TOKEN_EXPIRE_DATE";

	// Constants used in the STRING_PARTS table
	public static final String STRING_PARTS_TABLE = "STRING_PARTS";
	public static final String KEY_COLUMN = "KEY";     // reference to STRING_KEYS._id
	public static final String STRING_INDEX_COLUMN = "STRING_INDEX";
	public static final String STRING_PART_COLUMN = "STRING_PART";

	// Constants used in the STRING_KEYS table
	public static final String STRING_KEY_NAME_COLUMN = "KEY";  // this is the unique identifier for the group of string rows
	public static final String USER_ID_COLUMN = "USER_ID";
	public static final String CATEGORY_COLUMN = "CATEGORY";
	/**
	 * Third constant with the text KEY: STRING_KEYS queries use STRING_KEY_NAME_COLUMN for the key
	 * name, STRING_PARTS queries use KEY_COLUMN for the STRING_KEYS id, so the two tables each
	 * have a KEY column holding different things.
	 */
	public static final String STRING_KEY_COLUMN = "KEY";

	public static final String STRING_KEYS_TABLE = "STRING_KEYS";
	/**
	 * Characters per STRING_PARTS row; with this size a 1,200,000-character value is stored as
	 * three parts of 500000, 500000 and 200000.
	 */
	private static final int DEFAULT_PART_SIZE = 500000;
	/**
	 * Categories keep separate namespaces: every lookup and delete matches key, category and user
	 * together, so the same key under CACHE and TEMP names two distinct entries.
	 */
	private static final String CACHE_CATEGORY = "CACHE";
	private static final String TEMP_CATEGORY = "TEMP";
	private static final String USER_DATA_CATEGORY = "USER_DATA";
	/**
	 * The keys below are stored under USER_DATA_CATEGORY by the Facp, LastPunchTs and TransferMru
	 * getters and putters.
	 */
	private static final String FACP_KEY = "FACP";
	private static final String TRANSFER_MRU_KEY = "TRANSFER_MRU";
	private static final String LAST_PUNCH_TS_KEY = "LAST_PUNCH_TS";
	/**
	 * FLAG_ON and FLAG_SET are both 1, so a row flagged with either compares equal to the other.
	 */
	public static final int FLAG_ON = 1;
	public static final int FLAG_OFF = 0;
	public static final int FLAG_SET = 1;
	/**
	 * Default returned by id lookups when no row matches; addOrUpdateUser, addOrUpdateOAuthTokens
	 * and addOrUpdatePushPrimerCount compare against it to choose insert or update, and countRows
	 * returns it on failure.
	 */
	public static final int NOT_FOUND = -1;

	public static final String DATABASE_NOT_FOUND_MESSAGE = "Database instance not found";

	/**
	 * One helper per database name; read and written only inside the static synchronized
	 * getInstance and putInstance, which share the class lock.
	 */
	private static Map<String, DatabaseHelper> INSTANCES = new HashMap<String, DatabaseHelper>();

	/**
	 * When non-null, getInstance ignores the name it is given and uses this one, so every caller
	 * shares a single helper and database file.
	 */
	public static String CUSTOM_DATABASE_NAME = null;

	/**
	 * Starts at DEFAULT_PART_SIZE; only setMaxPartLength changes it, and only splitIntoParts reads
	 * it when writing.
	 */
	private int maxPartLength = DEFAULT_PART_SIZE;

	/**
	 * The database name is DATABASE_NAME plus a dot plus iName, so getInstance("x") opens
	 * "com.pelviza.dimensions.enterprise.db.v1.x".
	 */
	protected DatabaseHelper(String iName)
	{
		super(WFDimensions.getInstance(), DATABASE_NAME + "." + iName, null, DATABASE_VERSION);
		logTag = "DataHelper::";
	}

	/**
	 * Puts a prepared helper into INSTANCES so that a later getInstance(iName) returns it, unless
	 * CUSTOM_DATABASE_NAME redirects the lookup. Outside unit tests it throws RuntimeException
	 * before touching the map.
	 */
	public static synchronized void putInstance(String iName, DatabaseHelper iInstance)
	{
		if (!WFDimensions.isUnitTest())
		{
			throw new RuntimeException("Dude!  This method is for unit tests only.");
		}

		INSTANCES.put(iName, iInstance);
	}

	/**
	 * Result of readCacheEntry: value is the joined text and count the number of parts. A missing
	 * key, a key without parts or a failed query all leave value null and count 0.
	 */
	class CacheEntry
	{
		int count;
		String value;
	}

	/**
	 * Writes one STRING_PARTS row linking the text to the STRING_KEYS id at position iIndex.
	 * Failures are logged and not rethrown, so saveStringValue carries on with the next part.
	 */
	private void insertStringPart(int iId, int iIndex, String iPart)
	{
		SQLiteDatabase db = connectionManager.getDatabase();
		try
		{
			ContentValues v = newContentValues();
			putInteger(v, STRING_INDEX_COLUMN, iIndex);
			putString(v, STRING_PART_COLUMN, iPart);
			putInteger(v, KEY_COLUMN, iId);
			logInfo("Inserting string part.  Index=" + iIndex + ", part=" + iPart);
			db.insert(STRING_PARTS_TABLE, null, v);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logFailure("Error inserting cache entry: index=" + iIndex + ",part=-" + iPart, ex);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Null when the user has no CACHE entry under the key.
	 */
	private synchronized String getCacheValue(int iUserId, String iCacheKey)
	{
		return getCacheEntry(iUserId, iCacheKey).value;
	}

	private CacheEntry getCacheEntry(int iUserId, String iCacheKey)
	{
		return readCacheEntry(iUserId, iCacheKey, CACHE_CATEGORY);
	}

	/**
	 * Number of STRING_PARTS rows behind the CACHE entry, or 0 when it is absent.
	 */
	private synchronized int countCachedPartsByKey(int iUserId, String iCacheKey)
	{
		return getCacheEntry(iUserId, iCacheKey).count;
	}

	/**
	 * Typed wrapper over the base class queryValue with String.class; the cast holds only when
	 * queryValue returns a String or null.
	 */
	private String queryString(String iTableName, String iKeyColumn,
			String iKeyValue, String iReturnColumn, String iDefaultValue)
	{
		return (String)queryValue(iTableName, iKeyColumn, iKeyValue, iReturnColumn, String.class, iDefaultValue);
	}

	/**
	 * Returns the _id of the STRING_KEYS row matching key name, category and user. The result is
	 * null when no row matches or the query throws; when several rows match, the first one in
	 * cursor order wins.
	 */
	private Integer findStringKeyId(int iUserId, String iCacheKey, String iCategory)
	{
		Integer keyId = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = connectionManager.getDatabase();
			cursor = db.rawQuery("select * from " + STRING_KEYS_TABLE + " where "
					+ STRING_KEY_NAME_COLUMN + "=? and " + CATEGORY_COLUMN + "=? AND "
					+ USER_ID_COLUMN + "=?", new String[] {iCacheKey, iCategory, Integer.toString(iUserId)});
			if (cursor.getCount() == 0)
			{
				logInfo("Did not find key in DB. key=" + iCacheKey + ".  This not an error condition.");
			}
			else
			{
				cursor.moveToFirst();
				// The query selects every column, so the id column is found by name rather than by
				// position.
				keyId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logFailure("Error finding cache entry for key:" + iCacheKey, ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}
		return keyId;
	}

	/**
	 * Example: with CUSTOM_DATABASE_NAME null, getInstance("x") twice returns the same helper; the
	 * first call creates it. With CUSTOM_DATABASE_NAME set to "y", getInstance("x") returns the
	 * helper stored under "y".
	 */
	public synchronized static DatabaseHelper getInstance(String iName)
	{
		if (CUSTOM_DATABASE_NAME != null)
		{
			iName = CUSTOM_DATABASE_NAME;
		}
		DatabaseHelper helper = INSTANCES.get(iName);
		if (helper == null)
		{
			helper = new DatabaseHelper(iName);
			INSTANCES.put(iName, helper);
		}
		return helper;
	}

	/**
	 * Returns the count(*) of the table, or NOT_FOUND (-1) if the query throws; the return inside
	 * try still runs the finally block first.
	 */
	private int countRows(String iTableName)
	{
		SQLiteDatabase db = connectionManager.getDatabase();
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("SELECT count(*) FROM " + iTableName, null);
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logFailure("Failed to read dbitem (" + iTableName + ") from database.", ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return NOT_FOUND;
	}

	/**
	 * Finds the STRING_KEYS id first, then concatenates all STRING_PARTS rows with that id in
	 * ascending STRING_INDEX order, counting them. Example: parts "ab" at index 1 and "cd" at
	 * index 0 give value "cdab" and count 2.
	 */
	private CacheEntry readCacheEntry(int iUserId, String iCacheKey, String iCategory)
	{
		CacheEntry result = new CacheEntry();
		result.value = null;
		result.count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// The key lookup happens before a database is obtained here, so the early return below
		// needs no cleanup.
		Integer keyId = findStringKeyId(iUserId, iCacheKey, iCategory);
		if (keyId == null)
		{
			logInfo("No cache entry found for key = " + iCacheKey);
			return result;
		}
		String stringKeyId = Integer.toString(keyId);

		try
		{
			db = connectionManager.getDatabase();
			// ORDER BY STRING_INDEX is what restores the split order; the row ids alone are not
			// used for ordering.
			cursor = db.rawQuery("select * from " + STRING_PARTS_TABLE + " where "
					+ KEY_COLUMN + "=? ORDER BY " + STRING_INDEX_COLUMN,
					new String[] {stringKeyId});
			// A key row without any parts leaves the result at null value and zero count, the same
			// as a missing key.
			if (cursor.getCount() == 0)
			{
				logInfo("Did not find key in DB. key=" + iCacheKey + ".  This not an error condition.");
			}
			else
			{
				StringBuffer buf = new StringBuffer();
				int ixPartColumn = cursor.getColumnIndex(STRING_PART_COLUMN);
				if (cursor.moveToFirst())
				{
					do
					{
						buf = buf.append(cursor.getString(ixPartColumn));
						result.count++;
					}
					while (cursor.moveToNext());
					result.value = buf.toString();
				}
			}
			cursor.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logFailure("Error finding cache entry for key:" + iCacheKey, ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return result;
	}

	/**
	 * Same as getCacheValue but for the TEMP category.
	 */
	private synchronized String getTempValueForKey(int iUserId, String iCacheKey)
	{
		return getTempEntry(iUserId, iCacheKey).value;
	}

	private CacheEntry getTempEntry(int iUserId, String iCacheKey)
	{
		return readCacheEntry(iUserId, iCacheKey, TEMP_CATEGORY);
	}

	/**
	 * Replaces the CACHE entry for this user and key with iValue.
	 */
	private synchronized void putCacheValueById(int iUserId, String iCacheKey, String iValue)
	{
		saveStringValue(iUserId, iCacheKey, CACHE_CATEGORY, iValue);
	}

	/**
	 * Replaces the TEMP entry for this user and key with iValue.
	 */
	private synchronized void putTempValueById(int iUserId, String iCacheKey, String iValue)
	{
		saveStringValue(iUserId, iCacheKey, TEMP_CATEGORY, iValue);
	}

	/**
	 * Cuts the value into consecutive pieces of maxPartLength characters, with the remainder last.
	 * Example with maxPartLength 4: "abcdefghij" gives "abcd", "efgh", "ij".
	 */
	private List<String> splitIntoParts(String iValue)
	{
		List<String> parts = new ArrayList<String>();
		String valueTodo = iValue;
		// The test is strictly greater, so a value of exactly maxPartLength characters stays one
		// part and an empty string gives one empty part; a null value throws NullPointerException
		// here.
		while (valueTodo.length() > maxPartLength)
		{
			parts.add(valueTodo.substring(0, maxPartLength));
			valueTodo = valueTodo.substring(maxPartLength);
		}
		parts.add(valueTodo);
		return parts;
	}

	/**
	 * Removes every OAuth token row for all users; a null where clause matches all rows.
	 */
	public synchronized void deleteAllOAuthTokens()
	{
		SQLiteDatabase db = null;

		try
		{
			db = connectionManager.getDatabase();

			int numDeleted = db.delete(OAUTH_TOKENS_TABLE, null, null);
			Logs.debug("OAuth tokens rows deleted: " + numDeleted);
		}
		catch (Exception e)
		{
			logFailure("Error deleting all OAuth tokens", e);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Removes the CACHE entry with this key for the user, both its STRING_KEYS row and its parts.
	 */
	public synchronized void deleteCache(String iPersonNum, String iKey)
	{
		int userId = getUserId(iPersonNum);
		deleteStringEntry(userId, iKey, CACHE_CATEGORY);
	}

	/**
	 * Only later writes are affected: readCacheEntry joins parts of any length, so values saved
	 * under an older part size still read back whole. Throws outside unit tests.
	 */
	public void setMaxPartLength(int iMaxPartLength)
	{
		if (!WFDimensions.isUnitTest())
		{
			throw new RuntimeException("Dude!  This method is for unit tests only.");
		}

		this.maxPartLength = iMaxPartLength;
	}

	/**
	 * Deletes token rows whose USER_ID equals the id found for the person number.
	 */
	public synchronized void deleteOAuthTokensForUser(String personNum)
	{
		int userId = getUserId(personNum);

		String sUserId = Integer.toString(userId);
		SQLiteDatabase db = null;

		try
		{
			db = connectionManager.getDatabase();

			// delete some rows
			int numDeleted = db.delete(OAUTH_TOKENS_TABLE, USER_ID_COLUMN + "=?", new String[]{sUserId});
			Logs.debug("OAuth tokens rows deleted: " + numDeleted);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logFailure("Error deleting OAuth tokens for user: " + sUserId, e);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * A null where clause updates every row in OFFLINE_PUNCH, whatever user it belongs to.
	 */
	public synchronized void markAllPunchesRebooted()
	{
		SQLiteDatabase db = null;
		try
		{
			ContentValues v = newContentValues();
			db = connectionManager.getDatabase();

			putInteger(v, REBOOT_SINCE_PUNCH_FLAG, FLAG_SET);
			logInfo("Setting the reboot since last punch flag for all punches in database.");
			db.update(OFFLINE_PUNCH_TABLE, v, null, null);
		}
		catch (Throwable throwable)
		{
			logFailure("Error setting the reboot since last punch flag for all punches in database.", throwable);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Deletes punch rows whose USER_ID equals the id found for the person number.
	 */
	public synchronized void deleteOfflinePunchesForUser(String personNum)
	{
		int userId = getUserId(personNum);

		String sUserId = Integer.toString(userId);
		SQLiteDatabase db = null;

		try
		{
			db = connectionManager.getDatabase();

			// delete some rows
			int numDeleted = db.delete(OFFLINE_PUNCH_TABLE, USER_ID_COLUMN + "=?", new String[]{sUserId});
			Logs.debug("offline punch rows deleted: " + numDeleted);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logFailure("Error deleting offline punches for user: " + sUserId, e);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Updates rather than inserts: it sets the flag on existing USERS rows with the person number,
	 * so with no matching row no session is marked. It does not clear other rows; updateSession
	 * calls clearSession first for that.
	 */
	protected synchronized void insertSession(String iIdentifier)
	{
		SQLiteDatabase db = null;
		try
		{
			ContentValues v = newContentValues();
			db = connectionManager.getDatabase();

			putInteger(v, SESSION_FLAG_COLUMN, FLAG_SET);
			logInfo("Inserting session: personNum= " + iIdentifier);
			db.update(USERS_TABLE, v, PERSONNUM_COLUMN + " = ?", new String[]{iIdentifier});
		}
		catch (Throwable throwable)
		{
			logFailure("Error inserting session: personNum= " + iIdentifier, throwable);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Looks up the key id, deletes that id's STRING_PARTS rows, then deletes the STRING_KEYS row.
	 * The lookup must come before the key delete, because once the key row is gone its parts can
	 * no longer be found by name.
	 */
	public synchronized void deleteStringEntry(int iUserId, String iKey, String iCategory)
	{
		Integer keyId = findStringKeyId(iUserId, iKey, iCategory);
		SQLiteDatabase db = null;
		if (keyId == null)
		{
			logInfo("No string parts to delete for key = " + iKey);
			return;
		}
		String sKeyId = Integer.toString(keyId);

		try
		{
			db = connectionManager.getDatabase();

			// Parts are matched by the STRING_KEYS id stored in their KEY column.
			int numDeleted = db.delete(STRING_PARTS_TABLE, KEY_COLUMN + "=?", new String[]{sKeyId});
			Logs.debug("string part rows deleted: " + numDeleted);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logFailure("Error deleting string parts: " + iKey, e);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}

		try
		{
			db = connectionManager.getDatabase();
			// The key row is matched on name, category and user rather than on the id, so every
			// STRING_KEYS row with that triple is removed.
			int numDeleted = db.delete(STRING_KEYS_TABLE,
					STRING_KEY_NAME_COLUMN + "=? AND " + CATEGORY_COLUMN + "=? AND " + USER_ID_COLUMN + "=?",
					new String[]{iKey, iCategory, Integer.toString(iUserId)});

			Logs.debug("string key rows deleted: " + numDeleted);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logFailure("Error deleting string key: " + iKey, e);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * getLastLoggedInUser sorts on this column, so the person written here with the largest time
	 * becomes the last logged-in user.
	 */
	public synchronized void updateLastLoginTime(String iIdentifier, long loginTime)
	{
		SQLiteDatabase db = null;
		try
		{
			ContentValues v = newContentValues();
			db = connectionManager.getDatabase();

			putLong(v, LAST_LOGIN_TIME_COLUMN, loginTime);
			logInfo("Updating user time at login: personNum=" + iIdentifier + ", loginTime= " + loginTime);
			db.update(USERS_TABLE, v, PERSONNUM_COLUMN + " = ?", new String[]{iIdentifier});
		}
		catch (Throwable throwable)
		{
			logFailure("Error updating user time at login: personNum=" + iIdentifier + ", loginTime= " + loginTime, throwable);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Removes the TEMP entry with this key for the user, both its key row and its parts.
	 */
	public synchronized void deleteTempValue(String iPersonNum, String iKey)
	{
		int userId = getUserId(iPersonNum);
		deleteStringEntry(userId, iKey, TEMP_CATEGORY);
	}

	/**
	 * Overwrites every token column on the rows whose USER_ID matches; addOrUpdateOAuthTokens
	 * calls this only after getOAuthTokensId has found a row.
	 */
	protected synchronized void updateOAuthTokens(int iUserId, @NonNull OAuthTokenBean tokens)
	{
		SQLiteDatabase db = connectionManager.getDatabase();
		try
		{
			ContentValues v = newContentValues();

			putString(v, ACCESS_TOKEN_COLUMN, tokens.getAccessToken());
			putInteger(v, EXPIRES_IN_SECONDS_COLUMN, tokens.getExpiresInSeconds());
			putString(v, REFRESH_TOKEN_COLUMN, tokens.getRefreshToken());
			putInteger(v, OIDC_FLAG_COLUMN, tokens.isOidcFlag() ? FLAG_ON : FLAG_OFF);
			putLong(v, ACCESS_TOKEN_EXPIRE_DATE_COLUMN, tokens.getExpirationDateInSeconds());
			db.update(OAUTH_TOKENS_TABLE, v, USER_ID_COLUMN + " = ?", new String[]{Integer.toString(iUserId)});

			DateFormatter formatter = new DateFormatter();
			// Tokens pass through Logs.mask before logging, and the expiry in seconds is
			// multiplied by 1000 for formatLocal, for example 3600 becomes 3,600,000.
			logInfo("Updating OAuth tokens for user: " + iUserId + ", access token: " + Logs.mask(tokens.getAccessToken()) +
					", refresh token: " + Logs.mask(tokens.getRefreshToken()) +
					", expires in: " + tokens.getExpiresInSeconds() +
					", oidc flag: " + tokens.isOidcFlag() +
					", access token expiration date: " + formatter.formatLocal(tokens.getExpirationDateInSeconds() * 1000, false) +
					", access token expiration date in seconds: " + tokens.getExpirationDateInSeconds());
		}
		catch (Exception ex)
		{
			logFailure("Error updating OAuth tokens for user: " + iUserId, ex);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Deletes USERS rows by person number only; rows in other tables that hold this user's id are
	 * not touched here.
	 */
	protected void deleteUser(String iIdentifier)
	{
		SQLiteDatabase db = connectionManager.getDatabase();
		try
		{
			int numDeleted = db.delete(USERS_TABLE, PERSONNUM_COLUMN + "=?", new String[]{iIdentifier});
			Logs.debug("User rows deleted: " + numDeleted + " for user: " + iIdentifier);
		}
		catch (Exception ex)
		{
			logFailure("Error deleting user " + iIdentifier, ex);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Only VERIFIED and PUNCH_TIMESTAMP change, and the row is found by punch.getId(), so the
	 * punch must carry the _id that getOfflinePunches gave it.
	 */
	public synchronized void updatePunch(OfflinePunch punch)
	{
		SQLiteDatabase db = null;
		try
		{
			db = connectionManager.getDatabase();
			ContentValues v = newContentValues();

			boolean verified = punch.isValid();
			putInteger(v, VERIFIED_COLUMN, verified ? FLAG_ON : FLAG_OFF);
			putLong(v, PUNCH_TIMESTAMP_COLUMN, punch.getTime());
			db.update(OFFLINE_PUNCH_TABLE, v, "_id = ?", new String[] { String.valueOf(punch.getId()) });
			logInfo("Updating punch: " + punch.getId());
		}
		catch (Throwable throwable)
		{
			logFailure("Error updating punch: " + punch.getId(), throwable);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Overwrites PRIMER_COUNT on the rows whose USER_ID matches; addOrUpdatePushPrimerCount calls
	 * this only after an existing row was found.
	 */
	protected synchronized void updatePushPrimerCount(int iUserId, int iPushPrimerCount)
	{
		SQLiteDatabase db = connectionManager.getDatabase();
		try
		{
			ContentValues v = newContentValues();

			putInteger(v, PRIMER_COUNT_COLUMN, iPushPrimerCount);
			db.update(PUSH_PRIMER_COUNT_TABLE, v, USER_ID_COLUMN + " = ?", new String[]{Integer.toString(iUserId)});
			logInfo("Updating push notification primer count data for user: " + iUserId);
		}
		catch (Exception ex)
		{
			logFailure("Error updating push notification primer count data for user: " + iUserId, ex);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Returns users whose OFFLINE_USER equals FLAG_ON, as an empty list when none match or the
	 * query fails. The cursor indexes 0 to 6 follow the column array order, and the offline flag
	 * itself is not read into the objects.
	 */
	public synchronized List<OfflineRequest> getOfflineUsers()
	{
		List<OfflineRequest> users = new ArrayList<OfflineRequest>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = connectionManager.getDatabase();
			cursor = db.query(USERS_TABLE, new String[]{ID_COLUMN, USERNAME_COLUMN, PERSONNUM_COLUMN,
					BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN}, OFFLINE_USER_COLUMN + " = '" + FLAG_ON + "'", null, null, null, null);

			if (cursor.getCount() == 0)
			{
				logInfo("Did not find any offline user entries in DB.");
			}
			else
			{
				cursor.moveToFirst();
				do
				{
					int id = cursor.getInt(0);
					String username = cursor.getString(1);
					String personNum = cursor.getString(2);
					String badgeNum = cursor.getString(3);
					long lastLoginTime = cursor.getLong(4);
					String fullname = cursor.getString(5);
					String mobileExtras = cursor.getString(6);

					OfflineRequest user = new OfflineRequest();
					user.setId(id);
					user.setUserName(username);
					user.setPersonNum(personNum);
					user.setBadgeNumber(badgeNum);
					user.setLastLoginTime(lastLoginTime);
					user.setPersonName(fullname);
					user.setJson(mobileExtras);

					users.add(user);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			logFailure("Error getting all offline user entries", throwable);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return users;
	}

	/**
	 * The order matters: clearSession zeroes the flag on every row, then insertSession sets it for
	 * this person, leaving one flagged person; the other order would wipe the new flag. Both
	 * callees are synchronized on the same object, which Java allows since the lock is reentrant.
	 */
	public synchronized void updateSession(String iIdentifier)
	{
		try
		{
			clearSession();
			insertSession(iIdentifier);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			logFailure("Failure in updateSession, personNum=" + iIdentifier, ex);
		}
	}

	/**
	 * Same mapping as getOfflineUsers but without a filter, so every USERS row is returned; the
	 * offline flag is not read into the objects.
	 */
	public synchronized List<OfflineRequest> getAllUsers()
	{
		List<OfflineRequest> users = new ArrayList<OfflineRequest>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = connectionManager.getDatabase();
			cursor = db.query(USERS_TABLE, new String[]{ID_COLUMN, USERNAME_COLUMN, PERSONNUM_COLUMN,
					BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN}, null, null, null, null, null);

			if (cursor.getCount() == 0)
			{
				logInfo("Did not find any user entries in DB.");
			}
			else
			{
				cursor.moveToFirst();
				do
				{
					int id = cursor.getInt(0);
					String username = cursor.getString(1);
					String personNum = cursor.getString(2);
					String badgeNum = cursor.getString(3);
					long lastLoginTime = cursor.getLong(4);
					String fullname = cursor.getString(5);
					String mobileExtras = cursor.getString(6);

					OfflineRequest user = new OfflineRequest();
					user.setId(id);
					user.setUserName(username);
					user.setPersonNum(personNum);
					user.setBadgeNumber(badgeNum);
					user.setLastLoginTime(lastLoginTime);
					user.setPersonName(fullname);
					user.setJson(mobileExtras);

					users.add(user);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			logFailure("Error getting all user entries", throwable);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return users;
	}

	/**
	 * Matches the row by _id, so iUser.getId() must already hold the USERS id; addOrUpdateUser
	 * sets it first. PERSONNUM, LAST_LOGIN_TIME and SESSION_FLAG are left unchanged.
	 */
	protected void updateUser(OfflineRequest iUser)
	{
		SQLiteDatabase db = null;
		try
		{
			boolean isOfflineUser = iUser.isOfflineUser();
			int isOffline = isOfflineUser ? FLAG_ON : FLAG_OFF;

			db = connectionManager.getDatabase();
			ContentValues v = newContentValues();
			putString(v, USERNAME_COLUMN, iUser.getUserName());
			putString(v, PERSON_NAME_COLUMN, iUser.getPersonName());
			putString(v, BADGE_NUMBER_COLUMN, iUser.getBadgeNumber());
			putInteger(v, OFFLINE_USER_COLUMN, isOffline);
			putString(v, MOBILE_EXTRAS_COLUMN, iUser.getJson());
			db.update(USERS_TABLE, v, "_id = ?", new String[] { String.valueOf(iUser.getId()) });
			logInfo("Updating user: ");
		}
		catch (Throwable throwable)
		{
			logFailure("Error updating user:" + iUser.getUserName(), throwable);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Reads the CACHE entry for the user with this person number, or null when it is absent.
	 */
	public synchronized String getCachedString(String iPersonNum, String iKey)
	{
		int id = getUserId(iPersonNum);
		return getCacheValue(id, iKey);
	}

	/**
	 * For example a value saved as three parts returns 3; a missing entry returns 0.
	 */
	public synchronized int getCachedPartCount(String iPersonNum, String iKey)
	{
		int id = getUserId(iPersonNum);
		return countCachedPartsByKey(id, iKey);
	}

	/**
	 * Returns the user with the highest LAST_LOGIN_TIME, or null when none has one; rows with null
	 * or 0 are skipped, so users that have never had updateLastLoginTime called are never picked.
	 */
	public synchronized OfflineRequest getLastLoggedInUser()
	{
		OfflineRequest user = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = connectionManager.getDatabase();
			// The final "1" is the LIMIT argument, so at most one row comes back, the newest after
			// the DESC sort.
			cursor = db.query(USERS_TABLE, new String[]{ID_COLUMN, PERSONNUM_COLUMN, BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, OFFLINE_USER_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN, USERNAME_COLUMN}, LAST_LOGIN_TIME_COLUMN + " IS NOT NULL AND " + LAST_LOGIN_TIME_COLUMN + " > 0", null, null, null, LAST_LOGIN_TIME_COLUMN + " DESC", "1");

			if (cursor.getCount() == 0)
			{
				logInfo("Did not find a user.");
			}
			else
			{
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				String personNum = cursor.getString(1);
				String badgeNum = cursor.getString(2);
				long lastLoginTime = cursor.getLong(3);
				boolean isOffline = cursor.getInt(4) == FLAG_ON;
				String fullname = cursor.getString(5);
				String mobileExtras = cursor.getString(6);
				String username = cursor.getString(7);

				user = new OfflineRequest();
				user.setId(id);
				user.setPersonNum(personNum);
				user.setUserName(username);
				user.setBadgeNumber(badgeNum);
				user.setLastLoginTime(lastLoginTime);
				user.setOfflineUser(isOffline);
				user.setPersonName(fullname);
				user.setJson(mobileExtras);
			}
		}
		catch (Exception throwable)
		{
			logFailure("Error reading user.", throwable);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return user;
	}

	public int getMaxPartLength()
	{
		return maxPartLength;
	}

	/**
	 * Never returns null: with no token row, or when the query throws, the result is an
	 * OAuthTokenBean built with its no-argument constructor.
	 */
	public synchronized OAuthTokenBean getOAuthTokens(String iPersonNum)
	{
		OAuthTokenBean tokens = new OAuthTokenBean();
		int userId = getUserId(iPersonNum);

		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = connectionManager.getDatabase();
			cursor = db.query(OAUTH_TOKENS_TABLE, new String[]{ACCESS_TOKEN_COLUMN, EXPIRES_IN_SECONDS_COLUMN, REFRESH_TOKEN_COLUMN, OIDC_FLAG_COLUMN, ACCESS_TOKEN_EXPIRE_DATE_COLUMN}, USER_ID_COLUMN + "=?", new String[]{Integer.toString(userId)}, null, null, null);

			if (cursor.getCount() == 0)
			{
				logInfo("Did not find the OAuth tokens for user: " + userId);
			}
			else
			{
				cursor.moveToFirst();
				// Cursor positions follow the column array: access token, expires-in, refresh
				// token, OIDC flag compared with FLAG_ON, and expiry date in seconds.
				tokens = new OAuthTokenBean(cursor.getString(0),
						cursor.getInt(1),
						cursor.getString(2),
						cursor.getInt(3) == FLAG_ON,
						cursor.getLong(4));
			}
		}
		catch (Exception ex)
		{
			logFailure("Failure reading OAuth tokens table.", ex);
			tokens = new OAuthTokenBean();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return tokens;
	}

	/**
	 * Returns the token row id for the user, or NOT_FOUND when there is none;
	 * addOrUpdateOAuthTokens uses this to pick insert or update.
	 */
	protected int getOAuthTokensId(int userId)
	{
		return queryInteger(OAUTH_TOKENS_TABLE, USER_ID_COLUMN, Integer.toString(userId), ID_COLUMN, NOT_FOUND);
	}

	/**
	 * Builds an OfflinePunch for each row whose USER_ID equals the id of the person number. An
	 * empty list is returned when there are no rows or the query throws; cursor positions 0 to 9
	 * follow the column array.
	 */
	public synchronized OfflinePunchList getOfflinePunches(String personNumber)
	{
		OfflinePunchList punches = new OfflinePunchList();
		int userId = getUserId(personNumber);

		Cursor punchCursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = connectionManager.getDatabase();

			// The integer id is concatenated into the quoted clause, for example USER_ID = '5'.
			String whereClause = USER_ID_COLUMN + " = '" + userId + "'";
			punchCursor = db.query(DatabaseHelper.OFFLINE_PUNCH_TABLE, new String[] {BaseColumns._ID, USER_ID_COLUMN, VERIFIED_COLUMN, PUNCH_TIMESTAMP_COLUMN, PUNCH_UPTIME_COLUMN, LOCATION_COLUMN, TRANSFER_COLUMN, MEAL_OVERRIDE_COLUMN, REBOOT_SINCE_PUNCH_FLAG, PUNCH_BODY_COLUMN}, whereClause, null, null, null, null);
			if (punchCursor.moveToFirst())
			{
				do
				{
					int punchId = punchCursor.getInt(0);
					boolean isVerified = punchCursor.getInt(2) == FLAG_ON;
					long punchTime = punchCursor.getLong(3);
					long punchUptime = punchCursor.getLong(4);
					String location = punchCursor.getString(5);
					String transfer = punchCursor.getString(6);
					boolean isMealOverride = punchCursor.getInt(7) == FLAG_ON;
					boolean isRebootSincePunch = punchCursor.getInt(8) == FLAG_SET;
					String punchJson = punchCursor.getString(9);

					OfflinePunch punch = new OfflinePunch();
					// updatePunch relies on the row _id to find the row again.
					punch.setId(punchId);
					punch.setValid(isVerified);
					punch.setTime(punchTime);
					punch.setUptime(punchUptime);
					punch.setLocation(location);
					punch.setTransfer(transfer);
					punch.setMealOverride(isMealOverride);
					// REBOOT_SINCE_PUNCH is the column that markAllPunchesRebooted sets.
					punch.setRebootSincePunch(isRebootSincePunch);
					punch.setXferJson(punchJson);

					punches.addPunch(punch);
					logDebug("Punch: time=" + punchTime + ", verified=" + isVerified);
				}
				while (punchCursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			logFailure("Error getting punches for person: " + personNumber, ex);
		}
		finally
		{
			if (punchCursor != null)
			{
				punchCursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return punches;
	}

	/**
	 * Returns the stored count, or -1 when the user has no row or the query throws.
	 */
	public synchronized int getPushPrimerCount(String iPersonNum)
	{
		int count = -1;
		int userId = getUserId(iPersonNum);

		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = connectionManager.getDatabase();
			cursor = db.query(PUSH_PRIMER_COUNT_TABLE, new String[]{PRIMER_COUNT_COLUMN}, USER_ID_COLUMN + " = '" + userId + "'", null, null, null, null);

			if (cursor.getCount() == 0)
			{
				logInfo("Did not find the push notification primer count for user: " + userId);
			}
			else
			{
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}
		}
		catch (Exception ex)
		{
			logFailure("Failure reading push notification primer count table.", ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return count;
	}

	/**
	 * Returns the primer count row id for the user, or NOT_FOUND when there is none;
	 * addOrUpdatePushPrimerCount uses this to pick insert or update.
	 */
	protected int getPushPrimerCountId(int userId)
	{
		return queryInteger(PUSH_PRIMER_COUNT_TABLE, USER_ID_COLUMN, Integer.toString(userId), ID_COLUMN, NOT_FOUND);
	}

	/**
	 * Returns the first row whose SESSION_FLAG equals FLAG_SET, or null when there is none or the
	 * query fails. Unlike getAllUsers, this also reads the offline flag.
	 */
	public synchronized OfflineRequest getActiveSession()
	{
		OfflineRequest user = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = connectionManager.getDatabase();
			cursor = db.query(USERS_TABLE, new String[]{ID_COLUMN, USERNAME_COLUMN, PERSONNUM_COLUMN,
					BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, OFFLINE_USER_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN}, SESSION_FLAG_COLUMN + " = '" + FLAG_SET + "'", null, null, null, null);

			if (cursor.getCount() == 0)
			{
				logInfo("Did not find any session in DB.");
			}
			else
			{
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				String username = cursor.getString(1);
				String personNum = cursor.getString(2);
				String badgeNum = cursor.getString(3);
				long lastLoginTime = cursor.getLong(4);
				boolean isOfflineUser = cursor.getInt(5) == FLAG_ON;
				String fullName = cursor.getString(6);
				String mobileExtras = cursor.getString(7);

				user = new OfflineRequest();
				user.setId(id);
				user.setUserName(username);
				user.setPersonNum(personNum);
				user.setBadgeNumber(badgeNum);
				user.setLastLoginTime(lastLoginTime);
				user.setOfflineUser(isOfflineUser);
				user.setPersonName(fullName);
				user.setJson(mobileExtras);
			}
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			logFailure("Failure reading session.", throwable);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return user;
	}

	/**
	 * Creates the USERS, STRING_KEYS, STRING_PARTS and OFFLINE_PUNCH tables. Both string tables
	 * and the punch table reference USERS or STRING_KEYS ids through foreign keys, so USERS and
	 * STRING_KEYS are created first. The punch table already has its reboot flag and body columns.
	 */
	public void createV1Schema(SQLiteDatabase db)
	{
		String sql;

		logInfo("Creating version 1 schema...");

		// Create initial USERS table
		logInfo("Creating users table.");
		sql = "CREATE TABLE " + USERS_TABLE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				USERNAME_COLUMN + " TEXT," +
				PERSONNUM_COLUMN + " TEXT," +
				BADGE_NUMBER_COLUMN + " TEXT," +
				LAST_LOGIN_TIME_COLUMN + " INTEGER," +
				SESSION_FLAG_COLUMN + " INTEGER" +
				");";
		db.execSQL(sql);

		logInfo("Creating string keys table.");
		// Create STRING_KEYS table
		sql = "CREATE TABLE " + STRING_KEYS_TABLE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				USER_ID_COLUMN + " INTEGER, " +
				CATEGORY_COLUMN + " TEXT, " +
				STRING_KEY_NAME_COLUMN + " TEXT," +
				"FOREIGN KEY(" + USER_ID_COLUMN + ") REFERENCES " + USERS_TABLE + "(" + BaseColumns._ID + ")" +
				" );";
		db.execSQL(sql);

		// Create STRING_PARTS table
		logInfo("Creating string parts table.");
		sql = "CREATE TABLE " + STRING_PARTS_TABLE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_COLUMN + " INTEGER, " +
				STRING_INDEX_COLUMN + " INTEGER, " +
				STRING_PART_COLUMN + " TEXT, " +
				"FOREIGN KEY(" + KEY_COLUMN + ") REFERENCES " + STRING_KEYS_TABLE + "(" + BaseColumns._ID + ")" +
				" );";
		db.execSQL(sql);

		// Create OFFLINE_PUNCH table
		logInfo("Creating offline punch table.");
		sql = "CREATE TABLE " + OFFLINE_PUNCH_TABLE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				USER_ID_COLUMN + " INTEGER, " +
				VERIFIED_COLUMN + " INTEGER, " +
				PUNCH_TIMESTAMP_COLUMN + " INTEGER, " +
				PUNCH_UPTIME_COLUMN + " INTEGER, " +
				LOCATION_COLUMN + " TEXT, " +
				TRANSFER_COLUMN + " TEXT, " +
				MEAL_OVERRIDE_COLUMN + " INTEGER, " +
				REBOOT_SINCE_PUNCH_FLAG + " INTEGER DEFAULT " + FLAG_OFF + ", " +
				PUNCH_BODY_COLUMN + " TEXT, " +
				"FOREIGN KEY(" + USER_ID_COLUMN + ") REFERENCES " + USERS_TABLE + "(" + BaseColumns._ID + ")" +
				" );";
		db.execSQL(sql);
	}

	/**
	 * ALTERs the USERS table from version 1, so createV1Schema must have run on the database
	 * first.
	 */
	public void createV2Schema(SQLiteDatabase db)
	{
		String sql;

		logInfo("Creating version 2 schema...");

		// Add OFFLINE_USER boolean column to USERS table
		logInfo("Adding offline user flag column to users table.");
		// Rows inserted later without the column get FLAG_OFF from this default.
		sql = "ALTER TABLE " + USERS_TABLE + " ADD COLUMN " + OFFLINE_USER_COLUMN + " INTEGER DEFAULT " + FLAG_OFF + ";";
		db.execSQL(sql);

		// Update existing users to have OFFLINE_USER flag on
		try
		{
			ContentValues v = newContentValues();
			putInteger(v, OFFLINE_USER_COLUMN, FLAG_ON);
			logInfo("Marking existing users as offline users");
			// Every user present at upgrade time is marked offline. Only this update sits inside
			// the try, so a failing ALTER above throws to the caller.
			db.update(USERS_TABLE, v, null, null);
		}
		catch (Exception ex)
		{
			logFailure("Error marking existing users as offline users", ex);
		}
	}

	/**
	 * Uses INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the largest id after a
	 * delete, unlike the version 1 tables.
	 */
	public void createV3Schema(SQLiteDatabase db)
	{
		String sql;

		logInfo("Creating version 3 schema...");

		// Create PUSH_NOTIFICATION_PRIMER_COUNT table
		logInfo("Creating push notification primer count table.");
		sql = "CREATE TABLE " + PUSH_PRIMER_COUNT_TABLE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY, " +
				USER_ID_COLUMN + " INTEGER, " +
				PRIMER_COUNT_COLUMN + " INTEGER, " +
				"FOREIGN KEY(" + USER_ID_COLUMN + ") REFERENCES " + USERS_TABLE + "(" + BaseColumns._ID + ")" +
				" );";
		db.execSQL(sql);
	}

	/**
	 * Only the original token columns; OIDC_FLAG and ACCESS_TOKEN_EXPIRE_DATE are added later by
	 * createV7Schema and createV8Schema, which need this table to exist.
	 */
	public void createV4Schema(SQLiteDatabase db)
	{
		String sql;

		logInfo("Creating version 4 schema...");

		// Create OAUTH_TOKENS table
		logInfo("Creating oauth tokens table.");
		sql = "CREATE TABLE " + OAUTH_TOKENS_TABLE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY, " +
				USER_ID_COLUMN + " INTEGER, " +
				ACCESS_TOKEN_COLUMN + " TEXT, " +
				EXPIRES_IN_SECONDS_COLUMN + " INTEGER, " +
				REFRESH_TOKEN_COLUMN + " TEXT, " +
				"FOREIGN KEY(" + USER_ID_COLUMN + ") REFERENCES " + USERS_TABLE + "(" + BaseColumns._ID + ")" +
				" );";
		db.execSQL(sql);
	}

	public void createV5Schema(SQLiteDatabase db)
	{
		String sql;

		logInfo("Creating version 5 schema...");

		// Add PERSON_NAME column to USERS table
		logInfo("Adding Person_Name column to users table.");
		sql = "ALTER TABLE " + USERS_TABLE + " ADD COLUMN " + PERSON_NAME_COLUMN + " TEXT;";
		db.execSQL(sql);

		//Fill the person name column with the current username value
		logInfo("Copying current values of username to new person name column.");
		// Existing rows get PERSON_NAME equal to their USERNAME, so upgraded users show the
		// username as their name.
		sql = "UPDATE " + USERS_TABLE + " SET " + PERSON_NAME_COLUMN + " = " + USERNAME_COLUMN + ";";
		db.execSQL(sql);
	}

	public void createV6Schema(SQLiteDatabase db)
	{
		logInfo("Creating version 6 schema...");
		logInfo("Adding Mobile_Extras column to users table. Defaults to empty json object.");
		// SQLite fills the default into existing rows as well, so every upgraded user starts with
		// '{}'.
		db.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN " + MOBILE_EXTRAS_COLUMN + " TEXT DEFAULT '{}';");

	}

	public void createV7Schema(SQLiteDatabase db)
	{
		logInfo("Creating version 7 schema...");
		logInfo("Adding " + OIDC_FLAG_COLUMN + " column to " + OAUTH_TOKENS_TABLE + " table. Defaults to 0");
		// Existing token rows get 0, which getOAuthTokens reads as false.
		db.execSQL("ALTER TABLE " + OAUTH_TOKENS_TABLE + " ADD COLUMN " + OIDC_FLAG_COLUMN + " INTEGER DEFAULT 0;");
	}

	public void createV8Schema(SQLiteDatabase db)
	{
		logInfo("Creating version 8 schema...");
		logInfo("Adding " + ACCESS_TOKEN_EXPIRE_DATE_COLUMN + " column to " + OAUTH_TOKENS_TABLE + " table. Defaults to 0");
		// Existing token rows get 0 as their expiry date in seconds.
		db.execSQL("ALTER TABLE " + OAUTH_TOKENS_TABLE + " ADD COLUMN " + ACCESS_TOKEN_EXPIRE_DATE_COLUMN + " INTEGER DEFAULT 0;");
	}

	/**
	 * Reads the TEMP entry for the user with this person number, or null when absent.
	 */
	public synchronized String getTempValue(String iPersonNum, String iKey)
	{
		int userId = getUserId(iPersonNum);
		return getTempValueForKey(userId, iKey);
	}

	/**
	 * Returns the first USERS row with this username, or null when none matches or the query
	 * throws. The username set on the result is the argument, not a column value.
	 */
	@Nullable
	public synchronized OfflineRequest getUserByName(@NonNull String iUserName)
	{
		OfflineRequest user = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = connectionManager.getDatabase();
			cursor = db.query(USERS_TABLE, new String[]{ID_COLUMN, PERSONNUM_COLUMN, BADGE_NUMBER_COLUMN, LAST_LOGIN_TIME_COLUMN, OFFLINE_USER_COLUMN, PERSON_NAME_COLUMN, MOBILE_EXTRAS_COLUMN}, USERNAME_COLUMN + " = ?", new String[]{iUserName}, null, null, null);

			if (cursor.getCount() == 0)
			{
				logInfo("Did not find user " + iUserName + " in DB.");
			}
			else
			{
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				String personNum = cursor.getString(1);
				String badgeNum = cursor.getString(2);
				long lastLoginTime = cursor.getLong(3);
				boolean isOffline = cursor.getInt(4) == FLAG_ON;
				String fullname = cursor.getString(5);
				String mobileExtras = cursor.getString(6);

				user = new OfflineRequest();
				user.setId(id);
				user.setPersonNum(personNum);
				user.setUserName(iUserName);
				user.setBadgeNumber(badgeNum);
				user.setLastLoginTime(lastLoginTime);
				user.setOfflineUser(isOffline);
				user.setPersonName(fullname);
				user.setJson(mobileExtras);
			}
		}
		catch (Exception throwable)
		{
			logFailure("Error reading user.", throwable);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return user;
	}

	/**
	 * Returns defaultValue when the entry is missing or has no parts; for example with nothing
	 * stored, getFacpValue(p, "x") returns "x".
	 */
	public synchronized String getFacpValue(String iPersonNum, String defaultValue)
	{
		int userId = getUserId(iPersonNum);
		String s = readCacheEntry(userId, FACP_KEY, USER_DATA_CATEGORY).value;
		s = s != null ? s : defaultValue;
		return s;
	}

	/**
	 * Number of parts behind the USER_DATA entry under FACP_KEY, 0 when absent.
	 */
	public synchronized int getFacpCount(String iPersonNum)
	{
		int userId = getUserId(iPersonNum);
		return readCacheEntry(userId, FACP_KEY, USER_DATA_CATEGORY).count;
	}

	/**
	 * Finds USERS._id by PERSONNUM, passing NOT_FOUND as the fallback that the add-or-update
	 * methods compare against.
	 */
	protected int getUserId(String iPersonNum)
	{
		return queryInteger(USERS_TABLE, PERSONNUM_COLUMN, iPersonNum, ID_COLUMN, NOT_FOUND);
	}

	/**
	 * Like getFacpValue, with LAST_PUNCH_TS_KEY: the stored string, or defaultValue when nothing
	 * is stored.
	 */
	public synchronized String getLastPunchTs(String iPersonNum, String defaultValue)
	{
		int userId = getUserId(iPersonNum);
		String s = readCacheEntry(userId, LAST_PUNCH_TS_KEY, USER_DATA_CATEGORY).value;
		s = s != null ? s : defaultValue;
		return s;
	}

	/**
	 * Number of parts behind the LAST_PUNCH_TS_KEY entry, 0 when absent.
	 */
	public synchronized int getLastPunchTsCount(String iPersonNum)
	{
		int userId = getUserId(iPersonNum);
		return readCacheEntry(userId, LAST_PUNCH_TS_KEY, USER_DATA_CATEGORY).count;
	}

	/**
	 * Like getFacpValue, with TRANSFER_MRU_KEY: the stored string, or defaultValue when nothing is
	 * stored.
	 */
	public synchronized String getTransferMru(String iPersonNum, String defaultValue)
	{
		int userId = getUserId(iPersonNum);
		String s = readCacheEntry(userId, TRANSFER_MRU_KEY, USER_DATA_CATEGORY).value;
		s = s != null ? s : defaultValue;
		return s;
	}

	/**
	 * Number of parts behind the TRANSFER_MRU_KEY entry, 0 when absent.
	 */
	public synchronized int getTransferMruCount(String iPersonNum)
	{
		int userId = getUserId(iPersonNum);
		return readCacheEntry(userId, TRANSFER_MRU_KEY, USER_DATA_CATEGORY).count;
	}

	/**
	 * Returns users that have at least one row in OFFLINE_PUNCH, as an empty list when none do or
	 * the query fails.
	 */
	public synchronized List<OfflineRequest> getUsersWithPunches()
	{
		List<OfflineRequest> users = new ArrayList<OfflineRequest>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = connectionManager.getDatabase();
			// The inner join yields one row per punch, and DISTINCT folds them so a user with
			// three punches appears once.
			cursor = db.rawQuery("SELECT DISTINCT  u." + ID_COLUMN + ", u." + USERNAME_COLUMN + ", u." + PERSONNUM_COLUMN +
					", u." + BADGE_NUMBER_COLUMN + ", u." + LAST_LOGIN_TIME_COLUMN + ", u." + PERSON_NAME_COLUMN +
					", u." + MOBILE_EXTRAS_COLUMN +
					" FROM " + USERS_TABLE + " u INNER JOIN " + OFFLINE_PUNCH_TABLE + " p ON p." + USER_ID_COLUMN + "=u." + ID_COLUMN, null);

			if (cursor.getCount() == 0)
			{
				logInfo("Did not find any user entries with punches in DB.");
			}
			else
			{
				cursor.moveToFirst();
				do
				{
					int id = cursor.getInt(0);
					String username = cursor.getString(1);
					String personNum = cursor.getString(2);
					String badgeNum = cursor.getString(3);
					long lastLoginTime = cursor.getLong(4);
					String fullname = cursor.getString(5);
					String mobileExtras = cursor.getString(6);

					OfflineRequest user = new OfflineRequest();
					user.setId(id);
					user.setUserName(username);
					user.setPersonNum(personNum);
					user.setBadgeNumber(badgeNum);
					user.setLastLoginTime(lastLoginTime);
					user.setPersonName(fullname);
					user.setJson(mobileExtras);

					users.add(user);
				}
				while (cursor.moveToNext());
			}

			cursor.close();
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			logFailure("Error getting user entries with punches", throwable);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			connectionManager.isDatabaseUsable(db);
		}

		return users;
	}

	/**
	 * Adds a new token row for the user; addOrUpdateOAuthTokens calls this only when
	 * getOAuthTokensId found none.
	 */
	protected synchronized void insertOAuthTokens(int iUserId, @NonNull OAuthTokenBean tokens)
	{
		SQLiteDatabase db = connectionManager.getDatabase();
		try
		{
			ContentValues v = newContentValues();

			putInteger(v, USER_ID_COLUMN, iUserId);
			putString(v, ACCESS_TOKEN_COLUMN, tokens.getAccessToken());
			putInteger(v, EXPIRES_IN_SECONDS_COLUMN, tokens.getExpiresInSeconds());
			putString(v, REFRESH_TOKEN_COLUMN, tokens.getRefreshToken());
			putInteger(v, OIDC_FLAG_COLUMN, tokens.isOidcFlag() ? FLAG_ON : FLAG_OFF);
			putLong(v, ACCESS_TOKEN_EXPIRE_DATE_COLUMN, tokens.getExpirationDateInSeconds());

			DateFormatter formatter = new DateFormatter();
			logInfo("Inserting OAuth tokens for user: " + iUserId + ", access token: " + Logs.mask(tokens.getAccessToken()) +
					", refresh token: " + Logs.mask(tokens.getRefreshToken()) +
					", expires in: " + tokens.getExpiresInSeconds() +
					", oidc flag: " + tokens.isOidcFlag() +
					", access token expiration date: " + formatter.formatLocal(tokens.getExpirationDateInSeconds() * 1000, false) +
					", access token expiration date in seconds: " + tokens.getExpirationDateInSeconds());
			db.insert(OAUTH_TOKENS_TABLE, null, v);
		}
		catch (Exception ex)
		{
			logFailure("Error inserting OAuth tokens.", ex);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Replaces the CACHE entry with this key for the user found by person number.
	 */
	public synchronized void putCacheValue(String iPersonNum, String iKey, String iValue)
	{
		int userId = getUserId(iPersonNum);
		putCacheValueById(userId, iKey, iValue);
	}

	/**
	 * Replaces any entry for key, category and user with a new STRING_KEYS row, then writes the
	 * value's parts with indexes 0 to n-1 and returns the new key id. Example with a part size of
	 * 4: "abcdefghij" writes parts 0 "abcd", 1 "efgh" and 2 "ij".
	 */
	public synchronized int saveStringValue(int iUserId, String iKey, String iCategory, String iValue)
	{
		// Deleting first keeps one key row per triple, so findStringKeyId below returns the row
		// just inserted.
		deleteStringEntry(iUserId, iKey, iCategory);

		SQLiteDatabase db = connectionManager.getDatabase();
		try
		{
			ContentValues v = newContentValues();
			putString(v, STRING_KEY_NAME_COLUMN, iKey);
			putString(v, CATEGORY_COLUMN, iCategory);
			putInteger(v, USER_ID_COLUMN, iUserId);
			logInfo("Inserting into string key table: key=" + iKey + ", user=" + iUserId);
			db.insert(STRING_KEYS_TABLE, null, v);
		}
		catch (Exception error)
		{
			error.printStackTrace();
			logFailure("Error inserting cache entry: key=" + iKey, error);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}

		// The id is read back by a query because the insert above does not keep its result; it
		// becomes the KEY of every part.
		int index = findStringKeyId(iUserId, iKey, iCategory);
		List<String> parts = splitIntoParts(iValue);
		for (int i = 0; i < parts.size(); ++i)
		{
			insertStringPart(index, i, parts.get(i));
		}
		return index;
	}

	/**
	 * Does nothing but log when the person number has no USERS row. Otherwise it inserts the
	 * tokens or updates the user's existing token row.
	 */
	public synchronized void addOrUpdateOAuthTokens(String personNumber, @NonNull OAuthTokenBean tokens)
	{
		int userId = getUserId(personNumber);

		if (userId != DatabaseHelper.NOT_FOUND)
		{
			try
			{
				if (getOAuthTokensId(userId) == DatabaseHelper.NOT_FOUND)
				{
					// insert new OAuth tokens for user
					insertOAuthTokens(userId, tokens);
				}
				else
				{
					// update existing OAuth tokens
					updateOAuthTokens(userId, tokens);
				}
			}
			catch (Exception ex)
			{
				logFailure("Failure in addOrUpdateOAuthTokens.", ex);
			}
		}
		else
		{
			logInfo("No user found for personNum = " + personNumber);
		}
	}

	/**
	 * Replaces the TEMP entry with this key for the user found by person number.
	 */
	public synchronized void putTempValue(String iPersonNum, String iKey, String iValue)
	{
		int userId = getUserId(iPersonNum);
		putTempValueById(userId, iKey, iValue);
	}

	/**
	 * Keeps one primer count row per user: it inserts when getPushPrimerCountId finds none and
	 * updates otherwise.
	 */
	public synchronized void addOrUpdatePushPrimerCount(String personNum, int pushPrimerCount)
	{
		int userId = getUserId(personNum);
		try
		{
			if (getPushPrimerCountId(userId) == DatabaseHelper.NOT_FOUND)
			{
				// insert new count
				insertPushPrimerCount(userId, pushPrimerCount);
			}
			else
			{
				// update existing count
				updatePushPrimerCount(userId, pushPrimerCount);
			}
		}
		catch (Exception ex)
		{
			logFailure("Failure in addOrUpdatePushPrimerCount.", ex);
		}
	}

	/**
	 * Replaces the USER_DATA entry under FACP_KEY; getFacpValue reads it back.
	 */
	public synchronized void putFacpValue(String iPersonNum, String iValue)
	{
		int id = getUserId(iPersonNum);
		saveStringValue(id, FACP_KEY, USER_DATA_CATEGORY, iValue);
	}

	/**
	 * Inserts when the person number is new, otherwise updates the existing row; insertUser and
	 * updateUser are not synchronized and are reached here under this method's lock.
	 */
	public synchronized void addOrUpdateUser(OfflineRequest iUser)
	{
		try
		{
			int userId = getUserId(iUser.getPersonNum());
			if (userId == DatabaseHelper.NOT_FOUND)
			{
				insertUser(iUser);
			}
			else
			{
				// updateUser matches on _id, so the id found by person number must be copied into
				// the request first.
				iUser.setId(userId);
				updateUser(iUser);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			logFailure("Failure in addOrUpdateUser, personNum=" + iUser.getPersonNum(), ex);
		}
	}

	/**
	 * Replaces the USER_DATA entry under LAST_PUNCH_TS_KEY; getLastPunchTs reads it back.
	 */
	public synchronized void putLastPunchTs(String iPersonNum, String iValue)
	{
		int id = getUserId(iPersonNum);
		saveStringValue(id, LAST_PUNCH_TS_KEY, USER_DATA_CATEGORY, iValue);
	}

	/**
	 * Replaces the USER_DATA entry under TRANSFER_MRU_KEY; getTransferMru reads it back.
	 */
	public synchronized void putTransferMru(String iPersonNum, String iValue)
	{
		int id = getUserId(iPersonNum);
		saveStringValue(id, TRANSFER_MRU_KEY, USER_DATA_CATEGORY, iValue);
	}

	/**
	 * A null where clause sets SESSION_FLAG to FLAG_OFF on every user row, leaving no active
	 * session until insertSession runs.
	 */
	protected synchronized void clearSession()
	{
		SQLiteDatabase db = null;
		try
		{
			db = connectionManager.getDatabase();

			ContentValues v = newContentValues();
			putInteger(v, SESSION_FLAG_COLUMN, FLAG_OFF);
			logInfo("Clearing session");
			db.update(USERS_TABLE, v, null, null);
		}
		catch (Throwable throwable)
		{
			logFailure("Error clearing session", throwable);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Adds one punch row for the user found by person number. REBOOT_SINCE_PUNCH is left out, so
	 * it takes its FLAG_OFF default until markAllPunchesRebooted runs.
	 */
	public synchronized void insertPunch(String personNumber, long punchTime, long punchUptime, boolean verified, String location, String transfer, boolean mealOverride, String punchJson)
	{
		int userId = getUserId(personNumber);

		SQLiteDatabase db = connectionManager.getDatabase();
		try
		{
			int int_mealOverride = (mealOverride ? FLAG_ON : FLAG_OFF);

			ContentValues v = newContentValues();
			putLong(v, PUNCH_TIMESTAMP_COLUMN, punchTime);
			putLong(v, PUNCH_UPTIME_COLUMN, punchUptime);
			putInteger(v, VERIFIED_COLUMN, verified ? FLAG_ON : FLAG_OFF);
			putInteger(v, USER_ID_COLUMN, userId);
			putString(v, LOCATION_COLUMN, location);
			putString(v, TRANSFER_COLUMN, transfer);
			putInteger(v, MEAL_OVERRIDE_COLUMN, int_mealOverride);
			putString(v, PUNCH_BODY_COLUMN, punchJson);
			logInfo("Inserting punch data for user: " + userId);
			db.insert(OFFLINE_PUNCH_TABLE, null, v);
		}
		catch (Exception ex)
		{
			logFailure("Error inserting punch.", ex);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Deletes every USERS row; the other tables are not cleared here.
	 */
	public synchronized void clearUserTable()
	{
		SQLiteDatabase db = connectionManager.getDatabase();
		try
		{

			// delete some rows
			int numDeleted = db.delete(USERS_TABLE, null, null);
			Logs.debug("clearUserTable:User rows deleted: " + numDeleted);
		}
		catch (Exception ex)
		{
			logFailure("Error deleting contents of user table.", ex);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Adds a primer count row for the user; addOrUpdatePushPrimerCount calls this only when
	 * getPushPrimerCountId found none.
	 */
	protected synchronized void insertPushPrimerCount(int userId, int pushPrimerCount)
	{
		SQLiteDatabase db = connectionManager.getDatabase();
		try
		{
			ContentValues v = newContentValues();
			putInteger(v, PRIMER_COUNT_COLUMN, pushPrimerCount);
			putInteger(v, USER_ID_COLUMN, userId);

			logInfo("Inserting push notification primer count data for user: " + userId);
			db.insert(PUSH_PRIMER_COUNT_TABLE, null, v);
		}
		catch (Exception ex)
		{
			logFailure("Error inserting push notification primer count.", ex);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	/**
	 * Delegates to the connection manager; the helper stays in INSTANCES.
	 */
	public synchronized void closeDatabase()
	{
		connectionManager.closeDatabase();
	}

	/**
	 * LAST_LOGIN_TIME and SESSION_FLAG are not set, so a new user is skipped by
	 * getLastLoggedInUser and getActiveSession until updateLastLoginTime and insertSession write
	 * them.
	 */
	protected void insertUser(OfflineRequest iRequest)
	{
		SQLiteDatabase db = null;
		try
		{
			boolean isOfflineUser = iRequest.isOfflineUser();
			int isOffline = isOfflineUser ? FLAG_ON : FLAG_OFF;

			ContentValues v = newContentValues();
			db = connectionManager.getDatabase();
			logInfo("Inserting user: " + iRequest.getUserName());
			putString(v, USERNAME_COLUMN, iRequest.getUserName());
			putString(v, PERSON_NAME_COLUMN, iRequest.getPersonName());
			putString(v, PERSONNUM_COLUMN, iRequest.getPersonNum());
			putString(v, BADGE_NUMBER_COLUMN, iRequest.getBadgeNumber());
			putInteger(v, OFFLINE_USER_COLUMN, isOffline);
			putString(v, MOBILE_EXTRAS_COLUMN, iRequest.getJson());
			// SQLiteDatabase.insert returns -1 when the row was not written; this is logged and
			// not thrown.
			if ((db.insert(USERS_TABLE, null, v) == -1))
			{
				logInfo("failed to insert.");
			}
			else
			{
				logInfo("insert complete.");
			}
		}
		catch (Throwable throwable)
		{
			logFailure("Error inserting user:" + iRequest.getUserName(), throwable);
		}
		finally
		{
			connectionManager.isDatabaseUsable(db);
		}
	}

	@Override
	protected String getDatabaseDisplayName()
	{
		return "WFDimensions";
	}

	/**
	 * Returns DATABASE_VERSION, which matches the highest createVnSchema method, createV8Schema.
	 */
	@Override
	protected int getSchemaVersion()
	{
		return DATABASE_VERSION;
	}
}
