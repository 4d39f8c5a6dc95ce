/*
 * Lets the user toggle four network-protection settings and watches the network while the screen
 * is visible. onCreate gets the shared preference and analytics objects, creates a NetworkSecurity
 * and registers a callback that shows a warning toast. onResume and onPause start and stop it, so
 * monitoring runs only while the fragment is resumed. onViewCreated binds the switches, attaches
 * listeners and only then sets each switch from stored preferences.
 */
package com.taldelio.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.taldelio.app.R;
import com.taldelio.app.security.NetworkSecurity;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;

public class SecuritySettingsFragment extends Fragment {

    private SwitchMaterial killSwitchToggle;
    private SwitchMaterial netGuardToggle;
    private SwitchMaterial dnsLeakToggle;
    private SwitchMaterial ipv6LeakToggle;

    private AppPreferenceManager preferenceManager;
    private NetworkSecurity networkSecurity;
    private Analytics analytics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = AppPreferenceManager.getInstance(requireContext());
        analytics = Analytics.getInstance(requireContext());
        // A fresh instance per fragment; it is started and stopped with this fragment's resume and
        // pause.
        networkSecurity = new NetworkSecurity(requireContext());

        networkSecurity.setCallback(() -> {
            // Network is not secure, show a warning
            if (isAdded()) {
                Toast.makeText(requireContext(), R.string.unsecure_network_blocked, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_security_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeViews(view);
        setupListeners();
        // loadSettings runs after the listeners are attached; the setChecked calls still fire
        // them, but isPressed is false, so nothing is written back or logged.
        loadSettings();
    }

    private void initializeViews(@NonNull View view) {
        killSwitchToggle = view.findViewById(R.id.killSwitchToggle);
        netGuardToggle = view.findViewById(R.id.netGuardToggle);
        dnsLeakToggle = view.findViewById(R.id.dnsLeakToggle);
        ipv6LeakToggle = view.findViewById(R.id.ipv6LeakToggle);
    }

    private void setupListeners() {
        killSwitchToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // isPressed separates a user tap from programmatic setChecked, so only real toggles
            // change settings and send analytics.
            if (buttonView.isPressed()) {
                // The kill switch goes through NetworkSecurity, while the other three switches
                // write straight to the preference manager.
                networkSecurity.setKillSwitchEnabled(isChecked);
                analytics.logEvent("kill_switch_toggled", String.valueOf(isChecked));
            }
        });

        netGuardToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                preferenceManager.setNetGuardEnabled(isChecked);
                analytics.logEvent("net_guard_toggled", String.valueOf(isChecked));
            }
        });

        dnsLeakToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                preferenceManager.setDNSLeakProtectionEnabled(isChecked);
                analytics.logEvent("dns_leak_protection_toggled", String.valueOf(isChecked));
            }
        });

        ipv6LeakToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                preferenceManager.setIpv6LeakProtectionEnabled(isChecked);
                analytics.logEvent("ipv6_leak_protection_toggled", String.valueOf(isChecked));
            }
        });
    }

    private void loadSettings() {
        // All four switches, kill switch included, read their initial state from the preference
        // manager.
        killSwitchToggle.setChecked(preferenceManager.isKillSwitchEnabled());
        netGuardToggle.setChecked(preferenceManager.isNetGuardEnabled());
        dnsLeakToggle.setChecked(preferenceManager.isDNSLeakProtectionEnabled());
        ipv6LeakToggle.setChecked(preferenceManager.isIpv6LeakProtectionEnabled());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Monitoring begins on every resume and is stopped in onPause, so the callback only fires
        // while the screen is in front.
        networkSecurity.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        networkSecurity.stop();
    }
}
