/*
 * Shows the selectable server list and starts a connection or switch to the chosen server. On view
 * creation it fetches servers from ApiClient, keeps the flat result in allServers, hands it to the
 * adapter on the UI thread, and then pings every server on a small thread pool, writing each
 * round-trip time into its Server object and asking the adapter to redraw. When a row is picked, a
 * grouped entry is swapped for the least loaded concrete server in allServers. The choice is then
 * passed to MainActivity either directly, when that server is already the connected one, or after
 * a confirmation dialog.
 */
package com.taldelio.app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.adapters.ServerAdapter;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.PingHelper;
import com.taldelio.app.utils.ServerDisplayUtil;
import com.taldelio.app.utils.ServerGroupingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServersFragment extends Fragment implements ServerAdapter.OnServerSelectedListener {
    private RecyclerView recyclerView;
    private ServerAdapter adapter;
    private ApiClient apiClient;
    /**
     * Replaced as a whole on every load result, never edited in place; both failure paths reset it
     * to a new empty list.
     */
    private List<Server> allServers;
    private AppPreferenceManager preferenceManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and not in onCreateView, so getAvailableServers and findServerById see an empty
        // list rather than null before the first load finishes.
        allServers = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_servers, container, false);
        recyclerView = view.findViewById(R.id.serversRecyclerView);
        preferenceManager = new AppPreferenceManager(getContext());
        // The adapter gets this fragment as its listener, so a tapped row arrives in
        // onServerSelected below.
        adapter = new ServerAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // Load previously selected server to display as selected
        String selectedServerId = preferenceManager.getSelectedServer();
        // A null id means nothing has been stored yet, so no row is marked.
        if (selectedServerId != null) {
            // Set selected server in adapter
            adapter.setSelectedServer(selectedServerId);
        }

        apiClient = ApiClient.getInstance(getContext());
        // Runs only after adapter and apiClient are set, because both callbacks use them.
        loadServers();

        return view;
    }

    private void loadServers() {
        apiClient.getServers(new ApiClient.ApiCallback<List<Server>>() {
            @Override
            public void onSuccess(List<Server> servers) {
                // A null list and an empty list are handled alike: both end in the no-servers
                // toast and an empty adapter.
                if (servers != null && !servers.isEmpty()) {
                    Log.d("ServersFragment", "API call successful, received " + servers.size() + " servers");
                    // Store flat servers list
                    allServers = servers;

                    Log.d("ServersFragment", "Grouped into " + servers.size() + " country groups");

                    // If the fragment has no activity when the result arrives, allServers is still
                    // updated but nothing is drawn and no pings start.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            adapter.updateServers(servers);
                        });
                        // Start pinging servers in background
                        pingServers(servers);
                    }
                } else {
                    // Handle unsuccessful response
                    Log.e("ServersFragment", "API response was unsuccessful or empty");
                    showNoServersMessage();
                }
            }

            @Override
            public void onError(String error) {
                Log.e("ServersFragment", "API call failed: " + error);
                // Handle error
                showServerLoadError(error);
            }
        });
    }

    private void pingServers(List<Server> servers) {
        Log.d("ServersFragment", "Starting pingServers for " + servers.size() + " servers");
        // At most four pings run at once; for example, 10 servers that each wait the full 3000 ms
        // timeout go in three rounds (4, 4, 2) and finish after about 9 seconds.
        ExecutorService executor = Executors.newFixedThreadPool(4); // Limit to 4 threads

        for (Server server : servers) {
            executor.submit(() -> {
                try {
                    String host = server.getHost();
                    String ip = server.getIp();
                    int port = server.getPort();
                    // The IP is preferred and the host name is used only when the IP is null or
                    // empty.
                    String pingHost = (ip != null && !ip.isEmpty()) ? ip : host;
                    int rtt = PingHelper.ping(pingHost, port, 3000); // 3 second timeout
                    server.setLocalPing(rtt);
                    // Each finished ping triggers its own full notifyDataSetChanged, so N servers
                    // cause up to N redraws.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("ServersFragment", "Ping error: " + e.getMessage());
                }
            });
        }
        // shutdown does not cancel the queued tasks; they all still run, and the pool threads end
        // after the last one.
        executor.shutdown();
    }

    private void showNoServersMessage() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getContext(), "No servers available. Please check your connection and try again.", Toast.LENGTH_LONG).show();
                // Clearing the list as well as showing the toast means no stale server can still
                // be found by id or resolved from a group.
                allServers = new ArrayList<>();
                adapter.updateServers(allServers);
            });
        }
    }

    private void showServerLoadError(String error) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getContext(), "Failed to load servers: " + error + ". Please try again.", Toast.LENGTH_LONG).show();
                allServers = new ArrayList<>();
                adapter.updateServers(allServers);
            });
        }
    }

    // Find a server by ID
    public Server findServerById(String serverId) {
        if (allServers != null) {
            for (Server server : allServers) {
                if (server.getId().equals(serverId)) {
                    return server;
                }
            }
        }
        return null;
    }

    @Override
    public void onServerSelected(Server server) {
        // Any other host activity makes the whole selection a no-op.
        if (getActivity() instanceof MainActivity) {
            // Check if this is a grouped server selection
            if (ServerGroupingUtil.isGroupedServer(server.getId())) {
                // Extract country code from grouped server ID
                String countryCode = ServerGroupingUtil.extractCountryFromGroupId(server.getId());

                // Auto-select least loaded server for this country
                Server leastLoadedServer = ServerGroupingUtil.getLeastLoadedServerForCountry(allServers, countryCode);

                if (leastLoadedServer != null) {
                    Log.d("ServersFragment", "Auto-selected least loaded server: " + leastLoadedServer.getName() + " (" + leastLoadedServer.getActiveConnections() + " connections)");
                    server = leastLoadedServer;
                } else {
                    Log.w("ServersFragment", "Failed to find server for country: " + countryCode);
                }
            }

            // This static flag is set before the dialog appears, so it stays set even if the user
            // cancels.
            ServerDisplayUtil.userPicked = true;
            adapter.setSelectedServer(server.getId());
            MainActivity activity = (MainActivity) getActivity();
            // isAdded guards the getString and dialog calls below, which need an attached
            // fragment.
            if (activity == null || !isAdded()) {
                Log.w("ServersFragment", "Fragment detached, ignoring server selection");
                return;
            }
            boolean isConnected = activity.isVpnConnected();
            AppPreferenceManager preferenceManager = new AppPreferenceManager(activity);
            String currentServerId = preferenceManager.getSelectedServer();
            // Re-picking the server that is already connected only reports the selection: no
            // dialog appears and no reconnect happens.
            if (isConnected && server.getId() != null && server.getId().equals(currentServerId)) {
                // Already connected to this server, just select it in the UI
                activity.onServerSelected(server);
                return;
            }
            // Show confirmation dialog
            String serverName = server.getName();
            // The connected state picks all three texts, giving switch wording while connected and
            // connect wording otherwise.
            String title = isConnected ? getString(R.string.switch_server_title) : getString(R.string.connect_server_title);
            String message = isConnected ? getString(R.string.switch_server_message, serverName) : getString(R.string.connect_server_message, serverName);
            String positiveButton = isConnected ? getString(R.string.action_switch) : getString(R.string.connect);
            // The lambda needs an effectively final copy, because server may have been reassigned
            // to the least loaded server above.
            Server finalServer = server;
            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(positiveButton, (dialog, which) -> {
                        // connectOrSwitchToSelectedServer takes no argument, so the chosen server
                        // reaches the activity only through the onServerSelected call made just
                        // before it.
                        activity.onServerSelected(finalServer);
                        activity.connectOrSwitchToSelectedServer();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Returns the live list, not a copy; it is empty before the first load and after any failure.
     */
    public List<Server> getAvailableServers() {
        return allServers;
    }
}
