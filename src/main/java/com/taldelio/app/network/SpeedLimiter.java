package com.taldelio.app.network;

import android.util.Log;

/**
 * Speed Limiter using Token Bucket Algorithm
 */
public class SpeedLimiter {
    /**
     * Used only as the log tag, so every message from this class is filtered under this name.
     */
    private static final String TAG = "SpeedLimiter";
    private static final long LOG_INTERVAL_MS = 1000; // Minimum interval between throttling logs
    
    /**
     * Kept in bytes per second; Long.MAX_VALUE also makes refillTokens keep the bucket full.
     */
    private volatile long maxSpeedBytesPerSecond; // Long.MAX_VALUE = unlimited
    private volatile boolean enabled;
    
    /**
     * Guards availableTokens, lastRefillTimeNanos and lastLogTimeMs, and is also the monitor
     * acquire() waits on.
     */
    private final Object lock = new Object();
    private long availableTokens;
    private long lastRefillTimeNanos;
    private volatile long bucketSize;
    private long lastLogTimeMs = 0;
    
    /**
     * Create a SpeedLimiter with the given limit
     * @param speedKbps Speed limit in Kbps (0 = unlimited)
     */
    public SpeedLimiter(int speedKbps) {
        // Runs outside the lock, which is fine here because no other thread can see the object
        // until the constructor returns.
        updateConfig(speedKbps);
        // Starts with a full bucket, so the first bucketSize bytes pass without delay.
        this.availableTokens = bucketSize;
        this.lastRefillTimeNanos = System.nanoTime();
    }
    
    /**
     * Any value of zero or less turns limiting off. Example: 1000 Kbps gives 125000 bytes/s and a
     * bucket of 250000. 100 Kbps gives 12500 bytes/s, but the bucket is raised to the 65536
     * minimum.
     */
    private void updateConfig(int speedKbps) {
        if (speedKbps <= 0) {
            maxSpeedBytesPerSecond = Long.MAX_VALUE;
            enabled = false;
        } else {
            // Convert Kbps to bytes per second
            maxSpeedBytesPerSecond = (long)speedKbps * 1000 / 8;
            enabled = true;
        }
        // Set bucket size to 2x rate for burst capacity (minimum 64KB)
        bucketSize = Math.max(maxSpeedBytesPerSecond * 2, 65536);
        
        Log.i(TAG, "SpeedLimiter config: " + speedKbps + " Kbps, " + 
                   maxSpeedBytesPerSecond + " bytes/sec, bucket=" + bucketSize + 
                   ", enabled=" + enabled);
    }
    
    /**
     * Update the speed limit dynamically
     * @param speedKbps Speed limit in Kbps (0 = unlimited)
     */
    public void setSpeedLimit(int speedKbps) {
        // Holding the lock keeps the rate, the bucket size and the token count consistent with
        // each other for threads inside acquire().
        synchronized (lock) {
            updateConfig(speedKbps);
            // Cap available tokens to new bucket size
            if (availableTokens > bucketSize) {
                availableTokens = bucketSize;
            }
            availableTokens = Math.min(availableTokens, bucketSize);
        }
    }
    
    /**
     * Acquire tokens for sending data. Blocks if rate limit would be exceeded.
     * @param bytes Number of bytes to send
     */
    public void acquire(int bytes) {
        // When limiting is off, or the size is zero or negative, no tokens are taken and the call
        // never blocks.
        if (!enabled || bytes <= 0) {
            return;
        }
        
        synchronized (lock) {
            refillTokens();
            
            if (availableTokens >= bytes) {
                availableTokens -= bytes;
                return;
            }
            
            // Wait until we have enough tokens
            long totalWaitMs = 0;
            // A request larger than bucketSize can never be met by refill alone, so it always runs
            // until the 5 s timeout below.
            while (availableTokens < bytes) {
                // Calculate wait time needed
                long tokensNeeded = bytes - availableTokens;
                // Example: 5000 missing tokens at 125000 bytes/s gives 40 ms. The clamp below
                // keeps each wait between 1 and 100 ms, so the refill is checked often.
                long waitMs = (tokensNeeded * 1000) / maxSpeedBytesPerSecond;
                waitMs = Math.max(1, Math.min(waitMs, 100)); // Wait between 1-100ms
                
                try {
                    // wait() releases the lock, so other callers and setSpeedLimit can run while
                    // this thread sleeps.
                    lock.wait(waitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // On interrupt, the method returns without taking any tokens and leaves the
                    // interrupt flag set for the caller.
                    return;
                }
                // This adds up the requested wait times, not measured time, so the 5 s limit is
                // approximate.
                totalWaitMs += waitMs;
                
                // Refill after waiting
                refillTokens();
                
                // Safety check - don't wait forever
                if (totalWaitMs > 5000) { // 5 second timeout
                    Log.w(TAG, "acquire() timeout after 5s, allowing " + bytes + " bytes");
                    break;
                }
            }
            
            // After a timeout there may be fewer tokens than bytes, so the count is floored at 0
            // instead of going negative.
            availableTokens = Math.max(0, availableTokens - bytes);
            
            // Log throttling info periodically
            long currentTimeMs = System.currentTimeMillis();
            // Short waits of 10 ms or less are never logged, and other logs are spaced at least
            // LOG_INTERVAL_MS apart.
            if (totalWaitMs > 10 && currentTimeMs - lastLogTimeMs > LOG_INTERVAL_MS) {
                lastLogTimeMs = currentTimeMs;
                Log.d(TAG, "Throttled " + bytes + " bytes, waited " + totalWaitMs + "ms");
            }
        }
    }
    
    /**
     * Try to acquire tokens without blocking
     * @param bytes Number of bytes to send
     * @return true if tokens were acquired, false if not enough tokens
     */
    public boolean tryAcquire(int bytes) {
        // When limiting is off, this always reports success.
        if (!enabled || bytes <= 0) {
            return true;
        }
        
        synchronized (lock) {
            refillTokens();
            
            if (availableTokens >= bytes) {
                availableTokens -= bytes;
                return true;
            }
            return false;
        }
    }
    
    /**
     * Get the delay needed before we can send the given number of bytes
     * @param bytes Number of bytes
     * @return Delay in milliseconds (0 if can send immediately)
     */
    public long getDelayMs(int bytes) {
        if (!enabled || bytes <= 0) {
            return 0;
        }
        
        synchronized (lock) {
            refillTokens();
            
            if (availableTokens >= bytes) {
                return 0;
            }
            
            long tokensNeeded = bytes - availableTokens;
            return (tokensNeeded * 1000) / maxSpeedBytesPerSecond;
        }
    }
    
    /**
     * Must be called with lock held.
     */
    private void refillTokens() {
        long now = System.nanoTime();
        long elapsedNanos = now - lastRefillTimeNanos;
        
        if (maxSpeedBytesPerSecond == Long.MAX_VALUE) {
            // Unlimited - always have full bucket
            availableTokens = bucketSize;
            lastRefillTimeNanos = now;
            return;
        }
        
        // Calculate tokens to add based on elapsed time
        // tokens_to_add = elapsed_seconds * rate
        if (elapsedNanos < 1_000_000) {
            // Returning here without moving lastRefillTimeNanos lets the elapsed time keep
            // building up toward the next call.
            return; // Less than 1ms elapsed, skip refill
        }
        
        // Example: 2 ms at 125000 bytes/s adds 250 tokens.
        long tokensToAdd = (long) ((double) elapsedNanos * maxSpeedBytesPerSecond / 1_000_000_000L);
        
        // The timestamp only moves forward when at least one token is added, so fractions of a
        // token are carried to the next call, not dropped.
        if (tokensToAdd > 0) {
            availableTokens = Math.min(bucketSize, availableTokens + Math.min(tokensToAdd, bucketSize));
            lastRefillTimeNanos = now;
        }
    }
    
    /**
     * Get the current speed limit in Kbps
     * @return Speed limit in Kbps (0 = unlimited)
     */
    public int getSpeedLimitKbps() {
        // Reports 0 while limiting is off, matching the constructor's meaning of 0 as unlimited.
        if (!enabled) {
            return 0;
        }
        // Convert bytes/sec back to Kbps
        return (int)(maxSpeedBytesPerSecond * 8 / 1000);
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
