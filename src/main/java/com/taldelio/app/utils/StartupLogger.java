/*
 * Keeps a plain-text startup log in the app's files directory, echoing each entry to logcat.
 * `init` must run first to set `logFile`; until then `log` and the helpers built on it write only
 * a logcat warning. `logError`, `logSuccess` and `logFailure` format their text and pass it to
 * `log`. `getRecentLogs` reads the file back for display. `clear` and `rotateLog` bound how much
 * is kept on disk.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StartupLogger {
    private static final String TAG = "StartupLogger";
    private static final String LOG_FILENAME = "startup_log.txt";
    /**
     * Rotation threshold, checked only once, in `init`, so the file can grow past it while the
     * process runs.
     */
    private static final int MAX_LOG_SIZE_BYTES = 500 * 1024; // 500KB
    private static final int MAX_LINES_TO_READ = 500;
    
    private static File logFile;
    private static boolean initialized = false;
    
    public static synchronized void init(Context context) {
        if (initialized) return;
        
        try {
            // Assigned before the rotation check and the first `log` call, because both depend on
            // `logFile` being non-null.
            logFile = new File(context.getFilesDir(), LOG_FILENAME);
            
            // Rotate if file is too large
            if (logFile.exists() && logFile.length() > MAX_LOG_SIZE_BYTES) {
                // Moves the current file aside, so the `log` calls below start a fresh file.
                rotateLog();
            }
            
            initialized = true;
            log("=== App Starting ===");
            log("Startup Logger initialized");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize StartupLogger: " + e.getMessage());
        }
    }
    
    public static void log(String message) {
        if (logFile == null) {
            Log.w(TAG, "StartupLogger not initialized, logging to logcat only: " + message);
            return;
        }
        
        try {
            String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                .format(new Date());
            String logLine = "[" + timestamp + "] " + message + "\n";
            
            // The writer is opened in append mode and closed after each line, so every entry is on
            // disk before `log` returns. If the file is missing, opening it creates it.
            FileWriter writer = new FileWriter(logFile, true);
            writer.write(logLine);
            writer.close();
            
            Log.d(TAG, message);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write to startup log: " + e.getMessage());
        }
    }
    
    public static void logError(String message, Throwable e) {
        StringBuilder errorLine = new StringBuilder();
        errorLine.append("ERROR: ").append(message);
        
        if (e != null) {
            errorLine.append("\n  Exception: ").append(e.getClass().getSimpleName())
                    .append(": ").append(e.getMessage());
            
            StackTraceElement[] stack = e.getStackTrace();
            // Keeps at most five frames. For example, a 12-frame trace prints 5 `at` lines and
            // then `... 7 more`.
            int maxStackLines = Math.min(5, stack.length);
            for (int i = 0; i < maxStackLines; i++) {
                errorLine.append("\n    at ").append(stack[i].toString());
            }
            if (stack.length > maxStackLines) {
                errorLine.append("\n    ... ").append(stack.length - maxStackLines).append(" more");
            }
        }
        
        log(errorLine.toString());
    }
    
    public static void logSuccess(String message) {
        log("✓ " + message);
    }
    
    public static void logFailure(String message) {
        log("✗ " + message);
    }
    
    public static String getRecentLogs(int numLines) {
        if (logFile == null || !logFile.exists()) {
            return "Startup log not available";
        }
        
        try {
            StringBuilder result = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            
            // Use a circular buffer to keep only recent lines
            String[] buffer = new String[numLines];
            int index = 0;
            int totalLines = 0;
            String line;
            
            while ((line = reader.readLine()) != null) {
                buffer[index % numLines] = line;
                index++;
                totalLines++;
            }
            reader.close();
            
            // Output lines in correct order
            int start = totalLines > numLines ? index : 0;
            int count = Math.min(totalLines, numLines);
            
            for (int i = 0; i < count; i++) {
                String bufferedLine = buffer[(start + i) % numLines];
                // Null slots are skipped, so a short file gives only the lines it has.
                if (bufferedLine != null) {
                    result.append(bufferedLine).append("\n");
                }
            }
            
            return result.toString();
        } catch (IOException e) {
            Log.e(TAG, "Failed to read startup log: " + e.getMessage());
            return "Error reading startup log: " + e.getMessage();
        }
    }
    
    public static void clear() {
        if (logFile != null && logFile.exists()) {
            logFile.delete();
            // This call recreates the file, because `log` opens it in append mode, so after
            // clearing the log holds just this one line.
            log("Startup log cleared");
        }
    }
    
    private static void rotateLog() {
        try {
            // The backup name is `startup_log.old.txt`. Any older backup is deleted first, so only
            // one earlier file is kept.
            File backupFile = new File(logFile.getParent(), LOG_FILENAME.replace(".txt", ".old.txt"));
            if (backupFile.exists()) {
                backupFile.delete();
            }
            logFile.renameTo(backupFile);
            Log.d(TAG, "Rotated startup log");
        } catch (Exception e) {
            Log.e(TAG, "Failed to rotate log: " + e.getMessage());
        }
    }
    
    public static File getLogFile() {
        return logFile;
    }
}
