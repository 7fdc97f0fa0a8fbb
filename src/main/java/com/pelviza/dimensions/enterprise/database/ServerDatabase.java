package com.pelviza.dimensions.enterprise.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.WFDimensions;
import com.pelviza.dimensions.enterprise.punch.offline.OAuthCredentialBean;
import com.pelviza.dimensions.enterprise.punch.offline.SyncRecord;
import com.pelviza.dimensions.enterprise.logging.Logs;
import com.pelviza.dimensions.enterprise.notification.event.model.Event;
import com.pelviza.dimensions.enterprise.notification.event.model.EventAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * connectionManager, logTag and the newContentValues, put and query helpers used throughout come
 * from BaseDatabaseHelper; this class supplies the SQL for each table and the schema steps up to
 * DATABASE_VERSION.
 */
public class ServerDatabase extends BaseDatabaseHelper {

    /**
     * Protected, so outside subclasses the only way to get an instance is getInstance, or
     * setInstanceForTest for a substitute.
     */
    protected ServerDatabase() {
        // Passes DATABASE_NAME and DATABASE_VERSION to the base helper, with null as the third
        // argument.
        super(WFDimensions.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        logTag = "ServerHelper::";
    }

    /**
     * Synchronized on the class so that two threads calling this at the same time cannot each
     * build an instance; the first call creates it and later calls return the same object.
     */
    public static synchronized ServerDatabase getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ServerDatabase();
        }
        return INSTANCE;
    }

    /**
     * Swaps the shared instance for the given one, which may be a subclass or null; a null makes
     * the next getInstance build a fresh instance.
     */
    public static synchronized void setInstanceForTest(final ServerDatabase db) {
        // Refuses to run outside unit tests by throwing a RuntimeException, so production code can
        // never replace the singleton.
        if (!WFDimensions.isUnitTest()) {
            throw new RuntimeException("Dude!  This method is for unit tests only.");
        }
        INSTANCE = db;
    }

    /**
     * Upserts a server keyed by URL, touching only the URL and display name columns. When
     * getServerId finds no row, insertServer adds one and the other columns take their schema
     * defaults; otherwise the found ID is written into the caller's record and that row is
     * updated. For example, a record for a URL already stored as row 3 leaves the method with
     * getId() returning 3. Any Throwable, Errors included, is printed and logged, never rethrown.
     */
    public synchronized void addOrUpdateServer(final SyncRecord record) {
        final String url = record.getUrl();
        final String displayName = record.getDisplayName();
        try {
            final int serverId = getServerId(url);
            if (serverId == INVALID_ID) {
                insertServer(record);
            } else {
                // Needed because updateServer matches on ID_COLUMN using record.getId(); without
                // it the update would target whatever ID the record arrived with.
                record.setId(serverId);
                updateServer(record);
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            logFailure("Failure in addOrUpdateServer, url=" + url + ", name=" + displayName, t);
        }
    }

    /**
     * Order matters: clearSession sets every row's SESSION_FLAG to FLAG_CLEAR, then setSession
     * sets FLAG_SET on the rows with this URL, so afterwards only that URL is flagged. An unknown
     * URL leaves no row flagged, and getSessionServer then returns null. Both helpers catch their
     * own failures, so a failed setSession after a successful clear also leaves no session.
     */
    public synchronized void updateSession(final String url) {
        try {
            clearSession();
            setSession(url);
        } catch (final Throwable t) {
            t.printStackTrace();
            logFailure("Failure in updateSession, url=" + url, t);
        }
    }

    /**
     * Writes LAST_LOGIN_TIME on every row whose URL matches; an unknown URL updates zero rows
     * without any error. getAllServers sorts on this value, newest first.
     */
    public synchronized void updateLastLoginTime(final String url, final long lastLoginTime) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putLong(values, LAST_LOGIN_TIME_COLUMN, lastLoginTime);
            logInfo("Updating server time at login: url=" + url + ", loginTime= " + lastLoginTime);
            db.update(SERVERS_TABLE, values, SERVER_URL_COLUMN + " = ?", new String[]{url});
        } catch (final Throwable t) {
            logFailure("Error updating server time at login: url=" + url + ", loginTime= " + lastLoginTime, t);
        } finally {
            // Runs even when getDatabase threw, in which case db is still null when it is passed
            // on.
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Both values go into one UPDATE statement, so they are written together for the matching URL
     * rows; as with the other per-URL updates, an unknown URL changes nothing.
     * getServerTimeAtLogin and getDeviceUptimeAtLogin read them back separately.
     */
    public synchronized void updateServerTimeAtLogin(final String url, final long serverTimeAtLogin, final long deviceUptimeAtLogin) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putLong(values, SERVER_TIME_AT_LOGIN_COLUMN, serverTimeAtLogin);
            putLong(values, DEVICE_UPTIME_AT_LOGIN_COLUMN, deviceUptimeAtLogin);
            logInfo("Updating server time at login: url=" + url + ", loginTime= " + serverTimeAtLogin + ", device uptime= " + deviceUptimeAtLogin);
            db.update(SERVERS_TABLE, values, SERVER_URL_COLUMN + " = ?", new String[]{url});
        } catch (final Throwable t) {
            logFailure("Error updating server time at login: url=" + url + ", loginTime= " + serverTimeAtLogin + ", device uptime= " + deviceUptimeAtLogin, t);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Stores the offline bundle path for the matching URL; getOfflineBundleStoragePath reads it
     * back, and a row whose path was never written holds NULL because the V1 column has no
     * default.
     */
    public synchronized void updateOfflineBundlePath(final String url, final String offlineBundlePath) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putString(values, OFFLINE_WEB_BUNDLE_PATH_COLUMN, offlineBundlePath);
            logInfo("Updating offline path: url=" + url + ", path= " + offlineBundlePath);
            db.update(SERVERS_TABLE, values, SERVER_URL_COLUMN + " = ?", new String[]{url});
        } catch (final Throwable t) {
            logFailure("Error updating offline path: url=" + url + ", path= " + offlineBundlePath, t);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * The boolean is stored as INT_TRUE or INT_FALSE in an INTEGER column; readers turn it back by
     * comparing with INT_TRUE, so only 1 reads as true.
     */
    public synchronized void updateRebootFlag(final String url, final boolean rebootSinceLastLogin) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putInteger(values, REBOOT_SINCE_LAST_LOGIN_COLUMN, rebootSinceLastLogin ? INT_TRUE : INT_FALSE);
            logInfo("Updating reboot since last login flag: url=" + url + ", device rebooted= " + rebootSinceLastLogin);
            db.update(SERVERS_TABLE, values, SERVER_URL_COLUMN + " = ?", new String[]{url});
        } catch (final Throwable t) {
            logFailure("Error updating reboot since last login flag: url=" + url + ", device rebooted= " + rebootSinceLastLogin, t);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Matches the flagged session row rather than a URL, so it only has an effect after
     * updateSession has flagged a server; with no session set it updates nothing. The selection
     * argument is the string "1", which SQLite compares as a number against the INTEGER
     * SESSION_FLAG column.
     */
    public synchronized void updateFullSessionUrl(final String fullSessionUrl) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putString(values, FULL_SESSION_URL_COLUMN, fullSessionUrl);
            logInfo("Inserting full server URL for session: full url=" + fullSessionUrl);
            db.update(SERVERS_TABLE, values, SESSION_FLAG_COLUMN + " = ?", new String[]{Integer.toString(FLAG_SET)});
        } catch (final Throwable t) {
            logFailure("Error inserting full server URL for session", t);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Upserts credentials keyed by realm alone: serverId plays no part in the lookup, so an
     * existing row for the realm is rewritten to point at the given serverId. The timestamp
     * written here is what getLastUsedRealm orders by, and only values above 0 are considered
     * there. Exceptions from the lookup are logged and swallowed.
     */
    public synchronized void updateRealmAndOAuth(final int serverId, @NonNull final String realm, @NonNull final OAuthCredentialBean oAuthCredentials,
                                                 final long lastUsedTimestamp) {
        try {
            logInfo("Inserting/updating row for realm: " + realm);
            // getRealmAndOAuthId returns the row's ID_COLUMN, or INVALID_ID when no row has this
            // realm; that value picks insert versus update.
            final int rowId = getRealmAndOAuthId(realm);
            if (rowId == INVALID_ID) {
                insertRealmAndOAuth(serverId, realm, oAuthCredentials, lastUsedTimestamp);
            } else {
                updateRealmAndOAuthRow(rowId, serverId, oAuthCredentials, lastUsedTimestamp);
            }
        } catch (final Exception e) {
            logFailure("Failure in addOrUpdateRealmAndOAuth, server ID=" + serverId + ", realm=" + realm, e);
        }
    }

    /**
     * Updates the row by its ID; the realm column is left as is because it is the key the row was
     * found by.
     */
    protected synchronized void updateRealmAndOAuthRow(final int rowId, final int serverId, @NonNull final OAuthCredentialBean oAuthCredentials,
                                                       final long lastUsedTimestamp) {
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            final ContentValues values = newContentValues();
            putInteger(values, SERVER_ID_COLUMN, serverId);
            putString(values, CLIENT_ID_COLUMN, oAuthCredentials.getClientId());
            putString(values, CLIENT_SECRET_COLUMN, oAuthCredentials.getClientSecret());
            putString(values, APP_KEY_COLUMN, oAuthCredentials.getAppKey());
            putLong(values, LAST_UPDATED_TIMESTAMP_COLUMN, lastUsedTimestamp);
            // When several rows share the realm, only the one whose ID was returned by the lookup
            // changes.
            db.update(REALM_AND_OAUTH_TABLE, values, ID_COLUMN + " = ?", new String[]{Integer.toString(rowId)});
            logInfo("Updating realm and oauth: row ID=" + rowId);
        } catch (final Exception e) {
            logFailure("Error realm and oauth: row ID=" + rowId, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Matched by server ID rather than URL; an unknown ID updates zero rows, and the count logged
     * below shows that.
     */
    public synchronized void setSecureAppHeaderAllowed(final int serverId, final boolean isAllowed) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            // Encoded as INT_TRUE or INT_FALSE so that the readers' comparison with INT_TRUE gives
            // the boolean back.
            putInteger(values, SECURE_APP_HEADER_ALLOWED_COLUMN, isAllowed ? INT_TRUE : INT_FALSE);
            logInfo("Setting secure app header allowed flag for server ID = " + serverId);
            int rows = db.update(SERVERS_TABLE, values, ID_COLUMN + " = ?", new String[]{String.valueOf(serverId)});
            logDebug("Rows updated with the secure app header allowed flag set to true: " + rows);
        } catch (final Exception e) {
            logFailure("Error setting secure app header allowed flag for server ID = " + serverId, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Inserts a full realm row including the realm text, which updateRealmAndOAuthRow never
     * rewrites; the caller must already have checked that no row exists for the realm, since
     * nothing here prevents a second row.
     */
    protected synchronized void insertRealmAndOAuth(final int serverId, final String realm, final OAuthCredentialBean oAuthCredentials, final long lastUsedTimestamp) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putInteger(values, SERVER_ID_COLUMN, serverId);
            putString(values, REALM_COLUMN, realm);
            putString(values, CLIENT_ID_COLUMN, oAuthCredentials.getClientId());
            putString(values, CLIENT_SECRET_COLUMN, oAuthCredentials.getClientSecret());
            putString(values, APP_KEY_COLUMN, oAuthCredentials.getAppKey());
            putLong(values, LAST_UPDATED_TIMESTAMP_COLUMN, lastUsedTimestamp);
            logInfo("Inserting realm and oauth: server ID=" + serverId + ", realm=" + realm);
            db.insert(REALM_AND_OAUTH_TABLE, null, values);
        } catch (Exception e) {
            logFailure("Error inserting device push token resource ID: server ID=" + serverId, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Removes every credentials row whose realm matches, so duplicates go too; a realm with no
     * rows deletes nothing. The connection is obtained before the try, so a failure in getDatabase
     * is not caught here and reaches the caller.
     */
    public synchronized void deleteRealmAndOAuth(final String realm) {
        SQLiteDatabase db = connectionManager.getDatabase();
        try {
            logInfo("Will attempt to delete OAuth credentials: realm=" + realm);
            // The deleted-row count is logged below through Logs.debug directly rather than the
            // instance's logDebug.
            int numDeleted = db.delete(REALM_AND_OAUTH_TABLE, REALM_COLUMN + "=?", new String[]{realm});
            Logs.debug("Realm and OAuth credential rows deleted: " + numDeleted);
        } catch (Exception e) {
            logFailure("Error deleting Realm and OAuth credentials: realm=" + realm, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * A null where clause makes SQLite delete every row of the realm and OAuth table, across all
     * servers.
     */
    public synchronized void deleteAllOAuthCredentials() {
        SQLiteDatabase db = connectionManager.getDatabase();
        try {
            logInfo("Will attempt to delete all OAuth credentials");
            int numDeleted = db.delete(REALM_AND_OAUTH_TABLE, null, null);
            Logs.debug("Realm and OAuth credential rows deleted: " + numDeleted);
        } catch (Exception e) {
            logFailure("Error deleting all Realm and OAuth credentials", e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Returns "" when the URL has no row or the query fails; when the row exists but the path was
     * never written the column is NULL, so the result can be null. With duplicate URL rows, the
     * first returned row wins.
     */
    public synchronized String getOfflineBundleStoragePath(final String url) {
        String offlineBundleStoragePath = "";

        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = connectionManager.getDatabase();
            cursor = db.query(SERVERS_TABLE,
                    new String[]{OFFLINE_WEB_BUNDLE_PATH_COLUMN},
                    SERVER_URL_COLUMN + " = ?", new String[]{url}, null, null, null);

            // Checking the count first keeps moveToFirst and getString from running on an empty
            // cursor.
            if (cursor.getCount() == 0) {
                logInfo("Did not find the server in DB.");
            } else {
                cursor.moveToFirst();
                offlineBundleStoragePath = cursor.getString(0);
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            logFailure("Failure reading session.", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return offlineBundleStoragePath;
    }

    @NonNull
    public synchronized OAuthCredentialBean getRealmAndOAuth(@Nullable final String realm) {
        OAuthCredentialBean oauthCredentials = new OAuthCredentialBean();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            cursor = db.query(REALM_AND_OAUTH_TABLE,
                    new String[]{CLIENT_ID_COLUMN, CLIENT_SECRET_COLUMN, APP_KEY_COLUMN},
                    REALM_COLUMN + "=?",
                    new String[]{realm},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find the OAuth credentials in DB: realm=" + realm);
            } else {
                cursor.moveToFirst();
                // Column indexes follow the projection order above: 0 client ID, 1 client secret,
                // 2 app key.
                oauthCredentials = new OAuthCredentialBean(cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2));
            }

        } catch (Exception e) {
            logFailure("Failure reading entries in the Realm and OAuth table.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return oauthCredentials;
    }

    /**
     * Returns a new Event in every case; when no config row matches, or the query fails, its
     * mobile group and other fields are left as the constructor set them. When found, the stored
     * action rows are attached as well.
     */
    public synchronized Event getNotificationEventConfig(final String eventMobileGroup) {
        Event event = new Event();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            cursor = db.query(NOTIFICATION_EVENT_CONFIG_TABLE,
                    new String[]{ROLE_COLUMN, EVENT_COLUMN, CATEGORY_NAME_COLUMN, CATEGORY_DISPLAY_NAME_COLUMN},
                    MOBILEGROUP_COLUMN + "=?",
                    new String[]{eventMobileGroup},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find the event in DB: mobileGroup=" + eventMobileGroup);
            } else {
                cursor.moveToFirst();
                // The mobile group comes from the argument, since the projection above does not
                // read that column back.
                event.setMobileGroup(eventMobileGroup);
                event.setRole(cursor.getString(0));
                event.setEvent(cursor.getString(1));
                event.setCategoryName(cursor.getString(2));
                event.setCategoryDisplayName(cursor.getString(3));
                // Runs a second query while this cursor is still open; the method re-enters the
                // instance lock it already holds, which Java allows for synchronized methods.
                event.setActions(getNotificationEventActionConfigs(eventMobileGroup));
            }
        } catch (Exception e) {
            logFailure("Failure reading entries in the notification event config table.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return event;
    }

    /**
     * Not synchronized itself, but every shown caller already holds the instance lock. Returns the
     * row's ID_COLUMN for the mobile group, or INVALID_ID when absent.
     */
    protected int getNotificationEventConfigId(final String eventMobileGroup) {
        return queryInteger(NOTIFICATION_EVENT_CONFIG_TABLE, MOBILEGROUP_COLUMN, eventMobileGroup, ID_COLUMN, INVALID_ID);
    }

    /**
     * Upsert keyed by mobile group; both branches rewrite the action rows from event.getActions(),
     * so after success the stored actions equal the event's list.
     */
    public synchronized void addOrUpdateNotificationEventConfig(final Event event) {
        try {
            logInfo("Inserting/updating row for event mobilegroup: " + event.getMobileGroup());
            if (getNotificationEventConfigId(event.getMobileGroup()) == INVALID_ID) {
                insertNotificationEventConfig(event);
            } else {
                updateNotificationEventConfig(event);
            }
        } catch (final Exception e) {
            logFailure("Failure in addOrUpdateNotificationEventConfig, event mobilegroup: " + event.getMobileGroup(), e);
        }
    }

    /**
     * Insert path for a mobile group with no config row yet.
     */
    protected synchronized void insertNotificationEventConfig(final Event event) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putString(values, MOBILEGROUP_COLUMN, event.getMobileGroup());
            putString(values, ROLE_COLUMN, event.getRole());
            putString(values, EVENT_COLUMN, event.getEvent());
            putString(values, CATEGORY_NAME_COLUMN, event.getCategoryName());
            putString(values, CATEGORY_DISPLAY_NAME_COLUMN, event.getCategoryDisplayName());
            logInfo("Inserting row for event mobilegroup: " + event.getMobileGroup());
            db.insert(NOTIFICATION_EVENT_CONFIG_TABLE, null, values);
            // Action rows are keyed only by mobile group, so any rows already stored under this
            // group are removed first; otherwise they would be read back alongside the new ones.
            deleteNotificationEventActionConfigs(event.getMobileGroup());
            // Each action is inserted on its own call, with no surrounding transaction; an action
            // that fails is logged inside insertNotificationEventActionConfig and the loop moves
            // on to the next one.
            for (final EventAction action : event.getActions()) {
                insertNotificationEventActionConfig(event.getMobileGroup(), action);
            }
        } catch (final Exception e) {
            logFailure("Error inserting row for event mobilegroup: " + event.getMobileGroup(), e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Rewrites the descriptive columns and replaces the action set wholesale. For example, stored
     * actions A and B with an event holding B and C end as B and C, because all rows for the group
     * are deleted before the event's actions are inserted.
     */
    protected synchronized void updateNotificationEventConfig(final Event event) {
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            final ContentValues values = newContentValues();
            putString(values, ROLE_COLUMN, event.getRole());
            putString(values, EVENT_COLUMN, event.getEvent());
            putString(values, CATEGORY_NAME_COLUMN, event.getCategoryName());
            putString(values, CATEGORY_DISPLAY_NAME_COLUMN, event.getCategoryDisplayName());
            // The mobile group is the match key and is not itself rewritten.
            db.update(NOTIFICATION_EVENT_CONFIG_TABLE, values, MOBILEGROUP_COLUMN + " = ?",
                    new String[]{event.getMobileGroup()});
            logInfo("Updating row for event mobilegroup: " + event.getMobileGroup());
            deleteNotificationEventActionConfigs(event.getMobileGroup());
            for (final EventAction action : event.getActions()) {
                insertNotificationEventActionConfig(event.getMobileGroup(), action);
            }
        } catch (final Exception e) {
            logFailure("Error updating row for event mobilegroup: " + event.getMobileGroup(), e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Deletes the action rows before the config row, the child-first order that matches the
     * FOREIGN KEY declared in createV4Schema. If the action delete fails it logs its own error and
     * the config row is still deleted.
     */
    public synchronized void deleteNotificationEventConfig(final String eventMobileGroup) {
        SQLiteDatabase db = connectionManager.getDatabase();
        try {
            deleteNotificationEventActionConfigs(eventMobileGroup);
            logInfo("Will attempt to delete notification event: mobileGroup=" + eventMobileGroup);
            int numDeleted = db.delete(NOTIFICATION_EVENT_CONFIG_TABLE,
                    MOBILEGROUP_COLUMN + "=?",
                    new String[]{eventMobileGroup});
            Logs.debug("Notification event config rows deleted: " + numDeleted);
        } catch (Exception e) {
            logFailure("Error deleting notification event config: mobileGroup=" + eventMobileGroup, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Returns an empty list when the group has no actions, and on failure returns whatever actions
     * were read before it. There is no ORDER BY, so action order is whatever SQLite returns.
     */
    protected synchronized List<EventAction> getNotificationEventActionConfigs(final String eventMobileGroup) {
        List<EventAction> actions = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            cursor = db.query(NOTIFICATION_EVENT_ACTION_CONFIG_TABLE,
                    new String[]{NAME_COLUMN, DISPLAY_NAME_COLUMN, URL_COLUMN},
                    MOBILEGROUP_COLUMN + "=?",
                    new String[]{eventMobileGroup},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logInfo("Did not action for the notification event mobilegroup:" + eventMobileGroup);
            } else {
                cursor.moveToFirst();
                // A do/while is used because the count check guarantees moveToFirst has landed on
                // a row, so the first row must be read before moveToNext is called.
                do {
                    final EventAction action = new EventAction();
                    action.setName(cursor.getString(0));
                    action.setDisplayName(cursor.getString(1));
                    action.setUrl(cursor.getString(2));
                    actions.add(action);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            logFailure("Failure reading entries in the notification event action config table.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return actions;
    }

    /**
     * Adds one action row under the given mobile group. Its errors are logged here, not rethrown,
     * so a failure does not stop the caller's loop.
     */
    protected synchronized void insertNotificationEventActionConfig(final String eventMobileGroup, final EventAction action) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putString(values, MOBILEGROUP_COLUMN, eventMobileGroup);
            putString(values, NAME_COLUMN, action.getName());
            putString(values, DISPLAY_NAME_COLUMN, action.getDisplayName());
            putString(values, URL_COLUMN, action.getUrl());
            logInfo("Inserting notification event action: mobileGroup=" + eventMobileGroup + ", name=" + action.getName());
            db.insert(NOTIFICATION_EVENT_ACTION_CONFIG_TABLE, null, values);
        } catch (final Exception e) {
            logFailure("Error inserting notification event action: mobileGroup=" + eventMobileGroup + ", name=" + action.getName(), e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Removes all action rows of the mobile group; called before rewriting actions and before
     * deleting a config. A group with no actions deletes zero rows.
     */
    protected synchronized void deleteNotificationEventActionConfigs(final String eventMobileGroup) {
        SQLiteDatabase db = connectionManager.getDatabase();
        try {
            logInfo("Will attempt to delete event action config for mobilegroup:" + eventMobileGroup);
            int numDeleted = db.delete(NOTIFICATION_EVENT_ACTION_CONFIG_TABLE,
                    MOBILEGROUP_COLUMN + "=?",
                    new String[]{eventMobileGroup});
            Logs.debug("Notification event action config rows deleted: " + numDeleted);
        } catch (Exception e) {
            logFailure("Error deleting event actions for event mobilegroup: " + eventMobileGroup, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Deletes by record.getId(), not by URL, so the record must carry the row's ID, as those from
     * getAllServers, getServerById and getServerByUrlRecord do. Rows in the other tables that
     * point at this server ID are not touched here.
     */
    public void deleteServer(final SyncRecord record) {
        SQLiteDatabase db = connectionManager.getDatabase();
        try {
            logInfo("Will attempt to delete server of URL: " + record.getUrl());
            int numDeleted = db.delete(SERVERS_TABLE, ID_COLUMN + "=?", new String[]{Integer.toString(record.getId())});
            Logs.debug("Server rows deleted: " + numDeleted);
        } catch (Exception e) {
            logFailure("Error deleting server " + record.getUrl(), e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Reads every server row with all its columns into SyncRecords and sorts them newest login
     * first. Returns an empty list when the table is empty; on failure the list holds the records
     * read before it, unsorted, because sorting only happens after the loop ends.
     */
    public synchronized List<SyncRecord> getAllServers() {
        final List<SyncRecord> servers = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = connectionManager.getDatabase();
            cursor = db.query(SERVERS_TABLE,
                    new String[]{ID_COLUMN,
                            SERVER_URL_COLUMN,
                            SERVER_DISPLAY_NAME_COLUMN,
                            LAST_LOGIN_TIME_COLUMN,
                            SERVER_TIME_AT_LOGIN_COLUMN,
                            DEVICE_UPTIME_AT_LOGIN_COLUMN,
                            OFFLINE_WEB_BUNDLE_PATH_COLUMN,
                            REBOOT_SINCE_LAST_LOGIN_COLUMN,
                            SESSION_FLAG_COLUMN,
                            FULL_SESSION_URL_COLUMN,
                            SECURE_APP_HEADER_ALLOWED_COLUMN
                    },
                    null,
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find any server entries in DB.");
            } else {
                cursor.moveToFirst();
                do {
                    // Indexes 0 to 10 follow the projection above; inserting a column there shifts
                    // every later index.
                    int id = cursor.getInt(0);
                    String url = cursor.getString(1);
                    String displayName = cursor.getString(2);
                    // LAST_LOGIN_TIME has no schema default, and a NULL reads as 0 through
                    // getLong, so servers that never logged in sort last.
                    long lastLoginTime = cursor.getLong(3);
                    long serverTimeAtLogin = cursor.getLong(4);
                    long deviceUptimeAtLogin = cursor.getLong(5);
                    String offlineBundleStoragePath = cursor.getString(6);
                    // Stored flags compare against INT_TRUE, so 0 and any value other than 1 read
                    // as false.
                    boolean rebootSinceLastLogin = cursor.getInt(7) == INT_TRUE;
                    boolean sessionFlag = cursor.getInt(8) == INT_TRUE;
                    String fullSessionUrl = cursor.getString(9);
                    boolean isSecureAppHeaderAllowed = cursor.getInt(10) == INT_TRUE;

                    final SyncRecord record = new SyncRecord();
                    record.setId(id);
                    record.setDisplayName(displayName);
                    record.setUrl(url);
                    record.setLastLoginTime(lastLoginTime);
                    record.setServerTimeAtLogin(serverTimeAtLogin);
                    record.setDeviceUptimeAtLogin(deviceUptimeAtLogin);
                    record.setOfflineBundlePath(offlineBundleStoragePath);
                    record.setRebootSinceLastLogin(rebootSinceLastLogin);
                    record.setSessionServer(sessionFlag);
                    record.setFullSessionUrl(fullSessionUrl);
                    record.setSecureAppHeaderAllowed(isSecureAppHeaderAllowed);
                    servers.add(record);
                } while (cursor.moveToNext());

                // Collections.sort is stable, so servers with equal login times keep the order the
                // query returned them in.
                Collections.sort(servers, new ServerOrderComparator());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logFailure("Error getting all server entries", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }

        return servers;
    }

    @Nullable
    public synchronized SyncRecord getSessionServer() {
        String url;
        String displayName;
        long lastLoginTime;
        String fullUrl;
        SyncRecord record = null;

        net.sqlcipher.Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            // The selection is written as a literal comparison with FLAG_SET rather than a bound
            // argument; the quoted '1' still matches the INTEGER column by SQLite's affinity
            // rules.
            cursor = db.query(SERVERS_TABLE,
                    new String[]{
                            ID_COLUMN,
                            SERVER_URL_COLUMN,
                            SERVER_DISPLAY_NAME_COLUMN,
                            LAST_LOGIN_TIME_COLUMN,
                            FULL_SESSION_URL_COLUMN
                    },
                    SESSION_FLAG_COLUMN + " = '" + FLAG_SET + "'",
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find any session in DB.");
            } else {
                cursor.moveToFirst();
                int id = cursor.getInt(0);
                url = cursor.getString(1);
                displayName = cursor.getString(2);
                lastLoginTime = cursor.getLong(3);
                fullUrl = cursor.getString(4);

                record = new SyncRecord();
                record.setId(id);
                record.setUrl(url);
                record.setDisplayName(displayName);
                record.setLastLoginTime(lastLoginTime);
                record.setFullSessionUrl(fullUrl);
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            logFailure("Failure reading session.", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return record;
    }

    /**
     * Returns -1 when the URL has no row or the read fails, and 0 for a row whose value was never
     * written, since the column defaults to 0. Callers can therefore tell "unknown server" from
     * "never recorded".
     */
    public synchronized long getServerTimeAtLogin(final String url) {
        long serverTimeAtLogin = -1;

        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = connectionManager.getDatabase();
            cursor = db.query(SERVERS_TABLE,
                    new String[]{SERVER_TIME_AT_LOGIN_COLUMN},
                    SERVER_URL_COLUMN + " = ?", new String[]{url}, null, null, null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find the server in DB.");
            } else {
                cursor.moveToFirst();
                serverTimeAtLogin = cursor.getLong(0);
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            logFailure("Failure reading session.", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return serverTimeAtLogin;
    }

    /**
     * Same pattern as getServerTimeAtLogin: -1 for an unknown URL or failure, 0 when never
     * written, otherwise the value stored by updateServerTimeAtLogin.
     */
    public synchronized long getDeviceUptimeAtLogin(final String url) {
        long deviceUptimeAtLogin = -1;

        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = connectionManager.getDatabase();
            cursor = db.query(SERVERS_TABLE,
                    new String[]{DEVICE_UPTIME_AT_LOGIN_COLUMN},
                    SERVER_URL_COLUMN + " = ?", new String[]{url}, null, null, null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find the server in DB.");
            } else {
                cursor.moveToFirst();
                deviceUptimeAtLogin = cursor.getLong(0);
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            logFailure("Failure reading session.", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return deviceUptimeAtLogin;
    }

    /**
     * Returns false for an unknown URL, on failure, and for rows never updated, since the column
     * defaults to 0; only a stored INT_TRUE gives true.
     */
    public synchronized boolean getRebootSinceLastLogin(final String url) {
        boolean rebootSinceLastLogin = false;

        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = connectionManager.getDatabase();
            cursor = db.query(SERVERS_TABLE,
                    new String[]{REBOOT_SINCE_LAST_LOGIN_COLUMN},
                    SERVER_URL_COLUMN + " = ?", new String[]{url}, null, null, null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find the server in DB.");
            } else {
                cursor.moveToFirst();
                // Only exactly INT_TRUE gives true.
                rebootSinceLastLogin = cursor.getInt(0) == INT_TRUE;
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            logFailure("Failure reading session.", t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return rebootSinceLastLogin;
    }

    /**
     * Returns null when no server is flagged or on failure; a flagged row whose full URL was never
     * set gives "", the default added with the column in createV2Schema.
     */
    public synchronized String getFullSessionUrlForSession() {
        String fullSessionUrl = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = connectionManager.getDatabase();
            cursor = db.query(SERVERS_TABLE,
                    new String[]{FULL_SESSION_URL_COLUMN},
                    SESSION_FLAG_COLUMN + " = '" + FLAG_SET + "'",
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find the full url for the session");
            } else {
                cursor.moveToFirst();
                fullSessionUrl = cursor.getString(0);
            }
        } catch (final Exception e) {
            logFailure("Failure reading servers table.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return fullSessionUrl;
    }

    @NonNull
    public synchronized SyncRecord getServerById(final int serverId) {
        SyncRecord record;
        String url;
        String displayName;
        long lastLoginTime;
        long serverTimeAtLogin;
        long deviceUptimeAtLogin;
        String offlineBundleStoragePath;
        boolean rebootSinceLastLogin;
        boolean sessionFlag;
        String fullSessionUrl;
        boolean isSecureAppHeaderAllowed;

        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = connectionManager.getDatabase();
            cursor = db.query(SERVERS_TABLE,
                    new String[]{SERVER_URL_COLUMN,
                            SERVER_DISPLAY_NAME_COLUMN,
                            LAST_LOGIN_TIME_COLUMN,
                            SERVER_TIME_AT_LOGIN_COLUMN,
                            DEVICE_UPTIME_AT_LOGIN_COLUMN,
                            OFFLINE_WEB_BUNDLE_PATH_COLUMN,
                            REBOOT_SINCE_LAST_LOGIN_COLUMN,
                            SESSION_FLAG_COLUMN,
                            FULL_SESSION_URL_COLUMN,
                            SECURE_APP_HEADER_ALLOWED_COLUMN
                    }, ID_COLUMN + " = ?", new String[]{String.valueOf(serverId)}, null, null, null);

            // Auto-assigned row IDs start at 1, so INVALID_ID marks the empty record without
            // clashing with a real row.
            if (cursor.getCount() == 0) {
                logInfo("Did not find server of ID:  " + serverId + " in DB. Returning empty server with -1 ID");
                record = new SyncRecord();
                record.setId(INVALID_ID);
            } else {
                cursor.moveToFirst();
                // Indexes follow the projection, which here starts at the URL column rather than
                // the ID, unlike getAllServers.
                url = cursor.getString(0);
                displayName = cursor.getString(1);
                lastLoginTime = cursor.getLong(2);
                serverTimeAtLogin = cursor.getLong(3);
                deviceUptimeAtLogin = cursor.getLong(4);
                offlineBundleStoragePath = cursor.getString(5);
                rebootSinceLastLogin = cursor.getInt(6) == INT_TRUE;
                sessionFlag = cursor.getInt(7) == INT_TRUE;
                fullSessionUrl = cursor.getString(8);
                isSecureAppHeaderAllowed = cursor.getInt(9) == INT_TRUE;

                record = new SyncRecord();
                record.setId(serverId);
                record.setDisplayName(displayName);
                record.setUrl(url);
                record.setLastLoginTime(lastLoginTime);
                record.setServerTimeAtLogin(serverTimeAtLogin);
                record.setDeviceUptimeAtLogin(deviceUptimeAtLogin);
                record.setOfflineBundlePath(offlineBundleStoragePath);
                record.setRebootSinceLastLogin(rebootSinceLastLogin);
                record.setSessionServer(sessionFlag);
                record.setFullSessionUrl(fullSessionUrl);
                record.setSecureAppHeaderAllowed(isSecureAppHeaderAllowed);
            }
        } catch (Exception e) {
            logFailure("Failure in getServer, ID=" + serverId + ". Returning empty server with -1 ID", e);
            // The failure path also builds the INVALID_ID record, so the @NonNull contract holds
            // even when the query throws.
            record = new SyncRecord();
            record.setId(INVALID_ID);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }

        return record;
    }

    /**
     * Removes every global property row with this key, so duplicate keys go too; a missing key
     * deletes nothing.
     */
    public synchronized void deleteGlobalProperty(final String key) {
        SQLiteDatabase db = connectionManager.getDatabase();
        try {
            logInfo("Will attempt to delete global property: key=" + key);
            int numDeleted = db.delete(GLOBAL_PROPERTIES_TABLE, GLOBAL_PROPERTY_KEY_COLUMN + "=?", new String[]{key});
            Logs.debug("Global property rows deleted: " + numDeleted);
        } catch (Exception e) {
            logFailure("Error deleting global property: key=" + key, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Upsert keyed by property key. The value is passed through Logs.mask before it reaches the
     * failure log, as insertGlobalProperty and updateGlobalProperty also do.
     */
    public synchronized void addOrUpdateGlobalProperty(final String key, final String value) {
        try {
            if (getGlobalPropertyId(key) == INVALID_ID) {
                insertGlobalProperty(key, value);
            } else {
                updateGlobalProperty(key, value);
            }
        } catch (Exception e) {
            logFailure("Failure in addOrGlobalProperty, key=" + key + ", value=" + Logs.mask(value), e);
        }
    }

    /**
     * Returns null when the key is absent or the read fails; callers cannot tell these two cases
     * apart. With duplicate keys the first returned row wins.
     */
    public synchronized String getGlobalProperty(final String key) {
        String value = null;
        SQLiteDatabase db = null;
        net.sqlcipher.Cursor cursor = null;
        try {
            db = connectionManager.getDatabase();
            cursor = db.query(GLOBAL_PROPERTIES_TABLE,
                    new String[]{GLOBAL_PROPERTY_VALUE_COLUMN},
                    GLOBAL_PROPERTY_KEY_COLUMN + " = ?",
                    new String[]{key},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find the global property in DB: key=" + key);
            } else {
                cursor.moveToFirst();
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            logFailure("Failure reading global property table.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return value;
    }

    /**
     * Returns the ID_COLUMN of the row with this key, or INVALID_ID when none; not synchronized
     * itself, but its shown caller holds the lock.
     */
    protected int getGlobalPropertyId(final String globalPropertyKey) {
        return queryInteger(GLOBAL_PROPERTIES_TABLE, GLOBAL_PROPERTY_KEY_COLUMN, globalPropertyKey, ID_COLUMN, INVALID_ID);
    }

    /**
     * Adds a key/value row; only addOrUpdateGlobalProperty's lookup keeps keys from repeating,
     * since the schema has no unique constraint on the key.
     */
    protected synchronized void insertGlobalProperty(final String key, final String value) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putString(values, GLOBAL_PROPERTY_KEY_COLUMN, key);
            putString(values, GLOBAL_PROPERTY_VALUE_COLUMN, value);
            logInfo("Inserting global property: key=" + key + ", value=" + Logs.mask(value));
            db.insert(GLOBAL_PROPERTIES_TABLE, null, values);
        } catch (final Exception e) {
            logFailure("Error inserting global property: key=" + key, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Rewrites the value on every row with this key; the key column stays as it is.
     */
    protected synchronized void updateGlobalProperty(final String key, final String value) {
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            final ContentValues values = newContentValues();
            putString(values, GLOBAL_PROPERTY_VALUE_COLUMN, value);
            db.update(GLOBAL_PROPERTIES_TABLE, values, GLOBAL_PROPERTY_KEY_COLUMN + " = ?", new String[]{key});
            logInfo("Updating global property: key=" + key + ", value=" + Logs.mask(value));
        } catch (final Exception e) {
            logFailure("Error updating global property: key=" + key, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Same deletion pattern as deleteGlobalProperty, applied to the separate device properties
     * table.
     */
    public synchronized void deleteDeviceProperty(final String key) {
        SQLiteDatabase db = connectionManager.getDatabase();
        try {
            logInfo("Will attempt to delete device property: key=" + key);
            int numDeleted = db.delete(DEVICE_PROPERTIES_TABLE, DEVICE_PROPERTY_KEY_COLUMN + "=?", new String[]{key});
            Logs.debug("Device property rows deleted: " + numDeleted);
        } catch (Exception e) {
            logFailure("Error deleting device property: key=" + key, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Upsert keyed by device property key; it goes to a different table from the global properties
     * even though the key and value column names are the same.
     */
    public synchronized void addOrUpdateDeviceProperty(final String key, final String value) {
        try {
            if (getDevicePropertyId(key) == INVALID_ID) {
                insertDeviceProperty(key, value);
            } else {
                updateDeviceProperty(key, value);
            }
        } catch (Exception e) {
            logFailure("Failure in addOrUpdateDeviceProperties, key=" + key + ", value=" + Logs.mask(value), e);
        }
    }

    /**
     * Returns null when the key is absent or the read fails, as getGlobalProperty does.
     */
    public synchronized String getDeviceProperty(final String key) {
        String value = null;
        net.sqlcipher.Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            cursor = db.query(DEVICE_PROPERTIES_TABLE,
                    new String[]{DEVICE_PROPERTY_VALUE_COLUMN},
                    DEVICE_PROPERTY_KEY_COLUMN + " = ?",
                    new String[]{key},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find the device property in DB: key=" + key);
            } else {
                cursor.moveToFirst();
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            logFailure("Failure reading device property table.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return value;
    }

    /**
     * ID of the device property row for this key, or INVALID_ID when none.
     */
    protected int getDevicePropertyId(final String devicePropertyKey) {
        return queryInteger(DEVICE_PROPERTIES_TABLE, DEVICE_PROPERTY_KEY_COLUMN, devicePropertyKey, ID_COLUMN, INVALID_ID);
    }

    /**
     * Inserts a device property row; the value is masked in the log line.
     */
    protected synchronized void insertDeviceProperty(final String key, final String value) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putString(values, DEVICE_PROPERTY_KEY_COLUMN, key);
            putString(values, DEVICE_PROPERTY_VALUE_COLUMN, value);
            logInfo("Inserting device property: key=" + key + ", value=" + Logs.mask(value));
            db.insert(DEVICE_PROPERTIES_TABLE, null, values);
        } catch (final Exception e) {
            logFailure("Error inserting device property: key=" + key, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Rewrites the value for every row with this key.
     */
    protected synchronized void updateDeviceProperty(final String key, final String value) {
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            final ContentValues values = newContentValues();
            putString(values, DEVICE_PROPERTY_VALUE_COLUMN, value);
            db.update(DEVICE_PROPERTIES_TABLE, values, DEVICE_PROPERTY_KEY_COLUMN + " = ?", new String[]{key});
            logInfo("Updating device property: key=" + key + ", value=" + Logs.mask(value));
        } catch (final Exception e) {
            logFailure("Error updating device property: key=" + key, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Upsert keyed by server ID, so each server has at most one resource ID row as long as writes
     * go through this method.
     */
    public synchronized void addOrUpdateDevicePushTokenResourceId(final int serverId, final String resourceId) {
        try {
            if (getDevicePushTokenResourceRowId(serverId) == INVALID_ID) {
                insertDevicePushTokenResourceId(serverId, resourceId);
            } else {
                updateDevicePushTokenResourceId(serverId, resourceId);
            }
        } catch (final Exception e) {
            logFailure("Failure in addOrUpdateDevicePushTokenResourceID, server ID=" + serverId + ", resource ID=" + resourceId, e);
        }
    }

    /**
     * Finds the realm most recently written for a server URL. The URL is first mapped to a server
     * ID; an unknown URL gives INVALID_ID, which matches no row. Rows with a timestamp of 0, the
     * default given to rows that existed before createV5Schema, are skipped. For example, realms A
     * at 100, B at 250 and C at 0 return B. Returns "" when nothing qualifies or the read fails.
     */
    public synchronized String getLastUsedRealm(final String wfdServerUrl) {
        String lastUsedRealm = "";
        final int serverId = getServerId(wfdServerUrl);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            // Sorting by timestamp descending with a limit of 1 returns only the newest qualifying
            // row.
            cursor = db.query(REALM_AND_OAUTH_TABLE,
                    new String[]{REALM_COLUMN},
                    SERVER_ID_COLUMN + "=? AND " + LAST_UPDATED_TIMESTAMP_COLUMN + " > 0",
                    new String[]{Integer.toString(serverId)},
                    null,
                    null,
                    LAST_UPDATED_TIMESTAMP_COLUMN + " DESC",
                    "1");

            if (cursor.getCount() == 0) {
                logInfo("Did not find the last used realm for server url=" + wfdServerUrl);
            } else {
                cursor.moveToFirst();
                lastUsedRealm = cursor.getString(0);
            }
        } catch (final Exception e) {
            logFailure("Failure reading entries in the Realm and OAuth table.", e);
            // Resets the result so that any failure yields "", whatever was assigned before it.
            lastUsedRealm = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return lastUsedRealm;
    }

    @NonNull
    public synchronized SyncRecord getServerByRealm(final String realm) {
        // Maps the realm to its SERVER_ID, then loads that server; an unknown realm passes
        // INVALID_ID to getServerById, which returns its empty INVALID_ID record, so the result is
        // never null.
        return getServerById(getRealmServerId(realm));
    }

    /**
     * Unlike getServerById, returns null rather than an empty record when the URL has no row or
     * the read fails, so callers must null-check.
     */
    public synchronized SyncRecord getServerByUrlRecord(final String serverUrl) {
        SyncRecord record = null;
        String displayName;
        long lastLoginTime;
        long serverTimeAtLogin;
        long deviceUptimeAtLogin;
        String offlineBundleStoragePath;
        boolean rebootSinceLastLogin;
        boolean sessionFlag;
        String fullSessionUrl;
        boolean isSecureAppHeaderAllowed;

        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = connectionManager.getDatabase();
            cursor = db.query(SERVERS_TABLE,
                    new String[]{ID_COLUMN,
                            SERVER_DISPLAY_NAME_COLUMN,
                            LAST_LOGIN_TIME_COLUMN,
                            SERVER_TIME_AT_LOGIN_COLUMN,
                            DEVICE_UPTIME_AT_LOGIN_COLUMN,
                            OFFLINE_WEB_BUNDLE_PATH_COLUMN,
                            REBOOT_SINCE_LAST_LOGIN_COLUMN,
                            SESSION_FLAG_COLUMN,
                            FULL_SESSION_URL_COLUMN,
                            SECURE_APP_HEADER_ALLOWED_COLUMN
                    }, SERVER_URL_COLUMN + " = ?", new String[]{serverUrl}, null, null, null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find server of url:  " + serverUrl + " in DB.");
            } else {
                cursor.moveToFirst();
                // Indexes follow this projection, which starts with the ID and omits the URL
                // column.
                int id = cursor.getInt(0);
                displayName = cursor.getString(1);
                lastLoginTime = cursor.getLong(2);
                serverTimeAtLogin = cursor.getLong(3);
                deviceUptimeAtLogin = cursor.getLong(4);
                offlineBundleStoragePath = cursor.getString(5);
                rebootSinceLastLogin = cursor.getInt(6) == INT_TRUE;
                sessionFlag = cursor.getInt(7) == INT_TRUE;
                fullSessionUrl = cursor.getString(8);
                isSecureAppHeaderAllowed = cursor.getInt(9) == INT_TRUE;

                record = new SyncRecord();
                record.setId(id);
                record.setDisplayName(displayName);
                // The URL is taken from the argument rather than read back, since the projection
                // leaves that column out.
                record.setUrl(serverUrl);
                record.setLastLoginTime(lastLoginTime);
                record.setServerTimeAtLogin(serverTimeAtLogin);
                record.setDeviceUptimeAtLogin(deviceUptimeAtLogin);
                record.setOfflineBundlePath(offlineBundleStoragePath);
                record.setRebootSinceLastLogin(rebootSinceLastLogin);
                record.setSessionServer(sessionFlag);
                record.setFullSessionUrl(fullSessionUrl);
                record.setSecureAppHeaderAllowed(isSecureAppHeaderAllowed);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logFailure("Failure in getServer, url=" + serverUrl, t);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return record;
    }

    public synchronized String getFullSessionUrlByRealm(final String realm) {
        // Realm to server ID to full session URL; an unknown realm searches for ID -1 and gets the
        // "" fallback passed to queryValue.
        return getFullSessionUrl(getRealmServerId(realm));
    }

    protected String getFullSessionUrl(final int serverId) {
        // Reads FULL_SESSION_URL_COLUMN for the server row matching the ID, given as text, with ""
        // as the fallback; the result is cast to String.
        return (String) queryValue(SERVERS_TABLE, ID_COLUMN, Integer.toString(serverId), FULL_SESSION_URL_COLUMN, String.class, "");
    }

    protected int getServerId(final String wfdServerUrl) {
        // Central URL-to-ID lookup used by addOrUpdateServer and getLastUsedRealm; returns
        // INVALID_ID for an unknown URL.
        return queryInteger(SERVERS_TABLE, SERVER_URL_COLUMN, wfdServerUrl, ID_COLUMN, INVALID_ID);
    }

    protected String getServerIdAsString(final String wfdServerUrl) {
        // Same lookup as getServerId but as text, so an unknown URL gives "-1".
        return Integer.toString(queryInteger(SERVERS_TABLE, SERVER_URL_COLUMN, wfdServerUrl, ID_COLUMN, INVALID_ID));
    }

    protected int getRealmAndOAuthId(final String realm) {
        // Row ID of the credentials row for a realm, used by updateRealmAndOAuth to choose between
        // insert and update.
        return queryInteger(REALM_AND_OAUTH_TABLE, REALM_COLUMN, realm, ID_COLUMN, INVALID_ID);
    }

    protected int getRealmServerId(final String realm) {
        // Reads SERVER_ID_COLUMN rather than the row ID, linking a realm to its server row.
        return queryInteger(REALM_AND_OAUTH_TABLE, REALM_COLUMN, realm, SERVER_ID_COLUMN, INVALID_ID);
    }

    protected int getDevicePushTokenResourceRowId(final int serverId) {
        // Row lookup keyed by server ID, sent as text.
        return queryInteger(DEVICE_PUSH_TOKEN_RESOURCE_ID_TABLE, SERVER_ID_COLUMN, Integer.toString(serverId), ID_COLUMN, INVALID_ID);
    }

    /**
     * Rewrites the resource ID for every row of this server ID; the server ID stays as it is.
     */
    protected synchronized void updateDevicePushTokenResourceId(final int serverId, final String resourceId) {
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            final ContentValues values = newContentValues();
            putString(values, RESOURCE_ID_COLUMN, resourceId);
            db.update(DEVICE_PUSH_TOKEN_RESOURCE_ID_TABLE, values, SERVER_ID_COLUMN + " = ?", new String[]{Integer.toString(serverId)});
            logInfo("Updating device push token resource ID: server ID=" + serverId + ", resource ID=" + resourceId);
        } catch (final Exception e) {
            logFailure("Error updating device push token resource ID: server ID=" + serverId, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Adds the per-server resource ID row; only the upsert's lookup keeps one row per server.
     */
    protected synchronized void insertDevicePushTokenResourceId(final int serverId, final String resourceId) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putInteger(values, SERVER_ID_COLUMN, serverId);
            putString(values, RESOURCE_ID_COLUMN, resourceId);
            logInfo("Inserting device push token resource ID: server ID=" + serverId + ", resource ID=" + resourceId);
            db.insert(DEVICE_PUSH_TOKEN_RESOURCE_ID_TABLE, null, values);
        } catch (final Exception e) {
            logFailure("Error inserting device push token resource ID: server ID=" + serverId, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Deletes every resource ID row for the server; an unknown ID deletes nothing.
     */
    public synchronized void deleteDevicePushTokenResourceId(final int serverId) {
        SQLiteDatabase db = connectionManager.getDatabase();
        try {
            logInfo("Will attempt to delete device push token resource ID: server ID=" + serverId);
            int numDeleted = db.delete(DEVICE_PUSH_TOKEN_RESOURCE_ID_TABLE, SERVER_ID_COLUMN + "=?",
                    new String[]{Integer.toString(serverId)});
            Logs.debug("Device push token resource ID rows deleted: " + numDeleted);
        } catch (Exception e) {
            logFailure("Error deleting device push token resource ID: serverId=" + serverId, e);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Returns null when the server has no row or the read fails. The server ID goes into the
     * selection text directly; as an int it can only add digits and a sign.
     */
    public synchronized String getDevicePushTokenResourceId(final int serverId) {
        String resourceId = null;
        net.sqlcipher.Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            cursor = db.query(DEVICE_PUSH_TOKEN_RESOURCE_ID_TABLE,
                    new String[]{RESOURCE_ID_COLUMN},
                    SERVER_ID_COLUMN + " = '" + serverId + "'",
                    null,
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                logInfo("Did not find the device push token resource ID in DB: server ID=" + serverId);
            } else {
                cursor.moveToFirst();
                resourceId = cursor.getString(0);
            }
        } catch (Exception e) {
            logFailure("Failure reading device push token resource ID table.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            connectionManager.isDatabaseUsable(db);
        }
        return resourceId;
    }

    /**
     * Writes only URL and display name; the remaining columns start at their schema defaults, such
     * as 0 for the timing and flag columns, '' for the full session URL, and NULL for last login
     * time and offline path. Not synchronized itself; its shown caller, addOrUpdateServer, holds
     * the lock.
     */
    protected void insertServer(final SyncRecord record) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putString(values, SERVER_URL_COLUMN, record.getUrl());
            putString(values, SERVER_DISPLAY_NAME_COLUMN, record.getDisplayName());
            logInfo("Inserting server: " + record.getDisplayName() + ", url=" + record.getUrl());
            db.insert(SERVERS_TABLE, null, values);
        } catch (final Throwable t) {
            logFailure("Error inserting server:" + record.getUrl(), t);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Rewrites URL and display name on the row whose ID matches record.getId(); all other server
     * columns are left untouched.
     */
    protected void updateServer(final SyncRecord record) {
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            final ContentValues values = newContentValues();
            putString(values, SERVER_URL_COLUMN, record.getUrl());
            putString(values, SERVER_DISPLAY_NAME_COLUMN, record.getDisplayName());
            db.update(SERVERS_TABLE, values, ID_COLUMN + " = ?", new String[]{String.valueOf(record.getId())});
            logInfo("Updating server: " + record.getDisplayName() + ", url=" + record.getUrl());
        } catch (final Throwable t) {
            logFailure("Error updating server:" + record.getUrl(), t);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Sets FLAG_SET on every row with this URL; it does not clear other rows, which is why
     * updateSession runs clearSession first.
     */
    protected synchronized void setSession(final String url) {
        SQLiteDatabase db = null;
        try {
            final ContentValues values = newContentValues();
            db = connectionManager.getDatabase();
            putInteger(values, SESSION_FLAG_COLUMN, FLAG_SET);
            logInfo("Inserting session: url=" + url);
            db.update(SERVERS_TABLE, values, SERVER_URL_COLUMN + " = ?", new String[]{url});
        } catch (final Throwable t) {
            logFailure("Error inserting session: url=" + url, t);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * A null where clause applies FLAG_CLEAR to every server row, leaving no session until
     * setSession runs.
     */
    protected synchronized void clearSession() {
        SQLiteDatabase db = null;
        try {
            db = connectionManager.getDatabase();
            final ContentValues values = newContentValues();
            putInteger(values, SESSION_FLAG_COLUMN, FLAG_CLEAR);
            logInfo("Clearing session");
            db.update(SERVERS_TABLE, values, null, null);
        } catch (final Throwable t) {
            logFailure("Error clearing session", t);
        } finally {
            connectionManager.isDatabaseUsable(db);
        }
    }

    /**
     * Name reported to the base helper for this database.
     */
    @Override
    protected String getDatabaseDisplayName() {
        return "WFDimensions-server";
    }

    /**
     * Reports DATABASE_VERSION, currently 6, which matches createV6Schema as the last schema step.
     */
    @Override
    protected int getSchemaVersion() {
        return DATABASE_VERSION;
    }

    /**
     * Creates the servers and global properties tables. The full session URL and secure app header
     * columns are not here; createV2Schema and createV6Schema add them with ALTER TABLE, so both
     * depend on this step having run.
     */
    public void createV1Schema(final SQLiteDatabase db) {
        logInfo("Creating version 1 server db schema...");
        logInfo("Creating servers table.");
        // Only three columns get DEFAULT 0; last login time, session flag and offline path start
        // as NULL on insert.
        db.execSQL("CREATE TABLE " + SERVERS_TABLE + " ("
                + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SERVER_URL_COLUMN + " TEXT,"
                + SERVER_DISPLAY_NAME_COLUMN + " TEXT,"
                + LAST_LOGIN_TIME_COLUMN + " INTEGER,"
                + SESSION_FLAG_COLUMN + " INTEGER,"
                + OFFLINE_WEB_BUNDLE_PATH_COLUMN + " TEXT,"
                + SERVER_TIME_AT_LOGIN_COLUMN + " INTEGER DEFAULT 0,"
                + DEVICE_UPTIME_AT_LOGIN_COLUMN + " INTEGER DEFAULT 0,"
                + REBOOT_SINCE_LAST_LOGIN_COLUMN + " INTEGER DEFAULT 0"
                + ");");

        logInfo("Creating global properties table.");
        db.execSQL("CREATE TABLE " + GLOBAL_PROPERTIES_TABLE + " ("
                + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GLOBAL_PROPERTY_KEY_COLUMN + " TEXT,"
                + GLOBAL_PROPERTY_VALUE_COLUMN + " TEXT"
                + ");");
    }

    /**
     * Adds the device properties and push token tables, adds the full session URL column, then
     * rebuilds global properties without AUTOINCREMENT. The first three statements run outside the
     * transaction, so they stay applied even if the rebuild fails.
     */
    public void createV2Schema(final SQLiteDatabase db) {
        logInfo("Creating version 2 server db schema...");
        logInfo("Creating device properties table.");
        db.execSQL("CREATE TABLE " + DEVICE_PROPERTIES_TABLE + " ("
                + ID_COLUMN + " INTEGER PRIMARY KEY, "
                + DEVICE_PROPERTY_KEY_COLUMN + " TEXT,"
                + DEVICE_PROPERTY_VALUE_COLUMN + " TEXT"
                + ");");

        logInfo("Creating device push token resource ID table.");
        db.execSQL("CREATE TABLE " + DEVICE_PUSH_TOKEN_RESOURCE_ID_TABLE + " ("
                + ID_COLUMN + " INTEGER PRIMARY KEY, "
                + SERVER_ID_COLUMN + " INTEGER, "
                + RESOURCE_ID_COLUMN + " TEXT,"
                + "FOREIGN KEY(" + SERVER_ID_COLUMN + ") "
                + "REFERENCES " + SERVERS_TABLE + "(" + ID_COLUMN + ") "
                + ");");

        logInfo("Adding full WFD server url column to servers table, default existing rows to empty strings.");
        // DEFAULT '' gives existing rows, and later rows inserted without the column, an empty
        // string rather than NULL, which is what getFullSessionUrlForSession then returns for
        // them.
        db.execSQL("ALTER TABLE " + SERVERS_TABLE + " ADD COLUMN " + FULL_SESSION_URL_COLUMN + " TEXT DEFAULT '';");

        // Updating the global properties table to remove autoincrement.
        logInfo("Removing autoincrement from global properties table");
        // Temporary name the old table is moved to while its replacement is created under the
        // original name.
        final String tmpGlobalPropertiesTable = "tmp_" + GLOBAL_PROPERTIES_TABLE;

        // Groups rename, create, copy and drop so that a failure at any step rolls them all back
        // and the old table keeps its name and data.
        db.beginTransaction();
        try {
            logDebug("Rename global_properties to tmp_global_properties");
            db.execSQL("ALTER TABLE " + GLOBAL_PROPERTIES_TABLE + " RENAME TO " + tmpGlobalPropertiesTable + ";");

            logDebug("Recreate global_properties without autoincrement");
            db.execSQL("CREATE TABLE " + GLOBAL_PROPERTIES_TABLE + " ("
                    + ID_COLUMN + " INTEGER PRIMARY KEY, "
                    + GLOBAL_PROPERTY_KEY_COLUMN + " TEXT,"
                    + GLOBAL_PROPERTY_VALUE_COLUMN + " TEXT"
                    + ");");

            logDebug("Copy existing values over from old table to new one");
            // Only key and value are copied, so each row gets a new ID in the rebuilt table;
            // stored global property IDs from before the migration do not carry over.
            db.execSQL("INSERT INTO " + GLOBAL_PROPERTIES_TABLE + "("
                    + GLOBAL_PROPERTY_KEY_COLUMN + ", " + GLOBAL_PROPERTY_VALUE_COLUMN + ") "
                    + "SELECT " + GLOBAL_PROPERTY_KEY_COLUMN + ", " + GLOBAL_PROPERTY_VALUE_COLUMN
                    + " FROM " + tmpGlobalPropertiesTable + ";");

            logDebug("Delete the old table");
            // Dropped only after the copy, so values are not lost if the copy fails.
            db.execSQL("DROP TABLE " + tmpGlobalPropertiesTable + ";");

            // Without this call, endTransaction rolls back; a failure in any statement above skips
            // it.
            db.setTransactionSuccessful();
        } catch (final Exception e) {
            // The exception is logged and not rethrown, so the caller continues with the
            // rolled-back table unchanged.
            logFailure("Exception during database transaction on global properties table", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the realm and OAuth table; createV5Schema later adds the timestamp column to it, so
     * this step must run first.
     */
    public void createV3Schema(final SQLiteDatabase db) {
        logInfo("Creating version 3 server db schema...");
        logInfo("Creating realm and oauth table.");
        db.execSQL("CREATE TABLE " + REALM_AND_OAUTH_TABLE + " ("
                + ID_COLUMN + " INTEGER PRIMARY KEY, "
                + SERVER_ID_COLUMN + " INTEGER, "
                + REALM_COLUMN + " TEXT,"
                + CLIENT_ID_COLUMN + " TEXT,"
                + CLIENT_SECRET_COLUMN + " TEXT,"
                + APP_KEY_COLUMN + " TEXT,"
                + "FOREIGN KEY(" + SERVER_ID_COLUMN + ") "
                + "REFERENCES " + SERVERS_TABLE + "(" + ID_COLUMN + ") "
                + ");");
    }

    /**
     * Creates the notification event table and its action table, whose rows point back to the
     * event table by mobile group.
     */
    public void createV4Schema(final SQLiteDatabase db) {
        logInfo("Creating version 4 server db schema...");
        logInfo("Creating notification event config table.");
        db.execSQL("CREATE TABLE " + NOTIFICATION_EVENT_CONFIG_TABLE + " ("
                + ID_COLUMN + " INTEGER PRIMARY KEY, "
                + MOBILEGROUP_COLUMN + " TEXT, "
                + ROLE_COLUMN + " TEXT,"
                + EVENT_COLUMN + " TEXT,"
                + CATEGORY_NAME_COLUMN + " TEXT,"
                + CATEGORY_DISPLAY_NAME_COLUMN + " TEXT"
                + ");");

        logInfo("Creating notification event action config table.");
        db.execSQL("CREATE TABLE " + NOTIFICATION_EVENT_ACTION_CONFIG_TABLE + " ("
                + ID_COLUMN + " INTEGER PRIMARY KEY, "
                + MOBILEGROUP_COLUMN + " TEXT, "
                + NAME_COLUMN + " TEXT,"
                + DISPLAY_NAME_COLUMN + " TEXT,"
                + URL_COLUMN + " TEXT,"
                + "FOREIGN KEY(" + MOBILEGROUP_COLUMN + ") "
                + "REFERENCES " + NOTIFICATION_EVENT_CONFIG_TABLE + "(" + MOBILEGROUP_COLUMN + ") "
                + ");");
    }

    /**
     * Existing rows get 0, which getLastUsedRealm's "> 0" filter excludes until they are written
     * again.
     */
    public void createV5Schema(final SQLiteDatabase db) {
        logInfo("Creating version 5 server db schema...");
        logInfo("Adding last updated timestamp column to realm and oauth table. Defaults to 0.");
        db.execSQL("ALTER TABLE " + REALM_AND_OAUTH_TABLE + " ADD COLUMN " + LAST_UPDATED_TIMESTAMP_COLUMN + " INTEGER DEFAULT 0;");
    }

    /**
     * Existing servers default to 0, so they read as not allowed until setSecureAppHeaderAllowed
     * writes INT_TRUE.
     */
    public void createV6Schema(final SQLiteDatabase db) {
        logInfo("Creating version 6 server db schema...");
        logInfo("Adding secure app header allowed column to server table. Defaults to 0 (false).");
        db.execSQL("ALTER TABLE " + SERVERS_TABLE + " ADD COLUMN " + SECURE_APP_HEADER_ALLOWED_COLUMN + " INTEGER DEFAULT 0;");
    }

    // Orders servers by most recent login first.
    static class ServerOrderComparator implements Comparator<SyncRecord> {
        /**
         * Returns 1 when server2 logged in later, so later logins sort first. For example, times
         * 200 and 500 give compare(200, 500) = 1, placing 500 ahead. Comparing directly rather
         * than subtracting avoids the overflow a long difference cast to int could cause.
         */
        @Override
        public int compare(final SyncRecord server1, final SyncRecord server2) {
            if (server2.getLastLoginTime() > server1.getLastLoginTime()) {
                return 1;
            }
            if (server2.getLastLoginTime() < server1.getLastLoginTime()) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Name of the database passed to the base helper.
     */
    public static final String DATABASE_NAME = "com.pelviza.dimensions.enterprise.servers.v1";

    /**
     * Latest schema version; each step up to it has a createVNSchema method above.
     */
    public static final int DATABASE_VERSION = 6;

    // Servers table.
    public static final String SERVERS_TABLE = "SERVERS";
    /**
     * Shared primary key column name for every table here; IDs stored elsewhere, such as
     * SERVER_ID, refer to it.
     */
    public static final String ID_COLUMN = "_id";
    /**
     * Holds the value every by-URL lookup matches on; the same string is reused for URL_COLUMN in
     * the action table.
     */
    public static final String SERVER_URL_COLUMN = "URL";
    public static final String SERVER_DISPLAY_NAME_COLUMN = "DISPLAYNAME";

    /**
     * Epoch value written by updateLastLoginTime and used for sorting in getAllServers.
     */
    public static final String LAST_LOGIN_TIME_COLUMN = "LAST_LOGIN_TIME";
    /**
     * Holds FLAG_SET on the session server's row and FLAG_CLEAR elsewhere, maintained by
     * updateSession.
     */
    public static final String SESSION_FLAG_COLUMN = "SESSION_FLAG";
    public static final String OFFLINE_WEB_BUNDLE_PATH_COLUMN = "OFFLINE_WEB_BUNDLE_STORAGE_PATH";
    public static final String SERVER_TIME_AT_LOGIN_COLUMN = "SERVER_TIME_AT_LOGIN";
    public static final String DEVICE_UPTIME_AT_LOGIN_COLUMN = "DEVICE_UPTIME_AT_LOGIN";
    public static final String REBOOT_SINCE_LAST_LOGIN_COLUMN = "REBOOT_SINCE_LAST_LOGIN";
    /**
     * Added by createV2Schema with a default of ''.
     */
    public static final String FULL_SESSION_URL_COLUMN = "FULL_SESSION_URL";
    /**
     * Added by createV6Schema with a default of 0.
     */
    public static final String SECURE_APP_HEADER_ALLOWED_COLUMN = "SECURE_APP_HEADER_ALLOWED";

    // Table for global properties
    public static final String GLOBAL_PROPERTIES_TABLE = "GLOBAL_PROPERTIES";
    /**
     * Same column names as the device property table; queries stay apart only by table name.
     */
    public static final String GLOBAL_PROPERTY_KEY_COLUMN = "KEY";
    public static final String GLOBAL_PROPERTY_VALUE_COLUMN = "VALUE";

    // Table for device properties
    public static final String DEVICE_PROPERTIES_TABLE = "DEVICE_PROPERTIES";
    /**
     * Same strings as the global property columns, used against DEVICE_PROPERTIES_TABLE.
     */
    public static final String DEVICE_PROPERTY_KEY_COLUMN = "KEY";
    public static final String DEVICE_PROPERTY_VALUE_COLUMN = "VALUE";

    // Table for device push token resource IDs
    public static final String DEVICE_PUSH_TOKEN_RESOURCE_ID_TABLE = "DEVICE_PUSH_TOKEN_RESOURCE_ID";
    /**
     * Used in both the push token and realm tables, each time holding a servers table ID.
     */
    public static final String SERVER_ID_COLUMN = "SERVER_ID";
    public static final String RESOURCE_ID_COLUMN = "RESOURCE_ID";

    // Table for realm and oauth credentials
    public static final String REALM_AND_OAUTH_TABLE = "REALM_AND_OAUTH";
    public static final String REALM_COLUMN = "REALM";
    public static final String CLIENT_ID_COLUMN = "CLIENT_ID";
    public static final String CLIENT_SECRET_COLUMN = "CLIENT_SECRET";
    public static final String APP_KEY_COLUMN = "APP_KEY";
    /**
     * Added by createV5Schema; a value of 0 means never recorded.
     */
    public static final String LAST_UPDATED_TIMESTAMP_COLUMN = "LAST_UPDATED_TIMESTAMP";

    // Notification Event config table
    public static final String NOTIFICATION_EVENT_CONFIG_TABLE = "NOTIFICATION_EVENT_CONFIG";
    /**
     * Key shared by the event and action tables; it is how actions are found, replaced and
     * deleted.
     */
    public static final String MOBILEGROUP_COLUMN = "MOBILEGROUP";
    public static final String ROLE_COLUMN = "ROLE";
    public static final String EVENT_COLUMN = "EVENT";
    public static final String CATEGORY_NAME_COLUMN = "CATEGORY_NAME";
    public static final String CATEGORY_DISPLAY_NAME_COLUMN = "CATEGORY_DISPLAY_NAME";

    // Notification Event action config table
    public static final String NOTIFICATION_EVENT_ACTION_CONFIG_TABLE = "NOTIFICATION_EVENT_ACTION_CONFIG";
    public static final String NAME_COLUMN = "NAME";
    public static final String DISPLAY_NAME_COLUMN = "DISPLAY_NAME";
    public static final String URL_COLUMN = "URL";

    // Constants
    public static final int INT_TRUE = 1;
    /**
     * INT_TRUE and INT_FALSE encode booleans in INTEGER columns; FLAG_SET and FLAG_CLEAR encode
     * the session flag.
     */
    public static final int INT_FALSE = 0;
    public static final int FLAG_SET = 1;
    public static final int FLAG_CLEAR = 0;
    /**
     * Returned by the ID lookups when no row matches and set on empty SyncRecords from
     * getServerById.
     */
    public static final int INVALID_ID = -1;
    public static final int INVALID_INDEX = -1;
    public static final String SERVER_NOT_FOUND_MESSAGE = "Server not found";
    public static final String SESSION_NOT_FOUND_MESSAGE = "Session not found";
    /**
     * Shared instance, read and written only while holding the class lock in getInstance and
     * setInstanceForTest.
     */
    private static ServerDatabase INSTANCE;
}
