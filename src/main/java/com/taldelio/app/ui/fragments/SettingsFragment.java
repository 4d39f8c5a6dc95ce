/*
 * Runs the settings screen. Its switches show and save stored options, two rows open single-choice
 * dialogs for language and routing mode, and the other rows push sub-screens into
 * fragment_container. Views are looked up and click handlers set in onViewCreated. Switch states
 * are then loaded and switch listeners attached in onViewStateRestored, in that order. Every
 * switch except dark mode writes its value through AppPreferenceManager at once and confirms with
 * a toast. Dark mode changes only AppCompat's process-wide default night mode. A language change
 * restarts the host activity so the new language takes effect.
 */
package com.taldelio.app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.taldelio.app.R;
import com.taldelio.app.utils.AppPreferenceManager;

public class SettingsFragment extends Fragment {
    /**
     * Filled in initializeViews; loadSettings and setupListeners use these without null checks, so
     * both must run after onViewCreated.
     */
    private SwitchMaterial autoConnectSwitch;
    private SwitchMaterial smartServerSwitch;
    private SwitchMaterial killSwitchSwitch;
    private SwitchMaterial appObfuscationSwitch;
    private SwitchMaterial darkModeSwitch;
    private SwitchMaterial notificationsSwitch;

    private AppPreferenceManager preferenceManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before initializeViews because the row handlers and the later loadSettings read
        // from it.
        preferenceManager = new AppPreferenceManager(requireContext());

        initializeViews(view);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // loadSettings must run before setupListeners, and both after the views' saved states
        // are restored. Otherwise setting the checked states would fire the listeners, rewrite
        // each preference and show a toast for each one.
        loadSettings();
        setupListeners();
    }

    private void initializeViews(View view) {
        autoConnectSwitch = view.findViewById(R.id.autoConnectSwitch);
        smartServerSwitch = view.findViewById(R.id.smartServerSwitch);
        killSwitchSwitch = view.findViewById(R.id.killSwitchSwitch);
        appObfuscationSwitch = view.findViewById(R.id.appObfuscationSwitch);
        darkModeSwitch = view.findViewById(R.id.darkModeSwitch);
        notificationsSwitch = view.findViewById(R.id.notificationsSwitch);

        // Clickable rows differ from the switches: they open dialogs or sub-screens and save
        // nothing by themselves.
        view.findViewById(R.id.languageLayout).setOnClickListener(v -> showLanguageDialog());
        view.findViewById(R.id.helpLayout).setOnClickListener(v -> openHelpCenter());
        view.findViewById(R.id.securitySettingsLayout).setOnClickListener(v -> openSecuritySettings());
        view.findViewById(R.id.dnsSettingsLayout).setOnClickListener(v -> openDnsSettings());

        // App Icon
        view.findViewById(R.id.appIconLink).setOnClickListener(v -> openAppIconPage());

        // Routing Mode
        view.findViewById(R.id.routingModeLayout).setOnClickListener(v -> showRoutingModeDialog());

        // Reset Important Notice
        view.findViewById(R.id.resetImportantNoticeLayout).setOnClickListener(v -> resetImportantNotice());

        setVersionText(view);
    }

    private void setVersionText(View view) {
        TextView versionText = view.findViewById(R.id.versionText);
        // The null check lets a layout without a version field skip this step.
        if (versionText != null) {
            try {
                // getPackageInfo throws a checked exception when the package is not found; the
                // catch-all covers that and shows a fixed fallback version string instead.
                String versionName = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
                versionText.setText(getString(R.string.app_version, versionName));
            } catch (Exception e) {
                versionText.setText(getString(R.string.app_version, "1.0.0"));
            }
        }
    }

    private void loadSettings() {
        // Values are read fresh every time view state is restored, so coming back from a
        // sub-screen shows what is stored now.
        autoConnectSwitch.setChecked(preferenceManager.isAutoConnect());
        smartServerSwitch.setChecked(preferenceManager.isSmartServerSelectionEnabled());
        killSwitchSwitch.setChecked(preferenceManager.isKillSwitchEnabled());
        appObfuscationSwitch.setChecked(preferenceManager.isAppObfuscationEnabled());

        // Dark mode comes from the default night mode, not from the preference store; any mode
        // other than MODE_NIGHT_YES, including follow-system, shows as off.
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        darkModeSwitch.setChecked(nightMode == AppCompatDelegate.MODE_NIGHT_YES);
        notificationsSwitch.setChecked(preferenceManager.isNotificationsEnabled());


    }

    private void setupListeners() {
        // For example, turning this on saves true and shows a toast with the setting label
        // followed by ": " and the on text.
        autoConnectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceManager.setAutoConnect(isChecked);
            showToast(getString(R.string.setting_auto_connect) + ": " + getString(isChecked ? R.string.setting_on : R.string.setting_off));
        });

        smartServerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceManager.setSmartServerSelectionEnabled(isChecked);
            showToast(getString(R.string.setting_smart_server) + ": " + getString(isChecked ? R.string.setting_on : R.string.setting_off));
        });

        killSwitchSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceManager.setKillSwitchEnabled(isChecked);
            showToast(getString(R.string.setting_kill_switch) + ": " + getString(isChecked ? R.string.setting_on : R.string.setting_off));
        });

        appObfuscationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceManager.setAppObfuscation(isChecked);
            showToast(getString(R.string.setting_app_obfuscation) + ": " + getString(isChecked ? R.string.setting_on : R.string.setting_off));
        });

        // Unlike the other switches, this one writes no preference and shows no toast.
        darkModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Apply theme change immediately
            AppCompatDelegate.setDefaultNightMode(
                isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO
            );
        });

        notificationsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceManager.setNotificationsEnabled(isChecked);
            showToast(getString(R.string.setting_notifications) + ": " + getString(isChecked ? R.string.setting_on : R.string.setting_off));
        });


    }

    private void resetImportantNotice() {
        // Confirmation comes by toast only after the preference manager has done the reset.
        preferenceManager.resetImportantNotice();
        showToast(getString(R.string.important_notice_reset));
    }

    private void showLanguageDialog() {
        String[] languages = {getString(R.string.settings_language_english), getString(R.string.settings_language_chinese)};
        String currentLang = preferenceManager.getLanguage();
        // Any stored value other than "zh" preselects English (index 0), for example "en" or an
        // unknown code; the value must be non-null because equals is called on it.
        int checkedItem = currentLang.equals("zh") ? 1 : 0;
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.settings_language)
                .setSingleChoiceItems(languages, checkedItem, (dialog, which) -> {
                    // Indexes follow the languages array: 1 is Chinese and maps to "zh", 0 maps to
                    // "en".
                    String newLang = which == 1 ? "zh" : "en";
                    // Choosing the language already in use only closes the dialog.
                    if (!newLang.equals(currentLang)) {
                        preferenceManager.setLanguage(newLang);
                        Toast.makeText(requireContext(), R.string.settings_language_changed, Toast.LENGTH_SHORT).show();
                        // Restart activity for language change to take effect
                        Intent intent = requireActivity().getIntent();
                        requireActivity().finish();
                        startActivity(intent);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showRoutingModeDialog() {
        String[] modes = {getString(R.string.routing_mode_smart), getString(R.string.routing_mode_global)};
        String currentMode = preferenceManager.getRoutingMode();
        // As with language, any stored mode other than "global" preselects the smart option at
        // index 0.
        int checkedItem = currentMode.equals("global") ? 1 : 0;

        new MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.routing_mode_title)
            .setSingleChoiceItems(modes, checkedItem, (dialog, which) -> {
                String newMode = which == 1 ? "global" : "smart";
                if (!newMode.equals(currentMode)) {
                    preferenceManager.setRoutingMode(newMode);
                    // The toast takes its label from modes[which], so it matches the text the user
                    // just tapped.
                    showToast(getString(R.string.routing_mode_changed, modes[which]));
                }
                dialog.dismiss();
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private void openHelpCenter() {
        // replace with addToBackStack destroys this fragment's view, so pressing back creates it
        // again and reruns onViewCreated and onViewStateRestored.
        requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, new HelpFragment())
            .addToBackStack(null)
            .commit();
    }

    private void openSecuritySettings() {
        requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, new SecuritySettingsFragment())
            .addToBackStack(null)
            .commit();
    }

    private void openDnsSettings() {
        requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, new DNSSettingsFragment())
            .addToBackStack(null)
            .commit();
    }

    private void openAppIconPage() {
        requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, new AppIconFragment())
            .addToBackStack(null)
            .commit();
    }

    private void openSplitTunneling() {
        requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, new SplitTunnelingFragment())
            .addToBackStack(null)
            .commit();
    }

    /**
     * requireContext throws when the fragment is detached, so a toast is only attempted while it
     * is attached.
     */
    private void showToast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }
}
