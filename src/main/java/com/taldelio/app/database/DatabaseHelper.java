/*
 * Defines a SQLite schema of seven tables as column-name constants and CREATE statements, and
 * hands out one process-wide helper through getInstance. SQLiteOpenHelper calls onCreate on a
 * fresh database to build every table, and onUpgrade when the stored version is older, which drops
 * every table and rebuilds the schema, so all rows are lost. The server, favorite and
 * connection-log methods each fetch the database from the helper and then write ContentValues or
 * read cursors. Connection logging is a two-call pair: logConnection opens a row with no end time,
 * and updateConnectionLog later fills in that server's open rows.
 */
package com.taldelio.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldelio.app.models.Server;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * File name of the database in the app's private database directory; every caller of
     * getInstance shares this one file.
     */
    public static final String DATABASE_NAME = "catvpn.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, and onUpgrade
     * deletes all stored data.
     */
    public static final int DATABASE_VERSION = 1;

    // Servers table
    public static final String TABLE_SERVERS = "servers";
    /**
     * Primary key name shared by every table: a caller-supplied TEXT key in servers, and an
     * autoincrement INTEGER key in the other six tables.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SERVER_NAME = "name";
    public static final String COLUMN_SERVER_HOST = "host";
    public static final String COLUMN_SERVER_PORT = "port";
    public static final String COLUMN_SERVER_PROTOCOL = "protocol";
    public static final String COLUMN_SERVER_COUNTRY = "country";
    public static final String COLUMN_SERVER_CITY = "city";
    public static final String COLUMN_SERVER_LOAD = "load";
    public static final String COLUMN_SERVER_PING = "ping";
    public static final String COLUMN_SERVER_FAVORITE = "favorite";
    public static final String COLUMN_SERVER_IP = "ip";
    public static final String COLUMN_SERVER_CONFIG = "config";
    /**
     * Creation and update times are stored as epoch milliseconds, as returned by
     * System.currentTimeMillis and Date.getTime in the writing code.
     */
    public static final String COLUMN_CREATED_AT = "created_at";
    public static final String COLUMN_UPDATED_AT = "updated_at";

    // Favorites table
    public static final String TABLE_FAVORITES = "favorites";
    /**
     * Holds the text _id of a servers row, so favorites refer to servers by that key rather than
     * by a copied name.
     */
    public static final String COLUMN_SERVER_ID = "server_id";

    // Profiles table
    public static final String TABLE_PROFILES = "profiles";
    /**
     * The same SQL name "name" is also used by COLUMN_SERVER_NAME; the two live in different
     * tables and do not clash.
     */
    public static final String COLUMN_PROFILE_NAME = "name";
    public static final String COLUMN_PROFILE_SERVER_ID = "server_id";
    public static final String COLUMN_PROFILE_PROTOCOL = "protocol";
    public static final String COLUMN_PROFILE_DNS = "dns";
    public static final String COLUMN_PROFILE_MTU = "mtu";
    public static final String COLUMN_PROFILE_SPLIT_TUNNELING = "split_tunneling";

    // Logs table
    public static final String TABLE_LOGS = "logs";
    public static final String COLUMN_LOG_TYPE = "type";
    public static final String COLUMN_LOG_MESSAGE = "message";
    public static final String COLUMN_LOG_DETAILS = "details";

    // Stats table
    public static final String TABLE_STATS = "stats";
    public static final String COLUMN_STATS_DATE = "date";
    public static final String COLUMN_STATS_BYTES_IN = "bytes_in";
    public static final String COLUMN_STATS_BYTES_OUT = "bytes_out";
    public static final String COLUMN_STATS_DURATION = "duration";
    public static final String COLUMN_STATS_SERVER_ID = "server_id";

    // DNS Providers table
    public static final String TABLE_DNS_PROVIDERS = "dns_providers";
    public static final String COLUMN_DNS_ID = "dns_id";
    public static final String COLUMN_DNS_ENABLED = "enabled";

    // Connection Logs table
    public static final String TABLE_CONNECTION_LOGS = "connection_logs";
    /**
     * Resolves to the same "server_id" string as COLUMN_SERVER_ID, COLUMN_PROFILE_SERVER_ID and
     * COLUMN_STATS_SERVER_ID, so renaming one constant's value changes only its own table.
     */
    public static final String COLUMN_LOG_SERVER_ID = "server_id";
    public static final String COLUMN_LOG_START_TIME = "start_time";
    public static final String COLUMN_LOG_END_TIME = "end_time";
    public static final String COLUMN_LOG_BYTES_SENT = "bytes_sent";
    public static final String COLUMN_LOG_BYTES_RECEIVED = "bytes_received";
    public static final String COLUMN_LOG_STATUS = "status";

    /**
     * The servers key is TEXT with no autoincrement, so each insert must supply a distinct id; a
     * second insert with the same id fails the primary key.
     */
    private static final String CREATE_TABLE_SERVERS =
            "CREATE TABLE " + TABLE_SERVERS + "(" +
            COLUMN_ID + " TEXT PRIMARY KEY," +
            COLUMN_SERVER_NAME + " TEXT," +
            COLUMN_SERVER_HOST + " TEXT," +
            COLUMN_SERVER_PORT + " INTEGER," +
            COLUMN_SERVER_PROTOCOL + " TEXT," +
            COLUMN_SERVER_COUNTRY + " TEXT," +
            COLUMN_SERVER_CITY + " TEXT," +
            COLUMN_SERVER_LOAD + " INTEGER," +
            COLUMN_SERVER_PING + " INTEGER," +
            COLUMN_SERVER_IP + " TEXT," +
            COLUMN_SERVER_CONFIG + " TEXT," +
            COLUMN_CREATED_AT + " INTEGER," +
            COLUMN_UPDATED_AT + " INTEGER" +
            ")";

    /**
     * Each favorite is its own row pointing at a server id, so favoriting a server means inserting
     * a row, not setting a flag on the servers table.
     */
    private static final String CREATE_TABLE_FAVORITES =
            "CREATE TABLE " + TABLE_FAVORITES + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_SERVER_ID + " TEXT," +
            COLUMN_CREATED_AT + " INTEGER," +
            "FOREIGN KEY(" + COLUMN_SERVER_ID + ") REFERENCES " +
            TABLE_SERVERS + "(" + COLUMN_ID + ")" +
            ")";

    private static final String CREATE_TABLE_PROFILES =
            "CREATE TABLE " + TABLE_PROFILES + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_PROFILE_NAME + " TEXT," +
            COLUMN_PROFILE_SERVER_ID + " TEXT," +
            COLUMN_PROFILE_PROTOCOL + " TEXT," +
            COLUMN_PROFILE_DNS + " TEXT," +
            COLUMN_PROFILE_MTU + " INTEGER," +
            COLUMN_PROFILE_SPLIT_TUNNELING + " INTEGER," +
            COLUMN_CREATED_AT + " INTEGER," +
            "FOREIGN KEY(" + COLUMN_PROFILE_SERVER_ID + ") REFERENCES " +
            TABLE_SERVERS + "(" + COLUMN_ID + ")" +
            ")";

    private static final String CREATE_TABLE_LOGS =
            "CREATE TABLE " + TABLE_LOGS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_LOG_TYPE + " TEXT," +
            COLUMN_LOG_MESSAGE + " TEXT," +
            COLUMN_LOG_DETAILS + " TEXT," +
            COLUMN_CREATED_AT + " INTEGER" +
            ")";

    /**
     * One row per recorded session slice, with date as epoch millis, byte counters and duration,
     * tied to a server through server_id.
     */
    private static final String CREATE_TABLE_STATS =
            "CREATE TABLE " + TABLE_STATS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_STATS_DATE + " INTEGER," +
            COLUMN_STATS_BYTES_IN + " INTEGER," +
            COLUMN_STATS_BYTES_OUT + " INTEGER," +
            COLUMN_STATS_DURATION + " INTEGER," +
            COLUMN_STATS_SERVER_ID + " TEXT," +
            COLUMN_CREATED_AT + " INTEGER," +
            "FOREIGN KEY(" + COLUMN_STATS_SERVER_ID + ") REFERENCES " +
            TABLE_SERVERS + "(" + COLUMN_ID + ")" +
            ")";

    /**
     * Stores the provider identifier in dns_id and its switch as 0 or 1 in enabled, next to an
     * autoincrement row key.
     */
    private static final String CREATE_TABLE_DNS_PROVIDERS =
            "CREATE TABLE " + TABLE_DNS_PROVIDERS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_DNS_ID + " TEXT," +
            COLUMN_DNS_ENABLED + " INTEGER," +
            COLUMN_CREATED_AT + " INTEGER" +
            ")";

    /**
     * end_time, bytes_sent and bytes_received start out NULL when logConnection inserts a row; the
     * NULL end_time is what marks a connection as still open.
     */
    private static final String CREATE_TABLE_CONNECTION_LOGS =
            "CREATE TABLE " + TABLE_CONNECTION_LOGS + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_LOG_SERVER_ID + " TEXT," +
            COLUMN_LOG_START_TIME + " INTEGER," +
            COLUMN_LOG_END_TIME + " INTEGER," +
            COLUMN_LOG_BYTES_SENT + " INTEGER," +
            COLUMN_LOG_BYTES_RECEIVED + " INTEGER," +
            COLUMN_LOG_STATUS + " TEXT," +
            COLUMN_CREATED_AT + " INTEGER," +
            "FOREIGN KEY(" + COLUMN_LOG_SERVER_ID + ") REFERENCES " +
            TABLE_SERVERS + "(" + COLUMN_ID + ")" +
            ")";

    /**
     * Lazily created singleton, so every caller shares one helper and one underlying connection.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // Passing null as the CursorFactory makes queries return the default SQLiteCursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so an Activity passed here
            // is not held for the life of the process.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in this order, servers first, on the first open of a missing database
        // file.
        db.execSQL(CREATE_TABLE_SERVERS);
        db.execSQL(CREATE_TABLE_FAVORITES);
        db.execSQL(CREATE_TABLE_PROFILES);
        db.execSQL(CREATE_TABLE_LOGS);
        db.execSQL(CREATE_TABLE_STATS);
        db.execSQL(CREATE_TABLE_DNS_PROVIDERS);
        db.execSQL(CREATE_TABLE_CONNECTION_LOGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables that point at servers are dropped before servers itself; IF EXISTS lets the
        // upgrade run even when a table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONNECTION_LOGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DNS_PROVIDERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERS);
        // Rebuilding through onCreate keeps one schema definition, so the upgraded database
        // matches a fresh install exactly, just empty.
        onCreate(db);
    }

    // Server methods
    public long addServer(Server server) {
        // The first call may create or upgrade the database file, which runs onCreate or onUpgrade
        // before the insert.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        // The caller's id becomes the text primary key, so it must be non-null and unused for the
        // insert to succeed.
        values.put(COLUMN_ID, server.getId());
        values.put(COLUMN_SERVER_NAME, server.getName());
        values.put(COLUMN_SERVER_HOST, server.getHost());
        values.put(COLUMN_SERVER_PORT, server.getPort());
        values.put(COLUMN_SERVER_PROTOCOL, server.getProtocol());
        values.put(COLUMN_SERVER_COUNTRY, server.getCountry());
        values.put(COLUMN_SERVER_CITY, server.getCity());
        values.put(COLUMN_SERVER_LOAD, server.getLoad());
        values.put(COLUMN_SERVER_PING, server.getPing());
        values.put(COLUMN_SERVER_IP, server.getIp());
        values.put(COLUMN_SERVER_CONFIG, server.getConfig());
        values.put(COLUMN_CREATED_AT, System.currentTimeMillis());
        values.put(COLUMN_UPDATED_AT, System.currentTimeMillis());

        // Returns SQLite's internal rowid of the new row, not the text id, or -1 when the insert
        // fails, for example on a duplicate id.
        return db.insert(TABLE_SERVERS, null, values);
    }

    /**
     * Reads every server in unspecified order and maps only id, name, city, country, host and
     * port; city goes into setLocation and country into setCountryCode.
     */
    public List<Server> getAllServers() {
        List<Server> servers = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_SERVERS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst returns false on an empty table, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                Server server = new Server
                    .Builder()
                    .setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)))
                    .setName(cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_NAME)))
                    .setLocation(cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_CITY)))
                    .setCountryCode(cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_COUNTRY)))
                    .setHost(cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_HOST)))
                    .setPort(cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_PORT)))
                    .build();
                servers.add(server);
            } while (cursor.moveToNext());
        }

        // The cursor is closed before returning so its window memory is released.
        cursor.close();
        return servers;
    }

    // Favorite methods
    public void addToFavorites(String serverId) {
        // Inserts a row on every call without checking for an existing one, so calling it twice
        // for one server leaves two rows.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SERVER_ID, serverId);
        values.put(COLUMN_CREATED_AT, System.currentTimeMillis());
        db.insert(TABLE_FAVORITES, null, values);
    }

    public void removeFromFavorites(String serverId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every favorites row for the id, so duplicates left by repeated addToFavorites
        // calls all go at once.
        db.delete(TABLE_FAVORITES, COLUMN_SERVER_ID + " = ?", new String[]{serverId});
    }

    public boolean isFavorite(String serverId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FAVORITES,
                null,
                COLUMN_SERVER_ID + " = ?",
                new String[]{serverId},
                null,
                null,
                null);
        // True when at least one row matches, so one row or several duplicate rows both count as
        // favorite.
        boolean isFavorite = cursor.getCount() > 0;
        cursor.close();
        return isFavorite;
    }

    // Connection log methods
    public void logConnection(String serverId, long startTime, String status) {
        // Opens a connection row: only the server, start time, status and creation time are set,
        // leaving end time and byte counts NULL for updateConnectionLog.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_LOG_SERVER_ID, serverId);
        values.put(COLUMN_LOG_START_TIME, startTime);
        values.put(COLUMN_LOG_STATUS, status);
        values.put(COLUMN_CREATED_AT, System.currentTimeMillis());
        db.insert(TABLE_CONNECTION_LOGS, null, values);
    }

    /**
     * Closes every row for this server whose end_time is still NULL; if logConnection ran twice
     * with no update in between, both open rows get the same end time and byte counts.
     */
    public void updateConnectionLog(String serverId, long endTime, long bytesSent, long bytesReceived) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_LOG_END_TIME, endTime);
        values.put(COLUMN_LOG_BYTES_SENT, bytesSent);
        values.put(COLUMN_LOG_BYTES_RECEIVED, bytesReceived);
        db.update(TABLE_CONNECTION_LOGS, values,
                COLUMN_LOG_SERVER_ID + " = ? AND " + COLUMN_LOG_END_TIME + " IS NULL",
                new String[]{serverId});
    }
}
