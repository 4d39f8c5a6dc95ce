package com.taldelio.app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stub version of BillingManager that performs no real billing operations.
 */
public class BillingManager {
    /**
     * Singleton shared by every caller; only the first context passed to getInstance is used, and
     * only as its application context.
     */
    private static final String TAG = "BillingManager";
    private static BillingManager instance;
    
    // Context and handlers
    private final Context context;
    private final Handler mainHandler;
    
    // Listeners
    private final List<BillingCallback> callbacks;
    
    private boolean isInitialized = false;
    
    /**
     * All three methods are always invoked on the main thread, through mainHandler.
     */
    public interface BillingCallback {
        void onBillingSetupFinished();
        void onPurchaseUpdated(boolean success);
        void onProductDetailsUpdated(List<?> productDetails);
    }
    
    /**
     * initialize() runs here, before any callback can be registered, so the setup notification it
     * posts finds only the callbacks present when the main looper runs it.
     */
    private BillingManager(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.callbacks = new ArrayList<>();
        
        // Initialize as stub without actually creating the billing client
        initialize();
    }
    
    public static synchronized BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }
    
    // Simplified initialization that doesn't actually do anything with the billing client
    private void initialize() {
        Log.d(TAG, "Billing manager initialized in stub mode");
        isInitialized = true;
        
        // Notify setup finished
        notifyInitialized();
    }
    
    /**
     * Duplicate registration is ignored. Once initialized, every registered callback receives
     * onBillingSetupFinished again, not just the new one.
     */
    public void addCallback(BillingCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            
            // If already initialized, notify the callback
            if (isInitialized) {
                notifyInitialized();
            }
        }
    }
    
    public void removeCallback(BillingCallback callback) {
        callbacks.remove(callback);
    }
    
    private void notifyInitialized() {
        // The list is read when the runnable runs, not when it is posted.
        mainHandler.post(() -> {
            for (BillingCallback callback : callbacks) {
                callback.onBillingSetupFinished();
            }
        });
    }
    
    /**
     * Always delivers an empty list, once to each registered callback.
     */
    public void queryProducts() {
        Log.d(TAG, "Query products called in stub mode");
        
        // Just notify with an empty list
        mainHandler.post(() -> {
            for (BillingCallback callback : callbacks) {
                callback.onProductDetailsUpdated(new ArrayList<>());
            }
        });
    }
    
    /**
     * No callback fires and the arguments are not read.
     */
    public void launchBillingFlow(Activity activity, Object productDetails) {
        Log.d(TAG, "Launch billing flow called in stub mode");
        
        // Do nothing - this method is disabled in stub mode
    }
}
