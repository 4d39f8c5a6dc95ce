/*
 * Lists every Protocol value in a RecyclerView, marks the one stored in AppPreferenceManager, and
 * on a tap of a different one moves the highlight, saves its id, logs an analytics event and shows
 * a toast. Preferences and analytics are created in onCreate, so both exist before onViewCreated
 * builds the list.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.adapters.ProtocolAdapter;
import com.taldelio.app.models.Protocol;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;

import java.util.Arrays;

public class ProtocolFragment extends Fragment implements ProtocolAdapter.OnProtocolClickListener {
    private RecyclerView protocolList;
    private ProtocolAdapter adapter;
    private AppPreferenceManager preferenceManager;
    private Analytics analytics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new AppPreferenceManager(requireContext());
        analytics = Analytics.getInstance(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_protocol, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
        setupRecyclerView();
    }

    private void initializeViews(View view) {
        protocolList = view.findViewById(R.id.protocolList);
    }

    private void setupRecyclerView() {
        adapter = new ProtocolAdapter(this);
        protocolList.setLayoutManager(new LinearLayoutManager(requireContext()));
        protocolList.setAdapter(adapter);

        // Set initially selected protocol
        Protocol selectedProtocol = Protocol.fromId(preferenceManager.getSelectedProtocol());
        adapter.setSelectedProtocol(selectedProtocol);

        // Load protocols
        adapter.submitList(Arrays.asList(Protocol.values()));
    }

    /**
     * Order is highlight, persist the id, log "protocol_changed" with that id, then a toast naming
     * the protocol through its string resource.
     */
    @Override
    public void onProtocolClick(Protocol protocol) {
        // Tapping the protocol that is already selected returns here, so nothing is saved, logged
        // or shown.
        if (protocol == adapter.getSelectedProtocol()) {
            return;
        }

        // Update adapter
        adapter.setSelectedProtocol(protocol);

        // Save selection
        preferenceManager.setSelectedProtocol(protocol.getId());

        // Track protocol change
        analytics.logEvent("protocol_changed", protocol.getId());

        // Show feedback
        Toast.makeText(requireContext(),
                getString(R.string.protocol_changed, getString(protocol.getNameResId())),
                Toast.LENGTH_SHORT).show();
    }
}
