/*
 * Lets the user choose a DNS provider from a list or enter a custom pair of IPv4 addresses,
 * storing the choice and reporting it to analytics. onViewCreated wires the provider list with the
 * saved provider preselected and builds the custom-DNS bottom sheet once. A click on a regular
 * provider saves it at once through updateDnsProvider. A click on the custom entry only opens the
 * sheet, and the custom provider is selected only after saveCustomDns validates and stores both
 * addresses.
 */
package com.taldelio.app.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.taldelio.app.R;
import com.taldelio.app.adapters.DNSProviderAdapter;
import com.taldelio.app.models.DNSProvider;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;

import java.util.regex.Pattern;

public class DNSSettingsFragment extends Fragment implements DNSProviderAdapter.OnDNSProviderClickListener {
    /**
     * Checks only the shape, four dot-separated groups of one to three digits; the numeric range
     * of each group is checked in isValidDns.
     */
    private static final Pattern DNS_PATTERN = Pattern.compile(
            "^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");

    private RecyclerView providerList;
    private DNSProviderAdapter adapter;
    private AppPreferenceManager preferenceManager;
    /**
     * Built once per view in createCustomDnsDialog and reused, so the two input fields are the
     * same views every time it opens.
     */
    private BottomSheetDialog customDnsDialog;
    private EditText primaryDnsInput;
    private EditText secondaryDnsInput;
    private Analytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new AppPreferenceManager(requireContext());
        analytics = Analytics.getInstance(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dns_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView(view);
        // The sheet is built here so its inputs exist before any provider click can reach
        // showCustomDnsDialog.
        createCustomDnsDialog();
    }

    private void setupRecyclerView(View view) {
        providerList = view.findViewById(R.id.providerList);
        adapter = new DNSProviderAdapter(this);
        
        providerList.setLayoutManager(new LinearLayoutManager(requireContext()));
        providerList.setAdapter(adapter);

        // Устанавливаем текущий выбранный провайдер
        String currentProviderId = preferenceManager.getDnsProvider();
        DNSProvider currentProvider = DNSProvider.fromId(currentProviderId);
        // Marks the saved provider as selected before the user touches anything.
        adapter.setSelectedProvider(currentProvider);
    }

    private void createCustomDnsDialog() {
        customDnsDialog = new BottomSheetDialog(requireContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_custom_dns, null);
        customDnsDialog.setContentView(dialogView);

        primaryDnsInput = dialogView.findViewById(R.id.primaryDnsInput);
        secondaryDnsInput = dialogView.findViewById(R.id.secondaryDnsInput);
        MaterialButton saveButton = dialogView.findViewById(R.id.saveButton);
        MaterialButton cancelButton = dialogView.findViewById(R.id.cancelButton);

        saveButton.setOnClickListener(v -> saveCustomDns());
        cancelButton.setOnClickListener(v -> customDnsDialog.dismiss());
    }

    @Override
    public void onDNSProviderClick(DNSProvider provider) {
        // Choosing custom does not change the saved provider yet; that happens only when the sheet
        // is saved with valid input.
        if (provider.isCustom()) {
            showCustomDnsDialog();
        } else {
            updateDnsProvider(provider);
        }
    }

    private void showCustomDnsDialog() {
        // Заполняем текущими значениями, если есть
        String currentPrimary = preferenceManager.getCustomPrimaryDns();
        String currentSecondary = preferenceManager.getCustomSecondaryDns();
        
        // Prefills the saved custom addresses, so reopening shows the last stored pair and
        // discards anything typed but not saved.
        primaryDnsInput.setText(currentPrimary);
        secondaryDnsInput.setText(currentSecondary);
        
        customDnsDialog.show();
    }

    private void saveCustomDns() {
        String primary = primaryDnsInput.getText().toString().trim();
        String secondary = secondaryDnsInput.getText().toString().trim();

        // Both fields are required: an empty secondary fails just like an invalid primary, and the
        // sheet stays open.
        if (!isValidDns(primary) || !isValidDns(secondary)) {
            Toast.makeText(requireContext(), R.string.invalid_dns, Toast.LENGTH_SHORT).show();
            return;
        }

        // The addresses are stored before the provider switches to CUSTOM, so CUSTOM is selected
        // only with values that passed validation.
        preferenceManager.setCustomDns(primary, secondary);
        updateDnsProvider(DNSProvider.CUSTOM);
        customDnsDialog.dismiss();
        
        // Логируем установку пользовательского DNS
        analytics.logEvent("custom_dns_set", "primary:" + primary + ",secondary:" + secondary);
    }

    private void updateDnsProvider(DNSProvider provider) {
        preferenceManager.setDnsProvider(provider.getId());
        adapter.setSelectedProvider(provider);
        
        // Логируем смену провайдера
        analytics.logEvent("dns_provider_changed", provider.getId());
    }

    private boolean isValidDns(String dns) {
        if (TextUtils.isEmpty(dns)) {
            return false;
        }

        if (!DNS_PATTERN.matcher(dns).matches()) {
            return false;
        }

        // Проверяем, что каждый октет в пределах 0-255
        String[] octets = dns.split("\\.");
        for (String octet : octets) {
            // parseInt cannot throw here because the pattern already limits each group to one to
            // three digits.
            int value = Integer.parseInt(octet);
            if (value < 0 || value > 255) {
                return false;
            }
        }

        return true;
    }
}
