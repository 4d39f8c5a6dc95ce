/*
 * Tracks other named SharedPreferences files by keeping a version number and a SHA-256 digest of
 * each one's contents in a separate preferences file, so later reads can detect content that
 * changed without a matching updateCacheChecksum call. Writers call updateCacheChecksum after each
 * change to record the current digest and version. verifyCacheIntegrity recomputes the digest and
 * compares both values, returning false on any mismatch or error. performPeriodicCheck runs that
 * check over a fixed list of cache names and wipes both the cache and its tracking entries when it
 * fails.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cache Integrity Manager
 * 
 * Detects corrupted SharedPreferences caches by:
 * - Adding version checks
 * - Comparing content checksums
 * - Clearing caches that fail verification
 */
public class CacheIntegrityManager {
    private static final String TAG = "CacheIntegrityManager";
    /**
     * Shared instance created lazily by getInstance; the public constructor can still create
     * further instances over the same backing files.
     */
    private static CacheIntegrityManager instance;
    private final Context context;
    private final SharedPreferences integrityPrefs;
    
    private static final String CACHE_INTEGRITY_PREFS = "TaldeLioCacheIntegrity";
    /**
     * Changing this makes every stored version differ, so verifyCacheIntegrity fails for all
     * caches until their checksums are recorded again.
     */
    private static final int CURRENT_CACHE_VERSION = 1;
    
    // Keys for integrity tracking
    private static final String KEY_CACHE_VERSION = "cache_version_";
    /**
     * Both prefixes are followed by the cache name, giving one version entry and one checksum
     * entry per cache.
     */
    private static final String KEY_CACHE_CHECKSUM = "cache_checksum_";
    
    public CacheIntegrityManager(Context context) {
        this.context = context.getApplicationContext();
        this.integrityPrefs = context.getSharedPreferences(
            CACHE_INTEGRITY_PREFS, Context.MODE_PRIVATE);
    }
    
    /**
     * Get instance
     */
    public static synchronized CacheIntegrityManager getInstance(Context context) {
        // Synchronized so concurrent first calls create only one instance; later calls ignore
        // their context argument.
        if (instance == null) {
            instance = new CacheIntegrityManager(context);
        }
        return instance;
    }
    
    /**
     * Verify cache integrity before reading
     * 
     * Returns true if cache is valid, false if corrupted
     */
    public boolean verifyCacheIntegrity(String cacheName) {
        try {
            SharedPreferences cache = context.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
            
            // Check version
            int storedVersion = integrityPrefs.getInt(KEY_CACHE_VERSION + cacheName, -1);
            // A cache never passed to updateCacheChecksum has no stored version, reads as -1 and
            // fails here before any digest is computed.
            if (storedVersion != CURRENT_CACHE_VERSION) {
                Log.w(TAG, "Cache version mismatch for " + cacheName + 
                    ": stored=" + storedVersion + ", current=" + CURRENT_CACHE_VERSION);
                return false;
            }
            
            // Verify checksum
            String currentChecksum = calculateChecksum(cache);
            // Defaults to an empty string when no checksum was stored.
            String storedChecksum = integrityPrefs.getString(KEY_CACHE_CHECKSUM + cacheName, "");
            
            if (!currentChecksum.equals(storedChecksum)) {
                Log.e(TAG, "Cache corruption detected for " + cacheName);
                Log.e(TAG, "Expected checksum: " + storedChecksum);
                Log.e(TAG, "Actual checksum: " + currentChecksum);
                return false;
            }
            
            Log.d(TAG, "Cache integrity verified for " + cacheName);
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Error verifying cache integrity for " + cacheName, e);
            return false;
        }
    }
    
    /**
     * Update cache checksum after modification
     */
    public void updateCacheChecksum(String cacheName) {
        try {
            SharedPreferences cache = context.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
            String checksum = calculateChecksum(cache);
            
            // Version and checksum are written in one edit, so they are stored together; apply
            // persists them asynchronously.
            integrityPrefs.edit()
                .putString(KEY_CACHE_CHECKSUM + cacheName, checksum)
                .putInt(KEY_CACHE_VERSION + cacheName, CURRENT_CACHE_VERSION)
                .apply();
            
            Log.d(TAG, "Cache checksum updated for " + cacheName + ": " + checksum);
            
        } catch (Exception e) {
            Log.e(TAG, "Error updating cache checksum for " + cacheName, e);
        }
    }
    
    /**
     * Clear corrupted cache and reset
     */
    public void clearCorruptedCache(String cacheName) {
        try {
            SharedPreferences cache = context.getSharedPreferences(cacheName, Context.MODE_PRIVATE);
            // Removes every key in the cache itself, not just its tracking entries.
            cache.edit().clear().apply();
            
            // With the tracking entries gone, the next verify fails on the version check until
            // updateCacheChecksum runs again.
            integrityPrefs.edit()
                .remove(KEY_CACHE_CHECKSUM + cacheName)
                .remove(KEY_CACHE_VERSION + cacheName)
                .apply();
            
            Log.w(TAG, "Corrupted cache cleared for " + cacheName);
            
        } catch (Exception e) {
            Log.e(TAG, "Error clearing corrupted cache for " + cacheName, e);
        }
    }
    
    /**
     * Calculate SHA-256 checksum of SharedPreferences content
     */
    private String calculateChecksum(SharedPreferences prefs) {
        try {
            Map<String, ?> all = prefs.getAll();
            
            // Create sorted string representation
            TreeMap<String, Object> sorted = new TreeMap<>(all);
            // The keys were copied into a TreeMap first, so the digest depends on contents only
            // and not on the order getAll returns them.
            StringBuilder builder = new StringBuilder();
            
            for (String key : sorted.keySet()) {
                Object value = sorted.get(key);
                // Each entry is written as key=value; and values are rendered with toString, so
                // two values of different types that print the same give the same digest.
                if (value != null) {
                    builder.append(key).append("=").append(value.toString()).append(";");
                }
            }
            
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(builder.toString().getBytes());
            
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff keeps the byte unsigned, and single-digit results get a
                // leading zero, e.g. 0x0a becomes "0a", so each of the 32 bytes adds exactly two
                // hex characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            
            return hexString.toString();
            
        } catch (Exception e) {
            Log.e(TAG, "Error calculating checksum", e);
            // Any failure yields an empty string, which verifyCacheIntegrity then compares like
            // any other checksum.
            return "";
        }
    }
    
    /**
     * Periodic cache health check
     */
    public void performPeriodicCheck() {
        Log.d(TAG, "Performing periodic cache integrity check");
        
        // Fixed set of cache files examined on each run.
        String[] cacheNames = {
            "TaldeLioPrefs",
            "TaldeLioServers",
            "TaldeLioConnection"
        };
        
        for (String cacheName : cacheNames) {
            // A failed check clears the cache, so a listed cache never registered with
            // updateCacheChecksum is emptied on the first run.
            if (!verifyCacheIntegrity(cacheName)) {
                Log.w(TAG, "Cache corruption detected during periodic check: " + cacheName);
                clearCorruptedCache(cacheName);
                
                notifyCacheCorruption(cacheName);
            }
        }
    }
    
    /**
     * Report cache corruption
     */
    private void notifyCacheCorruption(String cacheName) {
        // Only writes an error log line; nothing else is notified.
        Log.e(TAG, "Cache corruption notification: " + cacheName);
    }
}
