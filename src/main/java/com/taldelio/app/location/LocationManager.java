/*
 * Keeps the location-spoofing settings (an on/off flag, a virtual location string and a list of
 * favorite locations) in memory, mirrored to AppPreferenceManager, and reports changes to
 * Analytics. The constructor loads the saved values and builds one callback. startLocationUpdates
 * registers that callback with the fused location client, and each fix flows through
 * handleLocationUpdate, which reports coordinates only while spoofing is off. Toggling spoofing
 * stops or restarts those updates. The setters write to preferences before updating their field
 * and catch exceptions into the log.
 */
package com.taldelio.app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class LocationManager {
    private static final String TAG = "LocationManager";
    private final Context context;
    private final FusedLocationProviderClient fusedLocationClient;
    private final Analytics analytics;
    private final AppPreferenceManager preferenceManager;
    
    private boolean isLocationSpoofingEnabled;
    private String virtualLocation;
    /**
     * Final, and refilled in place by loadSettings, so this list object lives as long as the
     * manager; addFavoriteLocation keeps it free of duplicates.
     */
    private final List<String> favoriteLocations = new ArrayList<>();
    private LocationCallback locationCallback;

    public LocationManager(Context context, Analytics analytics, AppPreferenceManager preferenceManager) {
        this.context = context;
        this.analytics = analytics;
        this.preferenceManager = preferenceManager;
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        
        // Load preferences
        loadSettings();
        
        // Set up location callback
        setupLocationCallback();
    }
    
    /**
     * Runs from the constructor, so the fields reflect stored state before any setter or update
     * can use them.
     */
    private void loadSettings() {
        isLocationSpoofingEnabled = preferenceManager.isLocationSpoofingEnabled();
        virtualLocation = preferenceManager.getVirtualLocation();
        
        // Load favorite locations
        favoriteLocations.clear();
        favoriteLocations.addAll(preferenceManager.getFavoriteLocations());
    }
    
    private void setupLocationCallback() {
        // Built once and kept in a field so stopLocationUpdates can remove the very instance that
        // startLocationUpdates registered; a result with no last location is ignored.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    handleLocationUpdate(location);
                }
            }
        };
    }
    
    public void startLocationUpdates() {
        // Only fine-location permission is checked; without it the method logs and returns without
        // requesting anything, so updates never start.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != 
                PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Location permission not granted");
            return;
        }
        
        // Asks for fixes about every 10000 ms, never faster than 5000 ms, possibly batched up to
        // 15000 ms; not waiting for an accurate fix lets the first one arrive coarse.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(5000)
                .setMaxUpdateDelayMillis(15000)
                .build();
        
        // Delivering on the main looper means handleLocationUpdate runs on the UI thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }
    
    public void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }
    
    private void handleLocationUpdate(Location location) {
        try {
            // Only report the real location while spoofing is off
            if (!isLocationSpoofingEnabled) {
                Bundle params = new Bundle();
                params.putString("latitude", String.valueOf(location.getLatitude()));
                params.putString("longitude", String.valueOf(location.getLongitude()));
                // Coordinates go to analytics as decimal strings, e.g. latitude 48.85 becomes
                // "48.85".
                analytics.logEvent("location_updated", params);

                Log.d(TAG, "Location updated: " + location.getLatitude() + ", " + location.getLongitude());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling location update: " + e.getMessage());
        }
    }
    
    public void setLocationSpoofingEnabled(boolean enabled) {
        try {
            // Persisting before changing the field means a failed preference write leaves the
            // in-memory flag and update state untouched, since the catch skips the rest.
            preferenceManager.setLocationSpoofingEnabled(enabled);
            isLocationSpoofingEnabled = enabled;
            
            Bundle params = new Bundle();
            params.putString("enabled", String.valueOf(enabled));
            // Logged on every call, even when the value is unchanged.
            analytics.logEvent("location_spoofing_toggled", params);
            
            // Enabling removes the callback so no real fixes arrive; the flag check in
            // handleLocationUpdate also drops any fix already in flight.
            if (enabled) {
                stopLocationUpdates(); // Stop real location updates
            } else {
                startLocationUpdates(); // Start real location updates
            }
            
            Log.d(TAG, "Location spoofing " + (enabled ? "enabled" : "disabled"));
        } catch (Exception e) {
            Log.e(TAG, "Error setting location spoofing enabled: " + e.getMessage());
        }
    }
    
    public void setVirtualLocation(String location) {
        try {
            // Null and repeats are ignored: setting "Paris" twice persists and logs only once.
            if (location != null && !location.equals(virtualLocation)) {
                preferenceManager.setVirtualLocation(location);
                virtualLocation = location;
                
                Bundle params = new Bundle();
                params.putString("location", location);
                analytics.logEvent("virtual_location_changed", params);
                
                Log.d(TAG, "Virtual location set to: " + location);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting virtual location: " + e.getMessage());
        }
    }
    
    public void addFavoriteLocation(String location) {
        try {
            // Duplicates are skipped by equals; on add, the whole list is written back to
            // preferences.
            if (!favoriteLocations.contains(location)) {
                favoriteLocations.add(location);
                preferenceManager.setFavoriteLocations(favoriteLocations);
                
                Bundle params = new Bundle();
                params.putString("location", location);
                analytics.logEvent("favorite_location_added", params);
                
                Log.d(TAG, "Added favorite location: " + location);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error adding favorite location: " + e.getMessage());
        }
    }
    
    public void removeFavoriteLocation(String location) {
        try {
            // remove returns false when the location is absent, so nothing is persisted or logged
            // in that case.
            if (favoriteLocations.remove(location)) {
                preferenceManager.setFavoriteLocations(favoriteLocations);
                
                Bundle params = new Bundle();
                params.putString("location", location);
                analytics.logEvent("favorite_location_removed", params);
                
                Log.d(TAG, "Removed favorite location: " + location);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing favorite location: " + e.getMessage());
        }
    }
    
    public List<String> getFavoriteLocations() {
        // Returns a copy so callers cannot change the list without it being persisted.
        return new ArrayList<>(favoriteLocations);
    }
    
    public String getVirtualLocation() {
        return virtualLocation;
    }
    
    public boolean isLocationSpoofingEnabled() {
        return isLocationSpoofingEnabled;
    }
}
