/*
 * Gives the app model-level create, read, update and delete operations for servers, profiles,
 * logs, statistics and DNS providers on top of DatabaseHelper's shared helper. The constructor
 * opens one writable SQLiteDatabase and keeps it for most later calls, while the DNS methods ask
 * the helper for it again. Writes turn model getters into ContentValues, with booleans stored as 1
 * or 0. Reads walk a cursor through private cursorTo mappers that turn each row back into a model,
 * and close the cursor in a finally block. List queries return an empty list when nothing matches,
 * and single-row lookups return null.
 */
package com.taldelio.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldelio.app.models.DNSProvider;
import com.taldelio.app.models.LogEntry;
import com.taldelio.app.models.Server;
import com.taldelio.app.models.ServerStats;
import com.taldelio.app.models.VpnProfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Repository {
    private final DatabaseHelper dbHelper;
    /**
     * Opened once in the constructor, so building a Repository can itself trigger onCreate or
     * onUpgrade; SQLiteOpenHelper caches this object, so repositories share one connection.
     */
    private final SQLiteDatabase database;

    public Repository(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    // Server operations
    public long addServer(Server server) {
        // The returned value is the new rowid, or -1 when SQLite rejects the insert.
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_SERVER_NAME, server.getName());
        values.put(DatabaseHelper.COLUMN_SERVER_HOST, server.getHost());
        values.put(DatabaseHelper.COLUMN_SERVER_PORT, server.getPort());
        values.put(DatabaseHelper.COLUMN_SERVER_PROTOCOL, server.getProtocol());
        values.put(DatabaseHelper.COLUMN_SERVER_COUNTRY, server.getCountry());
        values.put(DatabaseHelper.COLUMN_SERVER_CITY, server.getCity());
        values.put(DatabaseHelper.COLUMN_SERVER_LOAD, server.getLoad());
        values.put(DatabaseHelper.COLUMN_SERVER_PING, server.getPing());
        // The favorite flag is written as 1 or 0; cursorToServer reads it back with == 1, so any
        // other stored value reads as false.
        values.put(DatabaseHelper.COLUMN_SERVER_FAVORITE, server.isFavorite() ? 1 : 0);

        return database.insert(DatabaseHelper.TABLE_SERVERS, null, values);
    }

    /**
     * Rewrites every listed column of the row whose _id equals the server's id as text; when no
     * row matches, nothing changes and no error is raised.
     */
    public void updateServer(Server server) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_SERVER_NAME, server.getName());
        values.put(DatabaseHelper.COLUMN_SERVER_HOST, server.getHost());
        values.put(DatabaseHelper.COLUMN_SERVER_PORT, server.getPort());
        values.put(DatabaseHelper.COLUMN_SERVER_PROTOCOL, server.getProtocol());
        values.put(DatabaseHelper.COLUMN_SERVER_COUNTRY, server.getCountry());
        values.put(DatabaseHelper.COLUMN_SERVER_CITY, server.getCity());
        values.put(DatabaseHelper.COLUMN_SERVER_LOAD, server.getLoad());
        values.put(DatabaseHelper.COLUMN_SERVER_PING, server.getPing());
        values.put(DatabaseHelper.COLUMN_SERVER_FAVORITE, server.isFavorite() ? 1 : 0);
        // The update time is epoch milliseconds taken at the moment of the call.
        values.put(DatabaseHelper.COLUMN_UPDATED_AT, new Date().getTime());

        database.update(DatabaseHelper.TABLE_SERVERS, values,
                DatabaseHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(server.getId())});
    }

    /**
     * The numeric id is bound as its decimal string, for example 42 becomes "42", and compared
     * with the stored key.
     */
    public void deleteServer(long serverId) {
        database.delete(DatabaseHelper.TABLE_SERVERS,
                DatabaseHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(serverId)});
    }

    /**
     * Returns null when no server has the given id; otherwise maps the first matching row.
     */
    public Server getServer(long serverId) {
        Cursor cursor = database.query(DatabaseHelper.TABLE_SERVERS,
                null,
                DatabaseHelper.COLUMN_ID + " = ?",
                new String[]{String.valueOf(serverId)},
                null, null, null);

        Server server = null;
        try {
            // The null check keeps the finally block and the mapping safe if query returns no
            // cursor.
            if (cursor != null && cursor.moveToFirst()) {
                server = cursorToServer(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return server;
    }

    public List<Server> getAllServers() {
        List<Server> servers = new ArrayList<>();
        // Sorted by country, then by city within a country, so servers in the same country come
        // back together.
        Cursor cursor = database.query(DatabaseHelper.TABLE_SERVERS,
                null, null, null, null, null,
                DatabaseHelper.COLUMN_SERVER_COUNTRY + ", " + 
                DatabaseHelper.COLUMN_SERVER_CITY);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    servers.add(cursorToServer(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return servers;
    }

    // Profile operations
    public long addProfile(VpnProfile profile) {
        // Booleans and numbers come from the profile model unchanged except split tunneling, which
        // is stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_PROFILE_NAME, profile.getName());
        values.put(DatabaseHelper.COLUMN_PROFILE_SERVER_ID, profile.getServerId());
        values.put(DatabaseHelper.COLUMN_PROFILE_PROTOCOL, profile.getProtocol());
        values.put(DatabaseHelper.COLUMN_PROFILE_DNS, profile.getDns());
        values.put(DatabaseHelper.COLUMN_PROFILE_MTU, profile.getMtu());
        values.put(DatabaseHelper.COLUMN_PROFILE_SPLIT_TUNNELING, profile.isSplitTunneling() ? 1 : 0);

        // Returns the autoincrement id assigned to the new profile, or -1 on failure.
        return database.insert(DatabaseHelper.TABLE_PROFILES, null, values);
    }

    public void updateProfile(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_PROFILE_NAME, profile.getName());
        values.put(DatabaseHelper.COLUMN_PROFILE_SERVER_ID, profile.getServerId());
        values.put(DatabaseHelper.COLUMN_PROFILE_PROTOCOL, profile.getProtocol());
        values.put(DatabaseHelper.COLUMN_PROFILE_DNS, profile.getDns());
        values.put(DatabaseHelper.COLUMN_PROFILE_MTU, profile.getMtu());
        values.put(DatabaseHelper.COLUMN_PROFILE_SPLIT_TUNNELING, profile.isSplitTunneling() ? 1 : 0);
        values.put(DatabaseHelper.COLUMN_UPDATED_AT, new Date().getTime());

        // Matches by the profile's id, so the profile must come from a saved row for the update to
        // hit anything.
        database.update(DatabaseHelper.TABLE_PROFILES, values,
                DatabaseHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(profile.getId())});
    }

    public void deleteProfile(long profileId) {
        database.delete(DatabaseHelper.TABLE_PROFILES,
                DatabaseHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(profileId)});
    }

    /**
     * Returns null when the id has no row, so callers must check before using the profile.
     */
    public VpnProfile getProfile(long profileId) {
        Cursor cursor = database.query(DatabaseHelper.TABLE_PROFILES,
                null,
                DatabaseHelper.COLUMN_ID + " = ?",
                new String[]{String.valueOf(profileId)},
                null, null, null);

        VpnProfile profile = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                profile = cursorToProfile(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return profile;
    }

    public List<VpnProfile> getAllProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        // Profiles are returned in ascending name order.
        Cursor cursor = database.query(DatabaseHelper.TABLE_PROFILES,
                null, null, null, null, null,
                DatabaseHelper.COLUMN_PROFILE_NAME);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    profiles.add(cursorToProfile(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return profiles;
    }

    // Log operations
    public long addLog(LogEntry entry) {
        ContentValues values = new ContentValues();
        // The enum constant's name is stored as text so cursorToLog can rebuild it with valueOf;
        // renaming a constant makes older rows unreadable.
        values.put(DatabaseHelper.COLUMN_LOG_TYPE, entry.getType().name());
        values.put(DatabaseHelper.COLUMN_LOG_MESSAGE, entry.getMessage());
        values.put(DatabaseHelper.COLUMN_LOG_DETAILS, entry.getDetails());

        return database.insert(DatabaseHelper.TABLE_LOGS, null, values);
    }

    /**
     * Returns at most limit rows, newest first by created_at; with limit 50 and 200 stored logs,
     * only the 50 most recent are read.
     */
    public List<LogEntry> getLogs(int limit) {
        List<LogEntry> logs = new ArrayList<>();
        Cursor cursor = database.query(DatabaseHelper.TABLE_LOGS,
                null, null, null, null, null,
                DatabaseHelper.COLUMN_CREATED_AT + " DESC",
                String.valueOf(limit));

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    logs.add(cursorToLog(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return logs;
    }

    public void clearLogs() {
        // A null where clause deletes every row in the logs table.
        database.delete(DatabaseHelper.TABLE_LOGS, null, null);
    }

    // Statistics operations
    public long addStats(ServerStats stats) {
        ContentValues values = new ContentValues();
        // The date is stored as epoch milliseconds, so getDate must not be null.
        values.put(DatabaseHelper.COLUMN_STATS_DATE, stats.getDate().getTime());
        values.put(DatabaseHelper.COLUMN_STATS_BYTES_IN, stats.getBytesIn());
        values.put(DatabaseHelper.COLUMN_STATS_BYTES_OUT, stats.getBytesOut());
        values.put(DatabaseHelper.COLUMN_STATS_DURATION, stats.getDuration());
        values.put(DatabaseHelper.COLUMN_STATS_SERVER_ID, stats.getServerId());

        return database.insert(DatabaseHelper.TABLE_STATS, null, values);
    }

    /**
     * BETWEEN includes both ends: with from at 1000 ms and until at 2000 ms, rows dated exactly
     * 1000 or 2000 are returned, in ascending date order.
     */
    public List<ServerStats> getStats(long serverId, Date from, Date until) {
        List<ServerStats> stats = new ArrayList<>();
        String selection = DatabaseHelper.COLUMN_STATS_SERVER_ID + " = ? AND " +
                          DatabaseHelper.COLUMN_STATS_DATE + " BETWEEN ? AND ?";
        String[] selectionArgs = new String[]{
                String.valueOf(serverId),
                String.valueOf(from.getTime()),
                String.valueOf(until.getTime())
        };

        Cursor cursor = database.query(DatabaseHelper.TABLE_STATS,
                null, selection, selectionArgs, null, null,
                DatabaseHelper.COLUMN_STATS_DATE);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    stats.add(cursorToStats(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return stats;
    }

    // Helper methods
    private Server cursorToServer(Cursor cursor) {
        // Every column is looked up by name, so the column order returned by SELECT * does not
        // matter.
        return new Server.Builder()
                .setId(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID)))
                .setName(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SERVER_NAME)))
                .setHost(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SERVER_HOST)))
                .setPort(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SERVER_PORT)))
                .setProtocol(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SERVER_PROTOCOL)))
                .setCountry(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SERVER_COUNTRY)))
                .setCity(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_SERVER_CITY)))
                .setLoad(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SERVER_LOAD)))
                .setPing(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SERVER_PING)))
                .setFavorite(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_SERVER_FAVORITE)) == 1)
                .build();
    }

    private VpnProfile cursorToProfile(Cursor cursor) {
        VpnProfile profile = new VpnProfile();
        // The profile's own key is read as a long, matching the autoincrement INTEGER key of the
        // profiles table.
        profile.setId(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID)));
        profile.setName(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_PROFILE_NAME)));
        profile.setServerId(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_PROFILE_SERVER_ID)));
        profile.setProtocol(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_PROFILE_PROTOCOL)));
        profile.setDns(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_PROFILE_DNS)));
        profile.setMtu(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_PROFILE_MTU)));
        // Split tunneling is true only when the stored value is exactly 1.
        profile.setSplitTunneling(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_PROFILE_SPLIT_TUNNELING)) == 1);
        return profile;
    }

    private LogEntry cursorToLog(Cursor cursor) {
        // valueOf throws IllegalArgumentException if the stored type text matches no LogEntry.Type
        // constant, which aborts the whole getLogs call.
        return new LogEntry(
                LogEntry.Type.valueOf(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_LOG_TYPE))),
                cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_LOG_MESSAGE)),
                cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_LOG_DETAILS))
        );
    }

    private ServerStats cursorToStats(Cursor cursor) {
        ServerStats stats = new ServerStats();
        // The integer row key is turned into its decimal string, since ServerStats keeps its id as
        // a String.
        stats.setId(String.valueOf(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID))));
        stats.setDate(new Date(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_STATS_DATE))));
        stats.setBytesIn(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_STATS_BYTES_IN)));
        stats.setBytesOut(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_STATS_BYTES_OUT)));
        // The cast keeps only the low 32 bits, so durations above Integer.MAX_VALUE do not come
        // back intact.
        stats.setDuration((int) cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_STATS_DURATION)));
        stats.setServerId(String.valueOf(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_STATS_SERVER_ID))));
        return stats;
    }

    public void saveDNSProvider(DNSProvider provider) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_DNS_ID, provider.getId());
        values.put(DatabaseHelper.COLUMN_DNS_ENABLED, provider.isEnabled() ? 1 : 0);
        // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint is deleted and this one
        // inserted instead of the insert failing.
        db.insertWithOnConflict(DatabaseHelper.TABLE_DNS_PROVIDERS, null, values,
            SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateDNSProvider(DNSProvider provider) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_DNS_ID, provider.getId());
        values.put(DatabaseHelper.COLUMN_DNS_ENABLED, provider.isEnabled() ? 1 : 0);
        // Updates every row whose dns_id equals the provider's id; the enabled flag is rewritten
        // as 1 or 0.
        db.update(DatabaseHelper.TABLE_DNS_PROVIDERS, values,
            DatabaseHelper.COLUMN_DNS_ID + " = ?", new String[]{provider.getId()});
    }

    private DNSProvider cursorToDNSProvider(Cursor cursor) {
        // Rebuilds the provider from its stored id alone through DNSProvider.fromId; the enabled
        // column is not read here.
        return DNSProvider.fromId(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_DNS_ID)));
    }
}
