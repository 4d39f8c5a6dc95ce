/*
 * Shows servers from the API in a RecyclerView, filtered by a string id. onCreate starts the
 * request, and a success replaces the contents of allServers on the UI thread and applies the
 * filter again. filterAndUpdateList builds the visible list from allServers and currentFilter and
 * hands it to the adapter. It runs on view setup, on a filter change, on a successful load and
 * after a favourite toggle in the favourites view. Clicks come back through the two adapter
 * listener interfaces.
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
import com.taldelio.app.adapters.ServerListAdapter;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Fragment showing a list of servers
 */
public class ServerListFragment extends Fragment implements ServerListAdapter.OnServerClickListener, ServerListAdapter.OnFavoriteClickListener {

    private RecyclerView recyclerView;
    private ServerListAdapter adapter;
    /**
     * Full, unfiltered list; its contents are cleared and refilled on load, and the field itself
     * is never reassigned.
     */
    private List<Server> allServers;
    /**
     * Starts as "all", so every loaded server is visible until setFilter is called.
     */
    private String currentFilter = "all";
    private Analytics analytics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        analytics = Analytics.getInstance(requireContext());
        
        // Initialize servers list
        allServers = new ArrayList<>();
        // The request starts before the view exists, so a result may land before or after
        // onCreateView.
        loadServersFromApi();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        // Create view
        View view = inflater.inflate(R.layout.fragment_servers, container, false);

        recyclerView = view.findViewById(R.id.serversRecyclerView);
        setupRecyclerView();

        return view;
    }

    private void setupRecyclerView() {
        adapter = new ServerListAdapter(requireContext(), this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // Applies the current filter right away, so servers already loaded appear as soon as the
        // view is built.
        filterAndUpdateList();
    }

    public void setFilter(String filterId) {
        // Passing the current id again does nothing: no analytics event and no list rebuild.
        if (!filterId.equals(currentFilter)) {
            currentFilter = filterId;

            // Track filter change
            Bundle bundle = new Bundle();
            bundle.putString("filter", filterId);
            analytics.logEvent("server_filter_changed", bundle);

            filterAndUpdateList();
        }
    }

    private void filterAndUpdateList() {
        List<Server> filteredList = allServers.stream()
                .filter(server -> {
                    // Any id other than the three named ones falls through to the default and
                    // shows every server.
                    switch (currentFilter) {
                        case "premium":
                            return server.isPremium();
                        case "favorites":
                            return server.isFavorite();
                        case "recommended":
                            return server.isRecommended();
                        case "all":
                        default:
                            return true;
                    }
                })
                .collect(Collectors.toList());

        adapter.setServers(filteredList);
    }

    @Override
    public void onServerClick(Server server) {
        // Track server selection
        Bundle bundle = new Bundle();
        // A server click only records analytics here; nothing else in this fragment reacts to the
        // selection.
        bundle.putString("server_id", server.getId());
        bundle.putString("server_location", server.getCountry() + ":" + server.getCity());
        analytics.logEvent("server_selected", bundle);
    }

    @Override
    public void onFavoriteClick(Server server) {
        // Flips the flag on the clicked Server object, and the analytics event reports the new
        // value.
        server.setFavorite(!server.isFavorite());
        
        // Track favorite toggle
        Bundle bundle = new Bundle();
        bundle.putString("server_id", server.getId());
        bundle.putString("is_favorite", String.valueOf(server.isFavorite()));
        analytics.logEvent("server_favorite_toggled", bundle);
        
        // Redraws the rows so the favourite state changes on screen in every view.
        adapter.notifyDataSetChanged();

        // If we're in favorites view, update the list
        if (currentFilter.equals("favorites")) {
            filterAndUpdateList();
        }
    }

    // Load servers from the API
    private void loadServersFromApi() {
        ApiClient apiClient = ApiClient.getInstance(requireContext());
        apiClient.getServers(new ApiClient.ApiCallback<List<Server>>() {
            @Override
            public void onSuccess(List<Server> servers) {
                // Update the UI on the main thread
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // clear then addAll replaces the contents in place, so the list reference
                        // held in the field stays the same.
                        allServers.clear();
                        allServers.addAll(servers);
                        filterAndUpdateList();
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Show error message
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // The API's error text is passed into a localized format string and shown
                        // as a short toast.
                        Toast.makeText(requireContext(), 
                                getString(R.string.toast_failed_load_servers, errorMessage), 
                                Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

}
