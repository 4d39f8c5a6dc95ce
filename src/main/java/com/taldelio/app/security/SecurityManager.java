/*
 * Holds the app's security settings (encryption on or off, keep-alive on or off and its interval,
 * and the cipher suite choice). It loads them from preferences at construction, and each change is
 * written back, logged and passed to registered SecurityCallback listeners. Construction also
 * loads AndroidKeyStore and creates an RSA key pair under KEY_ALIAS when that alias is absent.
 * encrypt and decrypt wrap AES-GCM with a keystore-held AES key, laying out the output as a random
 * 12-byte IV followed by ciphertext and tag, and both pass data through unchanged while encryption
 * is off. A SHA-256 helper and a random-byte helper complete the class, sharing one SecureRandom
 * with encrypt.
 */
package com.taldelio.app.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SecurityManager {
    private static final String TAG = "SecurityManager";
    
    // Constants for cryptography
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "com.taldelio.app.KEY";
    private static final String AES_KEY_ALIAS = KEY_ALIAS + ".AES";
    /**
     * GCM_TAG_LENGTH is in bits, so doFinal appends 16 bytes. GCM_IV_LENGTH is in bytes and is
     * also the offset decrypt uses to split its input.
     */
    private static final int GCM_TAG_LENGTH = 128;
    private static final int GCM_IV_LENGTH = 12;
    
    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    
    // Security settings
    private boolean isEncryptionEnabled;
    private boolean isKeepAliveEnabled;
    private int keepAliveInterval;
    private CipherSuite currentCipherSuite;
    
    // Listeners
    private final List<SecurityCallback> callbacks;
    
    // For generating random data
    private final SecureRandom secureRandom;
    
    public enum CipherSuite {
        AES_256_GCM,
        CHACHA20_POLY1305,
        AES_128_GCM
    }
    
    public interface SecurityCallback {
        void onEncryptionStateChanged(boolean enabled);
        void onKeepAliveStateChanged(boolean enabled);
        void onKeepAliveIntervalChanged(int seconds);
        void onCipherSuiteChanged(CipherSuite suite);
    }
    
    public SecurityManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.callbacks = new ArrayList<>();
        this.secureRandom = new SecureRandom();
        
        // Settings load first. initializeKeyStore catches its own exceptions, so a keystore
        // failure is only logged and construction goes on. A stored cipher suite name that is not
        // a constant makes loadConfiguration throw out of the constructor.
        loadConfiguration();
        initializeKeyStore();
    }
    
    private void loadConfiguration() {
        this.isEncryptionEnabled = preferenceManager.isEncryptionEnabled();
        this.isKeepAliveEnabled = preferenceManager.isKeepAliveEnabled();
        this.keepAliveInterval = preferenceManager.getKeepAliveInterval();
        // valueOf needs the exact constant name, as written by setCipherSuite through name(); any
        // other string throws IllegalArgumentException.
        this.currentCipherSuite = CipherSuite.valueOf(preferenceManager.getCipherSuite());
    }
    
    private void initializeKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // AndroidKeyStore must be loaded, with a null parameter, before any alias lookup.
            keyStore.load(null);
            
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                generateKeys();
            }
            
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "KeyStore initialized"
            );
        } catch (Exception e) {
            connectionLog.addLog(
                LogEntry.Type.ERROR,
                "Failed to initialize KeyStore",
                e.getMessage()
            );
        }
    }
    
    /**
     * Creates an RSA key pair inside the keystore under KEY_ALIAS, limited to encrypt and decrypt
     * with PKCS#1 padding and SHA-256 or SHA-512 digests. It is a separate key from the AES key
     * that encrypt and decrypt use.
     */
    private void generateKeys() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            KEYSTORE_PROVIDER
        );
        
        KeyGenParameterSpec.Builder keyGenParameterSpec = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setDigests(
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA512
            )
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
            
        keyPairGenerator.initialize(keyGenParameterSpec.build());
        keyPairGenerator.generateKeyPair();
        
        connectionLog.addLog(
            LogEntry.Type.INFO,
            "New key pair generated"
        );
    }
    
    public void setEncryptionEnabled(boolean enabled) {
        // Each setter acts only on a real change: setting the current value persists, logs and
        // notifies nothing. Data encrypted earlier is not converted, so after encryption is
        // switched off, decrypt returns such bytes still encrypted.
        if (this.isEncryptionEnabled != enabled) {
            this.isEncryptionEnabled = enabled;
            preferenceManager.setEncryptionEnabled(enabled);
            
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Encryption " + (enabled ? "enabled" : "disabled")
            );
            
            analytics.logEvent("encryption_toggled", String.valueOf(enabled));
            
            notifyEncryptionStateChanged(enabled);
        }
    }
    
    public void setKeepAliveEnabled(boolean enabled) {
        if (this.isKeepAliveEnabled != enabled) {
            this.isKeepAliveEnabled = enabled;
            preferenceManager.setKeepAliveEnabled(enabled);
            
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Keep-alive " + (enabled ? "enabled" : "disabled")
            );
            
            analytics.logEvent("keep_alive_toggled", String.valueOf(enabled));
            
            notifyKeepAliveStateChanged(enabled);
        }
    }
    
    public void setKeepAliveInterval(int seconds) {
        // Zero and negatives are rejected with a warning and no change. For example,
        // setKeepAliveInterval(0) while the interval is 30 logs the warning and keeps 30. There is
        // no upper bound, and unlike the other setters this one sends no analytics event.
        if (seconds < 1) {
            connectionLog.addLog(
                LogEntry.Type.WARNING,
                "Invalid keep-alive interval",
                "Must be greater than 0"
            );
            return;
        }
        
        if (this.keepAliveInterval != seconds) {
            this.keepAliveInterval = seconds;
            preferenceManager.setKeepAliveInterval(seconds);
            
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Keep-alive interval changed",
                seconds + " seconds"
            );
            
            notifyKeepAliveIntervalChanged(seconds);
        }
    }
    
    public void setCipherSuite(CipherSuite suite) {
        if (this.currentCipherSuite != suite) {
            this.currentCipherSuite = suite;
            preferenceManager.setCipherSuite(suite.name());
            
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Cipher suite changed",
                suite.name()
            );
            
            analytics.logEvent("cipher_suite_changed", suite.name());
            
            notifyCipherSuiteChanged(suite);
        }
    }
    
    public void addCallback(SecurityCallback callback) {
        // Duplicates are judged by equals, so adding the same listener twice registers it once.
        // Listeners are notified in the order they were added.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
    
    public void removeCallback(SecurityCallback callback) {
        callbacks.remove(callback);
    }
    
    // Encryption methods
    public byte[] encrypt(byte[] data) throws Exception {
        // When disabled, the caller gets back the same array object, not a copy.
        if (!isEncryptionEnabled) {
            return data;
        }
        
        SecretKey key = getOrCreateAesKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        
        byte[] iv = new byte[GCM_IV_LENGTH];
        // Each call draws a fresh random IV, because GCM must not reuse an IV with the same key.
        secureRandom.nextBytes(iv);
        
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        
        // Worked example: 100 input bytes give 116 bytes here (ciphertext plus the 16-byte tag),
        // so the result below is 12 + 116 = 128 bytes.
        byte[] encrypted = cipher.doFinal(data);
        
        // Combine IV and encrypted data
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        
        return result;
    }
    
    public byte[] decrypt(byte[] data) throws Exception {
        if (!isEncryptionEnabled) {
            return data;
        }
        
        // Extract IV and encrypted data
        byte[] iv = Arrays.copyOfRange(data, 0, GCM_IV_LENGTH);
        // Input shorter than 12 bytes makes this copyOfRange throw ArrayIndexOutOfBoundsException.
        // Input under 28 bytes has no room for the tag, so doFinal fails. Any altered byte fails
        // tag verification in doFinal rather than yielding wrong plaintext.
        byte[] encrypted = Arrays.copyOfRange(data, GCM_IV_LENGTH, data.length);
        
        SecretKey key = getOrCreateAesKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        
        return cipher.doFinal(encrypted);
    }
    
    private SecretKey getOrCreateAesKey() throws Exception {
        // The 256-bit AES key is kept in AndroidKeyStore under its own alias, so encrypt and
        // decrypt use the same key.
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        if (keyStore.containsAlias(AES_KEY_ALIAS)) {
            // A null password is used here because AndroidKeyStore entries carry none.
            return (SecretKey) keyStore.getKey(AES_KEY_ALIAS, null);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER
        );
        keyGenerator.init(new KeyGenParameterSpec.Builder(
            AES_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(false)
            .build());
        // generateKey also stores the key under AES_KEY_ALIAS, so later calls take the lookup
        // branch and encrypt and decrypt share one key.
        return keyGenerator.generateKey();
    }
    
    // Hash methods
    public byte[] generateHash(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 output is always 32 bytes, whatever the input length.
        return digest.digest(data);
    }
    
    public byte[] generateRandomBytes(int length) {
        // A length of 0 gives an empty array; a negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        return bytes;
    }
    
    private void notifyEncryptionStateChanged(boolean enabled) {
        // This and the other notify loops iterate the live list, so a listener that adds or
        // removes listeners during the loop makes the iterator throw
        // ConcurrentModificationException.
        for (SecurityCallback callback : callbacks) {
            callback.onEncryptionStateChanged(enabled);
        }
    }
    
    private void notifyKeepAliveStateChanged(boolean enabled) {
        for (SecurityCallback callback : callbacks) {
            callback.onKeepAliveStateChanged(enabled);
        }
    }
    
    private void notifyKeepAliveIntervalChanged(int seconds) {
        for (SecurityCallback callback : callbacks) {
            callback.onKeepAliveIntervalChanged(seconds);
        }
    }
    
    private void notifyCipherSuiteChanged(CipherSuite suite) {
        for (SecurityCallback callback : callbacks) {
            callback.onCipherSuiteChanged(suite);
        }
    }
    
    public CipherSuite getCurrentCipherSuite() {
        return currentCipherSuite;
    }
    
    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }
    
    public boolean isEncryptionEnabled() {
        return isEncryptionEnabled;
    }
    
    public boolean isKeepAliveEnabled() {
        return isKeepAliveEnabled;
    }
}
