/*
 * Keeps an in-memory list of LogEntry records, newest first and capped at 1000 entries, mirrored
 * to a JSON file in the app's files directory. The constructor loads the file with Gson and falls
 * back to an empty list when the file is missing or unreadable. addLog inserts a timestamped
 * entry, trims the tail, writes the whole list back on a new thread and reports ERROR entries to
 * Analytics. getLogs hands out a copy, and exportLogs renders the list as plain text.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.taldelio.app.models.LogEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConnectionLog {
    private static final String TAG = "ConnectionLog";
    private static final String LOG_FILE = "connection_log.json";
    /**
     * Cap on stored entries; the oldest, at the end of the list, are dropped first.
     */
    private static final int MAX_LOG_ENTRIES = 1000;
    private static final SimpleDateFormat DATE_FORMAT = 
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    
    private final Context context;
    private final File logFile;
    private final Gson gson;
    private final Analytics analytics;
    
    /**
     * Not final because loadLogs replaces it with the list Gson builds.
     */
    private List<LogEntry> logEntries;
    
    public ConnectionLog(Context context) {
        this.context = context.getApplicationContext();
        this.logFile = new File(context.getFilesDir(), LOG_FILE);
        this.gson = new Gson();
        this.analytics = Analytics.getInstance(context);
        
        this.logEntries = new ArrayList<>();
        loadLogs();
    }
    
    public void addLog(LogEntry.Type type, String message) {
        addLog(type, message, null);
    }
    
    public synchronized void addLog(LogEntry.Type type, String message, String details) {
        LogEntry entry = new LogEntry(type, message, details);
        entry.setTimestamp(new Date(System.currentTimeMillis()));
        // Inserting at index 0 keeps the list newest first, so trimming the tail removes the
        // oldest entries.
        logEntries.add(0, entry); // Add to beginning of list
        
        // Trim old entries
        if (logEntries.size() > MAX_LOG_ENTRIES) {
            // With 1001 entries this clears index 1000 only, leaving exactly MAX_LOG_ENTRIES.
            logEntries.subList(MAX_LOG_ENTRIES, logEntries.size()).clear();
        }
        
        // Save asynchronously
        new Thread(this::saveLogs).start();
        
        // Log critical errors to analytics
        if (type == LogEntry.Type.ERROR) {
            // The analytics message carries the details after a colon when they are present.
            Bundle params = new Bundle();
            params.putString("error_message", message + (details != null ? ": " + details : ""));
            analytics.logEvent("vpn_error", params);
        }
    }
    
    public List<LogEntry> getLogs() {
        return new ArrayList<>(logEntries); // Return copy to prevent modification
    }
    
    public void clearLogs() {
        logEntries.clear();
        // Writes synchronously on the calling thread, unlike addLog.
        saveLogs();
        analytics.logEvent("logs_cleared", new Bundle());
    }
    
    public String exportLogs() {
        StringBuilder sb = new StringBuilder();
        sb.append("TaldeLio Connection Log\n");
        sb.append("Generated: ").append(DATE_FORMAT.format(new Date())).append("\n\n");
        
        // Entries appear newest first, each followed by its details on a separate line when they
        // are not null.
        for (LogEntry entry : logEntries) {
            sb.append(DATE_FORMAT.format(entry.getTimestamp())).append(" - ");
            sb.append(entry.getType()).append(": ");
            sb.append(entry.getMessage());
            if (entry.getDetails() != null) {
                sb.append("\nDetails: ").append(entry.getDetails());
            }
            sb.append("\n\n");
        }
        
        analytics.logEvent("logs_exported", new Bundle());
        return sb.toString();
    }
    
    private void loadLogs() {
        if (!logFile.exists()) {
            logEntries = new ArrayList<>();
            return;
        }
        
        try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
            Type listType = new TypeToken<ArrayList<LogEntry>>(){}.getType();
            // Gson returns null for an empty file, which is handled just below.
            logEntries = gson.fromJson(reader, listType);
            if (logEntries == null) {
                logEntries = new ArrayList<>();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error loading logs", e);
            logEntries = new ArrayList<>();
        } catch (JsonSyntaxException e) {
            // Malformed JSON empties the list and deletes the file, so the next save starts a
            // fresh one; an IOException leaves the file in place.
            Log.e(TAG, "Connection log corrupted, resetting: " + e.getMessage());
            logEntries = new ArrayList<>();
            // Delete corrupted file
            if (logFile.exists()) {
                logFile.delete();
            }
        }
    }
    
    /**
     * Synchronized on the same monitor as addLog, so a background save waits for any addLog in
     * progress and writes the list as it stands at that moment.
     */
    private synchronized void saveLogs() {
        // FileWriter truncates the file, so each save rewrites the whole list rather than
        // appending to it.
        try (FileWriter writer = new FileWriter(logFile)) {
            gson.toJson(logEntries, writer);
        } catch (IOException e) {
            Log.e(TAG, "Error saving logs", e);
        }
    }
}
