package com.taldelio.app.vpn;

import android.content.Context;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ObfuscationManager {
    private static final String TAG = "ObfuscationManager";
    private static final int DEFAULT_PORT = 443;
    /**
     * Together with MAX_PACKET_SIZE this sets the inclusive range setPacketSize accepts; the size
     * loaded from preferences is not checked against it.
     */
    private static final int MIN_PACKET_SIZE = 64;
    private static final int MAX_PACKET_SIZE = 1500;

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    /**
     * Plain Random drives the padding bytes and the shuffle order; only the XOR key uses
     * SecureRandom.
     */
    private final Random random;
    private final List<ObfuscationCallback> callbacks;

    private boolean isEnabled;
    private ObfuscationType type;
    private int port;
    private int packetSize;
    /**
     * 16 bytes, reused cyclically over the data by index modulo 16.
     */
    private byte[] xorKey;

    public enum ObfuscationType {
        XOR,           // XOR obfuscation
        PADDING,       // Packet padding
        SCRAMBLE       // Packet scrambling
    }

    public interface ObfuscationCallback {
        void onStateChanged(boolean enabled);
        void onTypeChanged(ObfuscationType type);
        void onPortChanged(int port);
        void onPacketSizeChanged(int size);
    }

    public ObfuscationManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.random = new Random();
        this.callbacks = new ArrayList<>();

        loadConfiguration();
    }

    private void loadConfiguration() {
        isEnabled = preferenceManager.isObfuscationEnabled();
        // valueOf throws IllegalArgumentException unless the stored string is an exact constant
        // name; setType stores type.name(), so values it writes load back.
        type = ObfuscationType.valueOf(preferenceManager.getObfuscationType());
        port = preferenceManager.getObfuscationPort();
        packetSize = preferenceManager.getPacketSize();
        generateXorKey();
    }

    private void generateXorKey() {
        // Only loadConfiguration calls this, so the key stays fixed for the life of the instance.
        xorKey = new byte[16];
        new SecureRandom().nextBytes(xorKey);
    }

    public void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            preferenceManager.setObfuscationEnabled(enabled);
            connectionLog.addLog(LogEntry.Type.INFO, "Obfuscation " + (enabled ? "enabled" : "disabled"));
            analytics.logEvent("obfuscation_toggled", String.valueOf(enabled));
            notifyStateChanged();
        }
    }

    /**
     * A null type passes the inequality check and is stored, then throws NullPointerException at
     * type.name() before anything is persisted or notified.
     */
    public void setType(ObfuscationType type) {
        if (this.type != type) {
            this.type = type;
            preferenceManager.setObfuscationType(type.name());
            connectionLog.addLog(LogEntry.Type.INFO, "Obfuscation type changed", "Type: " + type);
            analytics.logEvent("obfuscation_type_changed", type.name());
            notifyTypeChanged(type);
        }
    }

    /**
     * Any int is accepted here; there is no range check like the one in setPacketSize.
     */
    public void setPort(int port) {
        if (this.port != port) {
            this.port = port;
            preferenceManager.setObfuscationPort(port);
            connectionLog.addLog(LogEntry.Type.INFO, "Obfuscation port changed", "Port: " + port);
            notifyPortChanged(port);
        }
    }

    /**
     * Out-of-range sizes log a warning and keep the old size; for example 63 and 1501 are
     * rejected, while 64 and 1500 are accepted.
     */
    public void setPacketSize(int size) {
        if (size < MIN_PACKET_SIZE || size > MAX_PACKET_SIZE) {
            connectionLog.addLog(LogEntry.Type.WARNING, "Invalid packet size", 
                String.format("Size must be between %d and %d", MIN_PACKET_SIZE, MAX_PACKET_SIZE));
            return;
        }

        if (packetSize != size) {
            this.packetSize = size;
            preferenceManager.setPacketSize(size);
            connectionLog.addLog(LogEntry.Type.INFO, "Packet size changed", "Size: " + size);
            notifyPacketSizeChanged(size);
        }
    }

    public void addCallback(ObfuscationCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ObfuscationCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Disabled returns the same array rather than a copy. XOR and shuffle return new arrays, and
     * padding returns the input unchanged when its length is already a multiple of packetSize.
     */
    public byte[] obfuscateData(byte[] data) {
        if (!isEnabled) return data;

        switch (type) {
            case XOR:
                return xorObfuscate(data);
            case PADDING:
                return padData(data);
            case SCRAMBLE:
                return scrambleData(data);
            default:
                return data;
        }
    }

    /**
     * Dispatches on the current flag and type, so these must match the settings used when the data
     * was transformed.
     */
    public byte[] deobfuscateData(byte[] data) {
        if (!isEnabled) return data;

        switch (type) {
            case XOR:
                return xorDeobfuscate(data);
            case PADDING:
                return unpadData(data);
            case SCRAMBLE:
                return unscrambleData(data);
            default:
                return data;
        }
    }

    private byte[] xorObfuscate(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Example: byte 17 is XORed with key byte 1 (17 % 16). Applying the same key twice
            // restores the input.
            result[i] = (byte) (data[i] ^ xorKey[i % xorKey.length]);
        }
        return result;
    }

    private byte[] xorDeobfuscate(byte[] data) {
        return xorObfuscate(data); // XOR is symmetric
    }

    private byte[] padData(byte[] data) {
        // Example: with packetSize 100, 250 bytes gives 250 % 100 = 50, so 50 bytes are added for
        // a 300-byte result. 200 bytes or empty input gives padding equal to packetSize and is
        // returned unchanged. A packetSize of 0 throws ArithmeticException here.
        int padding = packetSize - (data.length % packetSize);
        if (padding == packetSize) return data;

        byte[] result = new byte[data.length + padding];
        System.arraycopy(data, 0, result, 0, data.length);
        
        // Add random padding
        byte[] pad = new byte[padding];
        random.nextBytes(pad);
        System.arraycopy(pad, 0, result, data.length, padding);
        
        return result;
    }

    private byte[] unpadData(byte[] data) {
        return data;
    }

    /**
     * Fisher-Yates shuffle of a copy: walking i down from the end, each byte swaps with a random j
     * in 0..i, and the input array is left untouched.
     */
    private byte[] scrambleData(byte[] data) {
        byte[] result = data.clone();
        for (int i = result.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte temp = result[i];
            result[i] = result[j];
            result[j] = temp;
        }
        return result;
    }

    private byte[] unscrambleData(byte[] data) {
        return data;
    }

    /**
     * Passes the current flag, which setEnabled has already updated.
     */
    private void notifyStateChanged() {
        for (ObfuscationCallback callback : callbacks) {
            callback.onStateChanged(isEnabled);
        }
    }

    private void notifyTypeChanged(ObfuscationType type) {
        for (ObfuscationCallback callback : callbacks) {
            callback.onTypeChanged(type);
        }
    }

    private void notifyPortChanged(int port) {
        for (ObfuscationCallback callback : callbacks) {
            callback.onPortChanged(port);
        }
    }

    private void notifyPacketSizeChanged(int size) {
        for (ObfuscationCallback callback : callbacks) {
            callback.onPacketSizeChanged(size);
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public ObfuscationType getType() {
        return type;
    }

    public int getPort() {
        return port;
    }

    public int getPacketSize() {
        return packetSize;
    }
}
