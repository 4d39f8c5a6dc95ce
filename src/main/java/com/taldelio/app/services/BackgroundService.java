/*
 * Keeps a subscription check running in the background, polling the server every 30 minutes and
 * also whenever NetworkMonitor reports that the network is available again. Each check stores
 * "active" or "inactive" through AppPreferenceManager, and an inactive result also posts the
 * expired-subscription notification through NotificationService. onCreate sets up these helpers
 * and registers the network listener, but no check runs until onStartCommand sets isRunning and
 * starts the timer. onDestroy unregisters the listener and disposes the timer.
 */
package com.taldelio.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.taldelio.app.api.ApiClient;
import com.taldelio.app.models.SubscriptionResponse;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.NetworkMonitor;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class BackgroundService extends Service {
    private ApiClient apiClient;
    private AppPreferenceManager preferenceManager;
    private NetworkMonitor networkMonitor;
    private CompositeDisposable disposables;
    private NotificationService notificationService;
    /**
     * Gates both check paths, so network events that arrive before the first onStartCommand
     * trigger nothing.
     */
    private boolean isRunning = false;
    /**
     * Observable.interval uses this value as both the first delay and the period, so the first
     * check runs 30 minutes after start, then every 30 minutes.
     */
    private static final long CHECK_INTERVAL_MINUTES = 30;

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = ApiClient.getInstance(this);
        preferenceManager = AppPreferenceManager.getInstance(this);
        networkMonitor = NetworkMonitor.getInstance(this);
        disposables = new CompositeDisposable();
        notificationService = new NotificationService(this);
        // Registered before isRunning is set, so onNetworkAvailable is ignored until the service
        // has been started.
        startMonitoring();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on every startService call, so this guard keeps repeated starts from
        // adding a second interval timer.
        if (!isRunning) {
            isRunning = true;
            startPeriodicChecks();
        }
        // With START_STICKY the system recreates a killed service; onCreate builds fresh fields
        // with isRunning false, so the timer starts again on the next onStartCommand.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopMonitoring();
        // Disposing the composite also cancels the interval subscription, so no checks fire after
        // destruction.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    private void startMonitoring() {
        networkMonitor.startMonitoring(new NetworkMonitor.NetworkStateListener() {
            @Override
            public void onNetworkAvailable() {
                if (isRunning) {
                    checkSubscriptionStatus();
                }
            }

            @Override
            public void onNetworkLost() {
            }
        });
    }

    private void stopMonitoring() {
        networkMonitor.stopMonitoring();
    }

    private void startPeriodicChecks() {
        // Added to disposables so that onDestroy can stop it.
        disposables.add(Observable.interval(CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        value -> checkSubscriptionStatus(),
                        throwable -> {
                        }
                ));
    }

    private void checkSubscriptionStatus() {
        apiClient.checkSubscription(new ApiClient.ApiCallback<SubscriptionResponse>() {
            @Override
            public void onSuccess(SubscriptionResponse response) {
                // The response's boolean is stored as one of two strings, "active" or "inactive",
                // rather than as a flag.
                preferenceManager.setSubscriptionStatus(response.isActive() ? "active" : "inactive");
                if (!response.isActive()) {
                    notificationService.showSubscriptionExpiredNotification();
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }
}
