/*
 * Runs the home screen of a VPN client. It shows the connection state with a connect/disconnect
 * button, a server list with locally measured ping, live transfer speeds, membership and days-left
 * text, a bandwidth line, and, for free users, a check-in card with a premium-time countdown.
 * onCreateView binds the views and the shared manager singletons and starts the first network
 * requests. onResume syncs with the service, starts a one-second countdown and a five-minute
 * membership poll, and registers two local broadcast receivers; onPause removes all of these. A
 * connect tap goes through handleConnectionClick, which for free users first fetches the user
 * group to gate premium servers, then to proceedWithConnection, which either asks the activity to
 * start the VPN or sends the service a disconnect intent. Several API callbacks move back to the
 * UI thread and check isAdded again before touching views, because the fragment may have been
 * detached in the meantime.
 */
package com.taldelio.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;
import com.taldelio.app.adapters.ServerAdapter;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.managers.AutoLogUploadManager;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.Server;
import com.taldelio.app.models.UserProfile;
import com.taldelio.app.ui.dialogs.NetworkSettingsDialog;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.DebugUtils;
import com.taldelio.app.utils.PingHelper;
import com.taldelio.app.vpn.TaldeLioService;
import com.taldelio.utils.SharedPreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Home Fragment showing VPN connection status and server selection
 */
public class HomeFragment extends Fragment {
    private RecyclerView serverList;
    /**
     * Both this text button and the image connectionButton below call handleConnectionClick, so
     * either one starts or stops the VPN depending on isConnected.
     */
    private Button     connectButton;
    private ImageView  connectionButton;
    private ImageView  serverIcon;
    private TextView   statsText;
    private TextView   selectedServerText;
    private TextView   locationText;
    private TextView   connectionStatusText;
    private TextView   routingModeText;

    // Check-in UI elements — only shown to free users
    private TextView              checkinStatus;
    private MaterialCardView      checkinCard;       // card containing checkin UI
    private MaterialCardView      networkCard;       // current network card
    private TextView              bandwidthStatus;   // speed / throttle status
    private MaterialButton        checkinButton;

    // Subscription UI elements
    private TextView            membershipStatusText;
    private TextView            daysLeftText;
    private MaterialButton renewButton;

    /**
     * Process-wide service instance taken from its singleton and fetched again in
     * syncConnectionState; its isConnected and getCurrentServer feed the status text, the location
     * label and the premium-server checks.
     */
    private TaldeLioService      vpnService;
    /**
     * UI-side copy of the connection state, written by updateUI and updateConnectionStatus. It
     * decides whether a tap connects or disconnects and which texts and colours are drawn, and it
     * can differ from the service until syncConnectionState runs.
     */
    private boolean          isConnected = false;
    private ServerAdapter    serverAdapter;
    private AppPreferenceManager preferenceManager;
    private ApiClient        apiClient;
    private SharedPreferencesManager sharedPreferencesManager;
    private UserManager      userManager;
    /**
     * Server list from the last successful getServers call. findServerById searches it, so before
     * the first load every lookup returns null and each premium check treats the selected server
     * as non-premium.
     */
    private List<Server>     availableServers = new ArrayList<>();

    // Flag to prevent duplicate API calls on initial load
    private boolean onCreateViewPending = false;

    // ── Warm-up window ────────────────────────────────────────────────────────
    /** Duration of the "warming up" phase, in ms. */
    private static final long WARMUP_DURATION_MS = 30_000L;
    /** Handler-posted task that swaps to the steady-state colour. */
    private Runnable warmupEndRunnable;

    // Auto-log upload manager for connection tracking
    private AutoLogUploadManager autoLogUploadManager;

    /**
     * Handler on the looper of the thread that builds the fragment, shared by the stats loop, the
     * warm-up timer and the three-second clear of onCreateViewPending, which lets onPause cancel
     * them through one object.
     */
    private Handler  handler = new Handler();

    // Free-tier daily usage countdown (updates every second)
    private Handler  freeTimeHandler;
    /**
     * Built in onCreateView; it reposts itself every second until onPause or onDestroy removes it.
     */
    private Runnable freeTimeUpdateRunnable;

    // Periodic membership status check (for USDT payment updates)
    private Handler  membershipCheckHandler;
    /**
     * Built in onCreateView; it reposts itself every five minutes until onPause or onDestroy
     * removes it.
     */
    private Runnable membershipCheckRunnable;

    /**
     * Polls this app's own UID traffic counters once a second while isConnected holds and passes
     * them to updateStats, which turns the cumulative totals into speeds. The duration argument is
     * passed as zero.
     */
    private Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself: once isConnected is false it neither updates the text nor
            // posts itself again.
            if (isConnected) {
                // These counters are cumulative totals for this UID, not per-second values, so a
                // speed comes only from the difference between two calls.
                long rxBytes  = android.net.TrafficStats.getUidRxBytes (android.os.Process.myUid());
                long txBytes  = android.net.TrafficStats.getUidTxBytes (android.os.Process.myUid());
                long duration = 0;
                android.util.Log.d("HomeFragmentStats", "UID Rx: " + rxBytes + ", Tx: " + txBytes
                        + " | Total Rx: " + android.net.TrafficStats.getTotalRxBytes()
                        + ", Total Tx: " + android.net.TrafficStats.getTotalTxBytes());
                updateStats(rxBytes, txBytes, duration);
                // Repeats the poll one second later on the shared handler, so the loop stops when
                // onPause removes this runnable.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Receives cumulative rx/tx byte counts sent as local broadcasts with the traffic-stats action
     * and forwards them to updateStats. A missing extra reads as 0, which updateStats sees as a
     * counter going backwards and clamps to a speed of zero.
     */
    private BroadcastReceiver trafficReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.taldelio.app.TRAFFIC_STATS".equals(intent.getAction())) {
                long rxBytes  = intent.getLongExtra("rx_bytes", 0);
                long txBytes  = intent.getLongExtra("tx_bytes", 0);
                // Limits logging to the moments when the wall-clock milliseconds mod 5000 fall
                // below 1000, so about one in five one-second broadcasts is logged. Example: a
                // remainder of 2,400 is skipped and a remainder of 300 is logged.
                if (System.currentTimeMillis() % 5000 < 1000) {
                    android.util.Log.d("HomeFragment", String.format("TRAFFIC_STATS received: TX=%d, RX=%d", txBytes, rxBytes));
                }
                long duration = 0;
                updateStats(rxBytes, txBytes, duration);
            }
        }
    };

    /**
     * Reacts to the local network-settings warning broadcast by letting NetworkSettingsDialog
     * decide whether to show itself. The issues count is only logged.
     */
    private BroadcastReceiver networkWarningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.taldelio.app.NETWORK_SETTINGS_WARNING".equals(intent.getAction())) {
                int issues = intent.getIntExtra("issues", 0);
                android.util.Log.d("HomeFragment", "Network settings warning received, issues: " + issues);
                // The isAdded check is repeated inside the posted lambda, because the fragment can
                // detach between posting the task and running it.
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(() -> {
                        if (isAdded()) {
                            NetworkSettingsDialog.showIfNeeded(getActivity());
                        }
                    });
                }
            }
        }
    };

    /**
     * Double-tap guard. proceedWithConnection sets it, and the two-second delayed re-enable or an
     * error path clears it; while it is true, handleConnectionClick returns at once.
     */
    private boolean isProcessingConnection = false;

    /**
     * The previous sample for updateStats: wall-clock time in ms and the cumulative byte counters.
     * A lastUpdateTime of 0 means there is no baseline yet.
     */
    private long lastUpdateTime = 0, lastBytesIn = 0, lastBytesOut = 0;

    // Smoothing: sliding window of last 10 samples for stable speed calculation
    private static final int SPEED_SAMPLES = 10;
    /**
     * Ring buffers of per-sample speeds in bytes per second. speedSampleIndex is the next slot to
     * overwrite; speedSampleCount grows up to SPEED_SAMPLES and then stays there.
     */
    private long[] downloadSpeedSamples = new long[SPEED_SAMPLES];
    private long[] uploadSpeedSamples   = new long[SPEED_SAMPLES];
    private int    speedSampleIndex     = 0;
    private int    speedSampleCount     = 0;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        serverList            = view.findViewById(R.id.serverList);
        connectButton         = view.findViewById(R.id.connectButton);
        connectionButton      = view.findViewById(R.id.connectionButton);
        serverIcon            = view.findViewById(R.id.serverIcon);
        statsText             = view.findViewById(R.id.statsText);
        selectedServerText    = view.findViewById(R.id.selectedServer);
        locationText          = view.findViewById(R.id.location);
        connectionStatusText  = view.findViewById(R.id.connectionStatus);
        routingModeText       = view.findViewById(R.id.routingModeText);

        // Check-in UI
        checkinStatus         = view.findViewById(R.id.checkinStatus);
        checkinCard           = view.findViewById(R.id.checkinCard);
        networkCard           = view.findViewById(R.id.networkCard);
        bandwidthStatus       = view.findViewById(R.id.bandwidthStatus);
        membershipStatusText  = view.findViewById(R.id.membershipStatus);
        daysLeftText          = view.findViewById(R.id.daysLeft);
        renewButton           = view.findViewById(R.id.renewButton);
        checkinButton         = view.findViewById(R.id.checkinButton);

        // The managers are created or fetched here, so the methods that null-check them do
        // nothing, or use a fallback, if they run before onCreateView.
        preferenceManager      = new AppPreferenceManager(getContext());
        apiClient              = ApiClient.getInstance(getContext());
        sharedPreferencesManager = new SharedPreferencesManager(getContext());
        userManager            = UserManager.getInstance(getContext());
        autoLogUploadManager   = AutoLogUploadManager.getInstance(getContext());
        // The service is a process singleton. It is initialised with the application context
        // rather than the activity; without an activity it stays uninitialised here until
        // syncConnectionState can initialise it.
        vpnService   = TaldeLioService.getInstance();
        if (getActivity() != null) {
            vpnService.initialize(getActivity().getApplicationContext());
        }

        // 1-second countdown for free tier remaining display
        freeTimeHandler = new Handler();
        // Refreshes the premium countdown text once a second from local state only, with no
        // network call. onResume starts it with an immediate post.
        freeTimeUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                userManager.getFreeTimeRemainingSeconds(); // return value unused
                updatePremiumTimeDisplay();
                freeTimeHandler.postDelayed(this, 1000);
            }
        };

        // 5-minute interval to check membership status (for USDT payment updates)
        membershipCheckHandler = new Handler();
        // The first run is posted at once by onResume, so every resume checks the profile
        // immediately and then again every 300,000 ms (five minutes).
        membershipCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkMembershipStatus();
                membershipCheckHandler.postDelayed(this, 300_000);
            }
        };

        // Setup order: click listeners first, then the starting button colour (isConnected is
        // still false here, so it is the disconnected colour), then the network loads, whose
        // callbacks fill the views later.
        setupRecyclerView();
        setupConnectButton();
        setupConnectionButton();
        applyConnectionButtonColor(isConnected
                ? R.color.status_connected : R.color.status_disconnected);
        setupRenewButton();
        setupCheckinButton();
        setupNetworkCardClick();
        updateRoutingModeDisplay();

        // These calls start the first round of server, subscription, check-in and bandwidth
        // updates; the subscription and check-in requests are what onResume skips while
        // onCreateViewPending is set.
        loadServersAndUpdateDisplay();
        updateSubscriptionInfo();
        updateCheckinStatus();
        updateBandwidthStatus();

        // The flag clears three seconds later on the shared handler. Example: onCreateView at 0 s
        // and onResume at 0.2 s skips the repeat requests; a disconnected resume at 5 s sends them
        // again.
        onCreateViewPending = true;
        handler.postDelayed(() -> onCreateViewPending = false, 3000);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncing first makes isConnected match the service before the branch below decides
        // whether to refresh from the API.
        syncConnectionState();
        updateRoutingModeDisplay();

        // post rather than postDelayed runs the countdown at once; after that it posts itself
        // every second.
        if (freeTimeHandler != null && freeTimeUpdateRunnable != null)
            freeTimeHandler.post(freeTimeUpdateRunnable);

        if (membershipCheckHandler != null && membershipCheckRunnable != null)
            membershipCheckHandler.post(membershipCheckRunnable);

        // Receivers are registered here and unregistered in onPause, so traffic stats and network
        // warnings reach this screen only while it is resumed.
        if (getContext() != null) {
            IntentFilter trafficFilter = new IntentFilter("com.taldelio.app.TRAFFIC_STATS");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(trafficReceiver, trafficFilter);
            android.util.Log.d("HomeFragment", "Registered traffic stats receiver");

            IntentFilter networkFilter = new IntentFilter("com.taldelio.app.NETWORK_SETTINGS_WARNING");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(networkWarningReceiver, networkFilter);
            android.util.Log.d("HomeFragment", "Registered network settings warning receiver");
        }

        // While connected, the subscription and check-in requests are skipped and only the local
        // countdown is redrawn, so a server value cannot replace locally tracked premium time
        // during a session. Right after onCreateView nothing is fetched, because those requests
        // are already in flight.
        if (isConnected || onCreateViewPending) {
            if (onCreateViewPending)
                android.util.Log.d("HomeFragment", "Skipping API calls on resume - onCreateView already initiated them");
            else {
                android.util.Log.d("HomeFragment", "Skipping API calls on resume - VPN is connected, preserving local state");
                updatePremiumTimeDisplay();
            }
        } else {
            updateSubscriptionInfo();
            updateCheckinStatus();
        }
        // The bandwidth line is recomputed from local user state on every resume, whichever branch
        // ran above.
        updateBandwidthStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The warm-up task touches views, so it is cancelled on pause; updateUIElements schedules
        // it again if the window is still open the next time the state is drawn.
        if (warmupEndRunnable != null) {
            handler.removeCallbacks(warmupEndRunnable);
            warmupEndRunnable = null;
        }

        if (getContext() != null) {
            // Each receiver is unregistered in its own try block, so a failure for one does not
            // skip the other.
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(trafficReceiver);
                android.util.Log.d("HomeFragment", "Unregistered traffic stats receiver");
            } catch (Exception e) {
                android.util.Log.w("HomeFragment", "Error unregistering traffic receiver: " + e.getMessage());
            }
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(networkWarningReceiver);
                android.util.Log.d("HomeFragment", "Unregistered network warning receiver");
            } catch (Exception e) {
                android.util.Log.w("HomeFragment", "Error unregistering network warning receiver: " + e.getMessage());
            }
        }

        // All three self-reposting loops are removed so none keeps running while the screen is
        // paused; onResume restarts the countdown and the membership poll, but not the stats loop.
        if (freeTimeHandler != null && freeTimeUpdateRunnable != null)
            freeTimeHandler.removeCallbacks(freeTimeUpdateRunnable);
        if (membershipCheckHandler != null && membershipCheckRunnable != null)
            membershipCheckHandler.removeCallbacks(membershipCheckRunnable);
        if (handler != null && statsRunnable != null)
            handler.removeCallbacks(statsRunnable);
    }

    // ── Sync connection state ─────────────────────────────────────────────────

    private void syncConnectionState() {
        // A connect in progress in the host activity takes precedence: the connecting colour and
        // text are drawn and the service state is not read at all.
        if (getActivity() instanceof com.taldelio.app.MainActivity
                && ((com.taldelio.app.MainActivity) getActivity()).isVpnConnecting()) {
            showConnectingState();
            return;
        }
        // Both inner branches push the service state through updateConnectionStatus whether or not
        // it differs from isConnected, so each sync redraws the texts and colours.
        if (vpnService != null) {
            // The singleton is fetched and initialised again on each sync, so the field follows
            // whatever instance the service class currently returns.
            vpnService = TaldeLioService.getInstance();
            if (getActivity() != null)
                vpnService.initialize(getActivity().getApplicationContext());
            boolean currentState = vpnService.isConnected();
            android.util.Log.d("HomeFragment",
                    "syncConnectionState - VPN Service state: " + currentState
                            + ", UI state: " + isConnected);
            if (currentState != isConnected) {
                android.util.Log.d("HomeFragment",
                        "Connection state mismatch detected! Service says: " + currentState
                                + ", UI shows: " + isConnected + ". Updating UI...");
                updateConnectionStatus(currentState);
            } else {
                android.util.Log.d("HomeFragment", "Connection states are in sync: " + currentState);
                updateConnectionStatus(currentState);
            }
            // The location falls back from the server's location to "city, country" and then to
            // the country alone. Example: a null location with city Osaka and country Japan gives
            // "Osaka, Japan". When disconnected it stays null, and updateLocation shows the
            // unknown-location string.
            String serverLocation = null;
            if (currentState && vpnService.getCurrentServer() != null) {
                serverLocation = vpnService.getCurrentServer().getLocation();
                if (serverLocation == null) {
                    String city = vpnService.getCurrentServer().getCity();
                    String country = vpnService.getCurrentServer().getCountry();
                    if (city != null && country != null) serverLocation = city + ", " + country;
                    else if (country != null) serverLocation = country;
                }
            }
            updateLocation(serverLocation);
        } else {
            // With a null field, the singleton is fetched and initialised and the method calls
            // itself once. The recursion stops because the field is non-null on the second pass,
            // and it is skipped if the singleton is null or there is no activity.
            android.util.Log.w("HomeFragment", "vpnService is null in syncConnectionState!");
            vpnService = TaldeLioService.getInstance();
            if (vpnService != null && getActivity() != null) {
                vpnService.initialize(getActivity().getApplicationContext());
                syncConnectionState();
            }
        }
    }

    // ── Setup ─────────────────────────────────────────────────────────────────

    private void setupRecyclerView() {
        // Row taps are passed to the host activity's onServerSelected. Under any other activity,
        // or for a null server, the tap is ignored.
        if (serverList != null) {
            serverAdapter = new ServerAdapter(server -> {
                if (server != null && getActivity() instanceof com.taldelio.app.MainActivity) {
                    ((com.taldelio.app.MainActivity) getActivity()).onServerSelected(server);
                }
            });
            serverList.setLayoutManager(new LinearLayoutManager(getContext()));
            serverList.setAdapter(serverAdapter);
        }
    }

    private void setupConnectButton() {
        if (connectButton != null) {
            connectButton.setOnClickListener(v -> {
                android.util.Log.d("HomeFragment", "Connect button clicked, isConnected: " + isConnected);
                handleConnectionClick();
            });
        }
    }

    /**
     * The image button shares handleConnectionClick with connectButton, so the guards and gating
     * below apply to both.
     */
    private void setupConnectionButton() {
        if (connectionButton != null) {
            connectionButton.setOnClickListener(v -> {
                android.util.Log.d("HomeFragment",
                        "Connection button (main) clicked, isConnected: " + isConnected);
                handleConnectionClick();
            });
        }
    }

    /**
     * Entry point for both connect controls. It drops taps while a start or stop is in progress,
     * requires a selected server before connecting, and for free users fetches the user group
     * first so premium servers can be gated on check-in and remaining time. Other users, and any
     * disconnect, go straight to proceedWithConnection.
     */
    private void handleConnectionClick() {
        try {
            if (isProcessingConnection) {
                android.util.Log.d("HomeFragment", "Connection operation already in progress");
                return;
            }
            // Block connect if no server has been explicitly selected
            if (!isConnected) {
                // A disconnect needs no server, so the selection check runs only when not
                // connected. A missing preference manager, or an empty id, counts as no selection.
                String selected = preferenceManager != null ? preferenceManager.getSelectedServer() : null;
                if (selected == null || selected.isEmpty()) {
                    android.util.Log.d("HomeFragment", "Connect clicked with no server selected, prompting user");
                    showSelectServerPrompt();
                    return;
                }
            }
            // The premium gate runs inside this asynchronous callback, so proceedWithConnection is
            // reached only after the server replies or fails.
            if (userManager != null && userManager.isFreeUser()) {
                apiClient.checkUserGroup(new com.taldelio.app.api.ApiClient.ApiCallback<com.taldelio.app.models.UserGroupResponse>() {
                    @Override
                    public void onSuccess(com.taldelio.app.models.UserGroupResponse response) {
                        // Check if user is trying to connect to a premium server
                        if (preferenceManager != null) {
                            // Gating applies only when the selected id matches a server in
                            // availableServers that is marked premium. An unknown id or a free
                            // server falls through to the normal connect.
                            String selectedServerId = preferenceManager.getSelectedServer();
                            if (selectedServerId != null) {
                                com.taldelio.app.models.Server selectedServer = findServerById(selectedServerId);
                                if (selectedServer != null && selectedServer.isPremium()) {
                                    // User selected a premium server
                                    boolean isFreeUserResponse = response.isFreeUser();
                                    int premiumTimeRemaining;
                                    // The quota that applies depends on the server's view of the
                                    // user. Daily-quota users are judged on dailyTimeRemaining;
                                    // everyone else on premiumTimeRemaining, with the local value
                                    // used when the server sends zero or less.
                                    if (isFreeUserResponse) {
                                        // Daily quota users: check dailyTimeRemaining
                                        premiumTimeRemaining = response.getDailyTimeRemaining();
                                        android.util.Log.d("HomeFragment", "Free user accessing premium server, daily time remaining: " + premiumTimeRemaining);
                                        // Local time is updated from the server only while
                                        // disconnected, so the time counted locally during an
                                        // active session is not overwritten.
                                        if (premiumTimeRemaining > 0 && !isConnected) {
                                            userManager.updatePremiumTimeFromApi(premiumTimeRemaining);
                                            android.util.Log.d("HomeFragment", "Updated UserManager with daily time: " + premiumTimeRemaining);
                                        }
                                    } else {
                                        // Premium/intermediate: check premiumTimeRemaining
                                        premiumTimeRemaining = response.getPremiumTimeRemaining();
                                        // Example: the server sends 0 and the local value is 900
                                        // s, so premiumTimeRemaining becomes 900 and the connect
                                        // goes ahead. The update below is skipped because it tests
                                        // the server's own value, not this fallback.
                                        if (premiumTimeRemaining <= 0) {
                                            premiumTimeRemaining = userManager.getPremiumAccessTimeRemaining();
                                            android.util.Log.d("HomeFragment", "API didn't return premiumTimeRemaining, using local: " + premiumTimeRemaining);
                                        }
                                        if (response.getPremiumTimeRemaining() > 0 && !isConnected) {
                                            userManager.updatePremiumTimeFromApi(premiumTimeRemaining);
                                            android.util.Log.d("HomeFragment", "Updated UserManager premium time from API: " + premiumTimeRemaining);
                                        }
                                    }
                                    android.util.Log.d("HomeFragment", "Premium server selected, time remaining: " + premiumTimeRemaining);
                                    // Check-in comes before time: a user who has not checked in
                                    // gets the check-in prompt even if time remains. Otherwise
                                    // zero time shows the daily-limit alert for daily-quota users
                                    // and the premium-expired alert for others, and both return
                                    // without connecting.
                                    if (response.isNeedsCheckin()) {
                                        showPremiumServerCheckinRequiredAlert();
                                        return;
                                    } else if (premiumTimeRemaining <= 0) {
                                        if (isFreeUserResponse) {
                                            showDailyTimeLimitAlert();
                                        } else {
                                            showPremiumTimeExpiredAlert();
                                        }
                                        return;
                                    }
                                }
                            }
                        }

                        // Proceed with normal connection logic
                        response.isNeedsCheckin();
                        proceedWithConnection();
                    }

                    // Fallback when the request fails: the same premium gate uses UserManager's
                    // local check-in flag and remaining time. With no server answer about the
                    // quota type, only the premium-expired alert is used here.
                    @Override
                    public void onError(String errorMessage) {
                        // Even in error case, check if trying to connect to premium server
                        if (preferenceManager != null) {
                            String selectedServerId = preferenceManager.getSelectedServer();
                            if (selectedServerId != null) {
                                com.taldelio.app.models.Server selectedServer = findServerById(selectedServerId);
                                if (selectedServer != null && selectedServer.isPremium()) {
                                    // Use local data for premium server check
                                    int premiumTimeRemaining = userManager.getPremiumAccessTimeRemaining();
                                    if (userManager.needsCheckin()) {
                                        showPremiumServerCheckinRequiredAlert();
                                        return;
                                    } else if (premiumTimeRemaining <= 0) {
                                        showPremiumTimeExpiredAlert();
                                        return;
                                    }
                                }
                            }
                        }
                        proceedWithConnection();
                    }
                });
            } else {
                proceedWithConnection();
            }
        } catch (Exception e) {
            // A synchronous failure clears the guard so the next tap is not blocked.
            android.util.Log.e("HomeFragment", "Error in handleConnectionClick: " + e.getMessage(), e);
            isProcessingConnection = false;
        }
    }

    /**
     * Prompt the user to select a server before connecting.
     * Offers to open the server selection list or cancel.
     */
    private void showSelectServerPrompt() {
        // Does nothing when detached, because the dialog builder needs a context.
        if (getContext() == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle("请选择服务器")
                .setMessage("连接前请先选择一个服务器。\n\nPlease select a server before connecting.")
                .setPositiveButton("选择服务器", (d, w) -> {
                    // Navigate to server selection screen
                    if (isAdded() && getActivity() != null) {
                        // Replaces the main container with the server list and adds a back-stack
                        // entry, so Back returns to this screen.
                        com.taldelio.app.ui.fragments.ServersFragment serversFragment =
                                new com.taldelio.app.ui.fragments.ServersFragment();
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container, serversFragment, "SERVERS_FRAGMENT")
                                .addToBackStack(null)
                                .commit();
                    }
                })
                .setNegativeButton("取消", null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Offers to check in or to switch to a free server. The check-in button calls performClick on
     * checkinButton, which runs the listener set on it, which is performCheckin in this class.
     */
    private void showPremiumServerCheckinRequiredAlert() {
        if (getContext() == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle("签到获取付费服务器时间")
                .setMessage("您选择了付费服务器。请先签到获取每日60分钟的付费服务器使用时间，或选择免费服务器。\n\nYou selected a premium server. Please check in first to get your daily 60-minute premium server access, or select a free server.")
                .setPositiveButton(getString(R.string.checkin_now), (dialog, which) ->
                        { if (checkinButton != null) checkinButton.performClick(); })
                .setNegativeButton("选择免费服务器", (dialog, which) -> {
                    com.taldelio.app.ui.fragments.ServersFragment serversFragment =
                            new com.taldelio.app.ui.fragments.ServersFragment();
                    // Expects the fragment to be attached when the button is pressed;
                    // requireActivity throws IllegalStateException otherwise.
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, serversFragment, "SERVERS_FRAGMENT")
                            .addToBackStack(null).commit();
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Shown to daily-quota users who have no time left. The upgrade button opens
     * SubscriptionFragment under a named back-stack entry, and Cancel only closes the dialog.
     */
    private void showDailyTimeLimitAlert() {
        if (getContext() == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle("每日时间已用完")
                .setMessage("您今天的免费使用时间已用完。请明天再来签到获取更多时间，或升级会员享受无限制访问。\n\nYour daily free usage time has been used up. Please check in tomorrow for more time, or upgrade to premium for unlimited access.")
                .setPositiveButton("升级会员", (dialog, which) -> {
                    if (getActivity() != null) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, new com.taldelio.app.ui.fragments.SubscriptionFragment(), "SUBSCRIPTION_FRAGMENT")
                                .addToBackStack("SUBSCRIPTION_FRAGMENT").commit();
                    }
                })
                .setNegativeButton("取消", null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Offers free servers, an upgrade or Cancel. It is used for users who are not on a daily quota
     * and have no premium time left, and in the failure path of handleConnectionClick.
     */
    private void showPremiumTimeExpiredAlert() {
        if (getContext() == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle("付费服务器时间已用完")
                .setMessage("您今天的60分钟付费服务器使用时间已用完。请明天再来签到获取更多时间，或选择免费服务器继续使用。\n\nYour daily 60-minute premium server access has been used up. Please check in tomorrow for more time, or select a free server to continue.")
                .setPositiveButton("选择免费服务器", (dialog, which) -> {
                    com.taldelio.app.ui.fragments.ServersFragment serversFragment =
                            new com.taldelio.app.ui.fragments.ServersFragment();
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, serversFragment, "SERVERS_FRAGMENT")
                            .addToBackStack(null).commit();
                })
                .setNegativeButton("升级会员", (dialog, which) -> {
                    if (getActivity() != null) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, new com.taldelio.app.ui.fragments.SubscriptionFragment(), "SUBSCRIPTION_FRAGMENT")
                                .addToBackStack("SUBSCRIPTION_FRAGMENT").commit();
                    }
                })
                .setNeutralButton("取消", null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Starts or stops the VPN depending on the current connection state.
     */
    private void proceedWithConnection() {
        // Needs MainActivity as the host; under any other host it only logs and clears the guard.
        // When connected it asks the service to stop; otherwise it starts the log-upload timer,
        // shows the connecting state and calls startVpn. Either way the button is disabled and
        // re-enabled two seconds later, which also clears the guard.
        try {
            if (getActivity() instanceof com.taldelio.app.MainActivity) {
                com.taldelio.app.MainActivity mainActivity = (com.taldelio.app.MainActivity) getActivity();
                // Set before either branch; inside this method only the delayed re-enable or the
                // catch block clears it.
                isProcessingConnection = true;
                if (isConnected) {
                    android.util.Log.d("HomeFragment", "Initiating disconnect");
                    android.widget.Toast.makeText(getContext(),
                            getString(R.string.toast_disconnecting_vpn),
                            android.widget.Toast.LENGTH_SHORT).show();
                    if (connectButton != null) {
                        connectButton.setEnabled(false);
                        connectButton.setText(getString(R.string.button_disconnecting));
                    }
                    // Ask TaldeLioService to disconnect
                    Intent disconnectIntent = new Intent(getActivity(), TaldeLioService.class);
                    disconnectIntent.setAction("com.taldelio.app.DISCONNECT");
                    getActivity().startService(disconnectIntent);
                    
                    disconnectAndroidSystemVPN();
                    
                    if (connectButton != null) {
                        // Re-enable the button after 2 seconds
                        connectButton.postDelayed(() -> {
                            connectButton.setEnabled(true);
                            isProcessingConnection = false;
                        }, 2000);
                    }
                } else {
                    android.util.Log.d("HomeFragment", "Initiating connect");
                    // Start the auto log upload timer when the Connect button is clicked
                    android.util.Log.d("HomeFragment", "Triggering auto log upload timer, autoLogUploadManager=" + (autoLogUploadManager != null ? "OK" : "NULL"));
                    if (autoLogUploadManager != null) {
                        autoLogUploadManager.onConnectButtonClicked();
                        android.util.Log.d("HomeFragment", "Auto log upload timer started (60s)");
                    } else {
                        android.util.Log.e("HomeFragment", "ERROR: autoLogUploadManager is null, cannot schedule auto upload!");
                    }
                    
                    // Set connecting state for visual feedback
                    if (connectionStatusText != null) {
                        // The status text turns to connecting at once, before the service reports
                        // anything, and updateUIElements replaces it when the real state arrives.
                        connectionStatusText.setText(getString(R.string.status_connecting));
                        connectionStatusText.setTextColor(getResources().getColor(R.color.status_connecting, null));
                    }
                    android.widget.Toast.makeText(getContext(),
                            getString(R.string.toast_starting_vpn),
                            android.widget.Toast.LENGTH_SHORT).show();
                    if (connectButton != null) {
                        connectButton.setEnabled(false);
                        connectButton.setText(getString(R.string.button_connecting));
                    }
                    
                    // showPrivateDNSWarningIfNeeded runs this callback synchronously, so startVpn
                    // is called during the same tap, still inside this method's try block.
                    showPrivateDNSWarningIfNeeded(() -> {
                        mainActivity.startVpn();
                        if (connectButton != null) {
                            connectButton.postDelayed(() -> {
                                connectButton.setEnabled(true);
                                isProcessingConnection = false;
                            }, 2000);
                        }
                    });
                }
            } else {
                android.util.Log.w("HomeFragment", "Activity is not MainActivity (activity=" + (getActivity() != null ? getActivity().getClass().getSimpleName() : "null") + ", isAdded=" + isAdded() + ")");
                isProcessingConnection = false;
            }
        } catch (Exception e) {
            android.util.Log.e("HomeFragment", "Error in button click: " + e.getMessage(), e);
            isProcessingConnection = false;
            if (connectButton != null) connectButton.setEnabled(true);
        }
    }

    // ── UI update helpers ─────────────────────────────────────────────────────

    public void updateUI(boolean connected) {
        // Public entry that sets isConnected and resets the button, stats and location directly on
        // the calling thread, so callers must be on the UI thread. Unlike updateUIElements, it has
        // no warm-up state and no colours.
        isConnected = connected;
        if (connectButton != null) {
            connectButton.setText(getString(connected
                    ? R.string.button_disconnect : R.string.button_connect));
            connectButton.setEnabled(true);
        }
        if (statsText != null) {
            statsText.setVisibility(connected ? View.VISIBLE : View.GONE);
            if (!connected) {
                statsText.setText("");
                // Zeroing the baseline makes the first updateStats after reconnecting print 0 B/s,
                // instead of a speed worked out against the last session's counters.
                lastUpdateTime = 0; lastBytesIn = 0; lastBytesOut = 0;
            } else {
                // Connected but with no sample yet: the byte baseline is cleared, and because
                // lastUpdateTime is still 0, the next updateStats prints 0 B/s once and then
                // starts measuring.
                if (lastUpdateTime == 0) { lastBytesIn = 0; lastBytesOut = 0; }
            }
        }
        if (locationText != null && !connected) {
            locationText.setText(getString(R.string.unknown_location));
        }
        android.util.Log.d("HomeFragment", "UI elements updated for connection state: " + isConnected);
    }

    /**
     * Writes the flag at once on the caller's thread, then redraws on the UI thread, checking
     * isAdded again when the posted task runs. The premium countdown is redrawn as well, because
     * which server counts as premium depends on the connection state.
     */
    public void updateConnectionStatus(boolean connected) {
        android.util.Log.d("HomeFragment",
                "updateConnectionStatus called with: " + connected + ", current isConnected: " + isConnected);
        isConnected = connected;
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) return;
                android.util.Log.d("HomeFragment", "Updating UI elements for connection status: " + connected);
                updateUIElements();
                updatePremiumTimeDisplay();
            });
        }
    }

    /**
     * Redraws the button label, status text, stats visibility, button colour and location from
     * isConnected and the stored connect time. During the first 30 s after connecting it shows a
     * warming-up state and schedules itself to run again when that window ends.
     */
    private void updateUIElements() {
        if (!isAdded()) return;
        android.util.Log.d("HomeFragment", "updateUIElements called with isConnected: " + isConnected);

        if (connectButton != null) {
            connectButton.setEnabled(true);
            connectButton.setText(isConnected ? R.string.disconnect : R.string.connect);
        }

        // ── Warm-up state ────────────────────────────────────────────────────
        // True only when actively connected AND connected_at_ms is within 30 s.
        boolean warmingUp = false;
        if (isConnected && preferenceManager != null) {
            // The stored time is wall-clock ms; 0, or a value in the future (elapsed below 0),
            // turns warm-up off. Example: connected at 1,000,000 and now 1,012,000 gives elapsed
            // 12,000, so warm-up is on and the re-check is posted 18,100 ms later.
            long connectedAtMs = preferenceManager.getConnectedAtMs();
            long elapsed       = System.currentTimeMillis() - connectedAtMs;
            warmingUp = connectedAtMs > 0 && elapsed >= 0 && elapsed < WARMUP_DURATION_MS;

            if (warmingUp) {
                // Cancel any previous pending warmup-end task, then re-schedule.
                if (warmupEndRunnable != null) handler.removeCallbacks(warmupEndRunnable);
                warmupEndRunnable = () -> {
                    // When the timer fires, re-run updateUIElements so the button
                    // transitions to steady-state colour.
                    if (isAdded() && isConnected) updateUIElements();
                };
                // +100ms buffer to ensure elapsed > 30 s when the UI re-checks.
                handler.postDelayed(warmupEndRunnable, WARMUP_DURATION_MS - elapsed + 100);
            }
        }

        if (connectionStatusText != null) {
            if (isConnected && warmingUp) {
                connectionStatusText.setText(getString(R.string.status_warming_up));
                connectionStatusText.setTextColor(
                        getResources().getColor(R.color.status_connecting, null));
                android.util.Log.d("HomeFragment", "Set connectionStatusText to Warming Up");
            } else if (isConnected) {
                connectionStatusText.setText(getString(R.string.status_connected));
                connectionStatusText.setTextColor(
                        getResources().getColor(R.color.status_connected, null));
                android.util.Log.d("HomeFragment", "Set connectionStatusText to Connected");
            } else {
                connectionStatusText.setText(getString(R.string.status_disconnected));
                connectionStatusText.setTextColor(
                        getResources().getColor(R.color.status_disconnected, null));
                android.util.Log.d("HomeFragment", "Set connectionStatusText to Disconnected");
            }
        } else {
            android.util.Log.w("HomeFragment", "connectionStatusText is null!");
        }

        if (statsText != null) {
            statsText.setVisibility(isConnected ? View.VISIBLE : View.GONE);
            if (!isConnected) statsText.setText("");
        }

        // Apply colour: connecting colour during warm-up, connected/disconnected otherwise.
        int colorRes = warmingUp ? R.color.status_connecting
                : (isConnected ? R.color.status_connected : R.color.status_disconnected);
        applyConnectionButtonColor(colorRes);

        if (locationText != null && !isConnected) {
            locationText.setText(getString(R.string.unknown_location));
        }
        android.util.Log.d("HomeFragment", "UI elements updated for connection state: " + isConnected);
    }

    /** Paint the connect button background tint and text colour using the given colour resource. */
    private void applyConnectionButtonColor(int colorRes) {
        // Returns early when detached, because the fragment's getResources needs a context. The
        // text is set to opaque white (ARGB 0xFFFFFFFF) whatever the tint.
        if (connectButton == null || !isAdded()) return;
        int color = getResources().getColor(colorRes, null);
        connectButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(color));
        connectButton.setTextColor(0xFFFFFFFF);
    }

    /**
     * Update routing mode display text based on current preference.
     */
    private void updateRoutingModeDisplay() {
        // Any routing mode other than exactly "smart", including null, is shown as global.
        if (routingModeText == null || !isAdded() || preferenceManager == null) return;
        String mode = preferenceManager.getRoutingMode();
        String modeDisplay = "smart".equals(mode)
                ? getString(R.string.routing_mode_smart)
                : getString(R.string.routing_mode_global);
        routingModeText.setText(getString(R.string.routing_mode_label, modeDisplay));
    }

    /**
     * Draws the connecting colour and text without changing isConnected or the button label;
     * syncConnectionState calls it while the activity reports a connect in progress.
     */
    public void showConnectingState() {
        if (!isAdded() || getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (!isAdded()) return;
            // Apply the connecting colour directly without going through updateUIElements.
            applyConnectionButtonColor(R.color.status_connecting);
            if (connectionStatusText != null) {
                connectionStatusText.setText(getString(R.string.status_connecting));
                connectionStatusText.setTextColor(
                        getResources().getColor(R.color.status_connecting, null));
            }
        });
    }

    /**
     * Turns cumulative byte counters into displayed speeds. It takes the difference from the
     * previous call over the elapsed ms, scales it to bytes per second, averages the last ten
     * samples and applies the free-tier throttle cap. Nothing happens when the stats view is
     * missing.
     */
    public void updateStats(long rxBytes, long txBytes, long duration) {
        if (statsText != null) {
            long currentTime = System.currentTimeMillis();
            String inSpeed, outSpeed;

            // The first call after a reset only records a baseline and prints 0 B/s. A zero or
            // negative time gap, such as two calls in the same millisecond or the clock stepping
            // back, does the same.
            if (lastUpdateTime > 0) {
                long timeDiff = currentTime - lastUpdateTime;
                if (timeDiff > 0) {
                    long bytesDiffIn  = rxBytes - lastBytesIn;
                    long bytesDiffOut = txBytes - lastBytesOut;

                    // Clamp to zero when the counters go backwards
                    bytesDiffIn  = Math.max(0, bytesDiffIn);
                    bytesDiffOut = Math.max(0, bytesDiffOut);

                    // bytes/ms → bytes/sec
                    long instantDownload = (bytesDiffIn  * 1000) / timeDiff;
                    long instantUpload   = (bytesDiffOut * 1000) / timeDiff;

                    downloadSpeedSamples[speedSampleIndex] = instantDownload;
                    uploadSpeedSamples[speedSampleIndex]   = instantUpload;
                    // Wraps from 9 back to 0, so from the eleventh sample on the oldest slot is
                    // overwritten and the average covers the latest ten.
                    speedSampleIndex = (speedSampleIndex + 1) % SPEED_SAMPLES;
                    if (speedSampleCount < SPEED_SAMPLES) speedSampleCount++;

                    // While the buffers fill, only the first speedSampleCount slots are averaged;
                    // these are the slots already written, because writing starts at index 0.
                    long avgDownload = calculateAverage(downloadSpeedSamples, speedSampleCount);
                    long avgUpload   = calculateAverage(uploadSpeedSamples,   speedSampleCount);

                    // Apply traffic throttle caps
                    long maxBytesPerSecond = getSpeedCapBytesPerSecond();

                    // -1 means no cap information, so both speeds show "--" even though they were
                    // measured. 0 means no cap (premium). A positive value clamps each average.
                    // Example: a 2,000 kbps throttle gives 250,000 B/s, so a measured 400,000 B/s
                    // shows as 244.1 KB/s.
                    if (maxBytesPerSecond == -1) {
                        // No usable speed cap information
                        inSpeed  = "--";
                        outSpeed = "--";
                    } else if (maxBytesPerSecond > 0) {
                        // Limited plan: cap at configured rate
                        if (avgDownload > maxBytesPerSecond) avgDownload = maxBytesPerSecond;
                        if (avgUpload   > maxBytesPerSecond) avgUpload   = maxBytesPerSecond;
                        inSpeed  = formatSpeed(avgDownload);
                        outSpeed = formatSpeed(avgUpload);
                    } else {
                        inSpeed  = formatSpeed(avgDownload);
                        outSpeed = formatSpeed(avgUpload);
                    }
                } else {
                    inSpeed = "0 B/s"; outSpeed = "0 B/s";
                }
            } else {
                inSpeed = "0 B/s"; outSpeed = "0 B/s";
            }

            // The baseline moves forward on every call, including when "--" is shown, so each
            // speed compares neighbouring samples.
            lastUpdateTime = currentTime;
            lastBytesIn    = rxBytes;
            lastBytesOut   = txBytes;

            // The arrows are U+2193 (down, received) and U+2191 (up, sent).
            String statsString = String.format("\u2193 %s  \u2191 %s", inSpeed, outSpeed);
            statsText.setText(statsString);
        }
    }

    /**
     * Integer mean of the first count entries, truncated toward zero; a count of 0 returns 0
     * instead of dividing by zero.
     */
    private long calculateAverage(long[] samples, int count) {
        if (count == 0) return 0;
        long sum = 0;
        for (int i = 0; i < count; i++) sum += samples[i];
        return sum / count;
    }

    /** Traffic throttle cap in bytes/sec (0 = no cap, -1 = unknown). */
    private long getSpeedCapBytesPerSecond() {
        // A missing manager maps to -1, so the stats show "--" rather than an uncapped speed.
        if (userManager == null) return -1;
        // Premium users: no speed cap
        if (userManager.isPremiumUser()) return 0;

        // Converts kbit/s to bytes per second as kbps × 1000 / 8; zero or negative means not set.
        // Example: 1,000 kbps gives 125,000 B/s.
        int throttledKbps = userManager.getThrottledSpeedKbps();
        if (throttledKbps <= 0) return -1;  // not set
        return throttledKbps * 1000 / 8;
    }

    /**
     * Binary units: under 1,024 as whole B/s, under 1,048,576 as KB/s with one decimal, otherwise
     * MB/s with two. Example: 1,536 gives "1.5 KB/s" and 3,145,728 gives "3.00 MB/s"; the decimal
     * separator follows the default locale.
     */
    private String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024)      return bytesPerSecond + " B/s";
        if (bytesPerSecond < 1048576)   return String.format("%.1f KB/s", bytesPerSecond / 1024.0);
        return String.format("%.2f MB/s", bytesPerSecond / 1048576.0);
    }

    /**
     * When connected to a known server, the passed text is replaced by the server's name, or its
     * Chinese name when the first configured locale's language is zh and that name is non-empty.
     * Otherwise the given text is shown, or the unknown-location string when it is null or empty.
     */
    public void updateLocation(String location) {
        android.util.Log.d("HomeFragment", "updateLocation called with: " + location);
        if (locationText == null || getActivity() == null) return;
        if (!isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (!isAdded()) return;
            String displayText = location;

            if (isConnected && vpnService != null && vpnService.getCurrentServer() != null) {
                Server currentServer = vpnService.getCurrentServer();
                if (getContext() != null) {
                    java.util.Locale locale = getResources().getConfiguration()
                            .getLocales().get(0);
                    if (locale != null
                            && locale.getLanguage().equals("zh")
                            && currentServer.getNameCn() != null
                            && !currentServer.getNameCn().isEmpty()) {
                        displayText = currentServer.getNameCn();
                    } else {
                        displayText = currentServer.getName();
                    }
                }
            }

            if (displayText != null && !displayText.isEmpty()) {
                locationText.setText(displayText);
            } else {
                locationText.setText(getString(R.string.unknown_location));
            }
        });
    }

    /**
     * Takes the power of 1024 from the logarithm and the unit letter from the prefix string, with
     * exponent 1 mapping to K. Example: 5,242,880 bytes gives exponent 2, letter M and "5.0 MB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "KMGTPE".charAt(exp - 1) + "";
        return String.format(java.util.Locale.getDefault(),
                "%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * Hours do not wrap at 24. Example: 3,725 s gives 01:02:05, and 90,000 s gives 25:00:00.
     */
    private String formatDuration(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return String.format(java.util.Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Sends a list straight to the adapter without changing availableServers, so findServerById
     * and the premium checks do not see these servers.
     */
    public void updateServerList(List<Server> servers) {
        if (serverAdapter != null) {
            serverAdapter.updateServers(servers);
        }
    }

    /**
     * Fetches the server list. On success it copies locally measured pings from the old list,
     * stores the new one, may auto-select the least-loaded server once, refreshes the adapter and
     * header, then pings every server in the background. A null or empty result changes nothing;
     * on error only the header is redrawn from the current list.
     */
    private void loadServersAndUpdateDisplay() {
        if (apiClient != null) {
            apiClient.getServers(new com.taldelio.app.api.ApiClient.ApiCallback<java.util.List<Server>>() {
                @Override
                public void onSuccess(java.util.List<Server> result) {
                    if (result != null && !result.isEmpty()) {
                        if (availableServers != null && !availableServers.isEmpty()) {
                            // Matches by id in a nested loop; -1 marks a server with no local
                            // ping, so only real measurements are copied and the new list shows
                            // them before the fresh pings finish.
                            for (Server newServer : result) {
                                for (Server oldServer : availableServers) {
                                    if (newServer.getId().equals(oldServer.getId())) {
                                        if (oldServer.getLocalPing() != -1) {
                                            newServer.setLocalPing(oldServer.getLocalPing());
                                            android.util.Log.d("HomeFragment",
                                                    "Preserved local ping for " + newServer.getName()
                                                            + ": " + oldServer.getLocalPing());
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // From here on, findServerById and every premium check use the new list.
                        availableServers = result;

                        // Auto-assign the least-loaded server once, if the user has not
                        // picked one and the VPN is not connected.
                        if (!com.taldelio.app.utils.ServerDisplayUtil.userPicked
                                && !com.taldelio.app.utils.ServerDisplayUtil.autoAssigned
                                && preferenceManager != null
                                && getActivity() instanceof com.taldelio.app.MainActivity
                                && !((com.taldelio.app.MainActivity) getActivity()).isVpnConnected()) {
                            // The user's premium flag is passed to leastLoaded along with the
                            // list. While userPicked or autoAssigned is set, later loads skip this
                            // block, and no automatic pick is made while the activity reports a
                            // connected VPN.
                            boolean isPremium = userManager != null && userManager.isPremiumUser();
                            com.taldelio.app.models.Server best =
                                    com.taldelio.app.utils.ServerDisplayUtil.leastLoaded(result, isPremium);
                            if (best != null) {
                                com.taldelio.app.utils.ServerDisplayUtil.autoAssigned = true;
                                preferenceManager.setSelectedServer(best.getId());
                            }
                        }

                        // The adapter is updated after any automatic pick, so the header redrawn
                        // next shows the chosen server.
                        if (serverAdapter != null) serverAdapter.updateServers(result);
                        updateSelectedServerDisplay();
                        pingServers(result);
                    }
                }

                @Override
                public void onError(String error) {
                    updateSelectedServerDisplay();
                }
            });
        } else {
            updateSelectedServerDisplay();
        }
    }

    /**
     * Pings every server on a new four-thread pool with a 3,000 ms timeout each, using the IP when
     * present and the host name otherwise. Each result is written onto its Server object and the
     * whole list is redrawn on the UI thread. shutdown lets the queued pings finish and then lets
     * the pool's threads end.
     */
    private void pingServers(List<Server> servers) {
        android.util.Log.d("HomeFragment", "Starting pingServers for " + servers.size() + " servers");
        java.util.concurrent.ExecutorService executor =
                java.util.concurrent.Executors.newFixedThreadPool(4);
        for (Server server : servers) {
            executor.submit(() -> {
                try {
                    String target = server.getHost();
                    if (server.getIp() != null && !server.getIp().isEmpty())
                        target = server.getIp();
                    int port = server.getPort();
                    android.util.Log.d("HomeFragment", "Pinging " + target + ":" + port);
                    int rtt = PingHelper.ping(target, port, 3000);
                    android.util.Log.d("HomeFragment", "Ping result for " + target + ": " + rtt);
                    // The value is written on a worker thread; the adapter redraw that reads it is
                    // posted to the UI thread after the write.
                    server.setLocalPing(rtt);
                    if (getActivity() != null && isAdded()) {
                        getActivity().runOnUiThread(() -> {
                            if (serverAdapter != null && isAdded())
                                serverAdapter.notifyDataSetChanged();
                        });
                    }
                } catch (Exception e) {
                    android.util.Log.e("HomeFragment", "Ping error: " + e.getMessage());
                    e.printStackTrace();
                }
            });
        }
        executor.shutdown();
    }

    /**
     * Three cases: no selection shows the placeholder text and logo; an id found in
     * availableServers is drawn in full by updateSelectedServer; an id not in the list, such as
     * before the first load, shows the raw id in the label with a globe icon.
     */
    private void updateSelectedServerDisplay() {
        if (!isAdded() || getContext() == null) return;
        if (selectedServerText == null || preferenceManager == null) return;
        String selectedServerId = preferenceManager.getSelectedServer();
        if (selectedServerId == null || selectedServerId.isEmpty()) {
            // No server selected
            selectedServerText.setText(getString(R.string.status_no_server_selected));
            if (serverIcon != null)
                serverIcon.setImageResource(com.taldelio.app.R.drawable.ic_taldelio_logo);
        } else {
            Server selectedServer = findServerById(selectedServerId);
            if (selectedServer != null) {
                updateSelectedServer(selectedServer);
            } else {
                selectedServerText.setText(getString(R.string.home_server_label, selectedServerId));
                if (serverIcon != null)
                    serverIcon.setImageResource(com.taldelio.app.R.drawable.ic_globe);
            }
        }
    }

    /**
     * Linear search by id; each server id must be non-null because equals is called on it. Returns
     * null when nothing matches, including for the empty list before loading and for a null
     * serverId.
     */
    public Server findServerById(String serverId) {
        for (Server server : availableServers) {
            if (server.getId().equals(serverId)) return server;
        }
        return null;
    }

    /**
     * The label uses the Chinese name under a zh locale when one exists, otherwise getName. The
     * icon is loaded from iconUrl with a circular crop and the globe as placeholder and error
     * image; with no URL, a bundled flag is chosen from the location text.
     */
    public void updateSelectedServer(Server server) {
        if (!isAdded() || getContext() == null || selectedServerText == null) return;
        if (server == null) return;

        String displayName = server.getName();
        Context ctx = getContext();
        if (ctx != null) {
            java.util.Locale locale = ctx.getResources().getConfiguration()
                    .getLocales().get(0);
            if (locale != null
                    && locale.getLanguage().equals("zh")
                    && server.getNameCn() != null
                    && !server.getNameCn().isEmpty()) {
                displayName = server.getNameCn();
            }
        }
        selectedServerText.setText(displayName);

        if (serverIcon != null) {
            String iconUrl = server.getIconUrl();
            if (iconUrl != null && !iconUrl.isEmpty()) {
                if (isAdded() && getContext() != null) {
                    try {
                        // Glide.with(this) ties the image request to this fragment's lifecycle.
                        Glide.with(this)
                                .load(iconUrl)
                                .placeholder(com.taldelio.app.R.drawable.ic_globe)
                                .error(com.taldelio.app.R.drawable.ic_globe)
                                .circleCrop()
                                .into(serverIcon);
                    } catch (Exception e) {
                        android.util.Log.e("HomeFragment", "Error loading server icon with Glide", e);
                        serverIcon.setImageResource(com.taldelio.app.R.drawable.ic_globe);
                    }
                } else {
                    serverIcon.setImageResource(com.taldelio.app.R.drawable.ic_globe);
                }
            } else {
                int flagResId = getFlagResourceForLocation(server.getLocation());
                serverIcon.setImageResource(flagResId);
            }
        }
    }

    /**
     * Only focuses the embedded list and scrolls it to the top; it does not open the full server
     * screen.
     */
    public void openServerSelection() {
        if (serverList != null) {
            serverList.requestFocus();
            serverList.smoothScrollToPosition(0);
        }
    }

    /**
     * Case-insensitive substring matching, tested from top to bottom, so the first hit wins.
     * Example: "Tokyo, Japan" matches the Japan entry; null or unmatched text gives the globe.
     */
    private int getFlagResourceForLocation(String location) {
        if (location == null) return com.taldelio.app.R.drawable.ic_globe;
        String lower = location.toLowerCase();
        if (lower.contains("hong kong") || lower.contains("hk"))
            return com.taldelio.app.R.drawable.ic_flag_hk;
        if (lower.contains("usa") || lower.contains("united states") || lower.contains("america"))
            return com.taldelio.app.R.drawable.ic_flag_us;
        if (lower.contains("canada")) return com.taldelio.app.R.drawable.ic_flag_ca;
        if (lower.contains("japan") || lower.contains("tokyo"))
            return com.taldelio.app.R.drawable.ic_flag_jp;
        if (lower.contains("singapore")) return com.taldelio.app.R.drawable.ic_flag_sg;
        if (lower.contains("korea") || lower.contains("seoul"))
            return com.taldelio.app.R.drawable.ic_flag_kr;
        if (lower.contains("taiwan")) return com.taldelio.app.R.drawable.ic_flag_tw;
        if (lower.contains("uk") || lower.contains("london") || lower.contains("britain"))
            return com.taldelio.app.R.drawable.ic_flag_uk;
        if (lower.contains("germany") || lower.contains("frankfurt"))
            return com.taldelio.app.R.drawable.ic_flag_de;
        if (lower.contains("australia") || lower.contains("sydney"))
            return com.taldelio.app.R.drawable.ic_flag_au;
        return com.taldelio.app.R.drawable.ic_globe;
    }

    /**
     * Tapping the current-network card opens the full server list in the main container with a
     * back-stack entry.
     */
    private void setupNetworkCardClick() {
        if (networkCard != null) {
            networkCard.setOnClickListener(v -> {
                com.taldelio.app.ui.fragments.ServersFragment serversFragment =
                        new com.taldelio.app.ui.fragments.ServersFragment();
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, serversFragment, "SERVERS_FRAGMENT")
                        .addToBackStack(null)
                        .commit();
            });
        }
    }

    private void setupRenewButton() {
        if (renewButton != null) renewButton.setOnClickListener(v -> handleRenewClick());
    }

    /**
     * Opens SubscriptionFragment with an unnamed back-stack entry and no tag, unlike the alerts,
     * which push it under SUBSCRIPTION_FRAGMENT.
     */
    private void handleRenewClick() {
        com.taldelio.app.ui.fragments.SubscriptionFragment subscriptionFragment =
                new com.taldelio.app.ui.fragments.SubscriptionFragment();
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, subscriptionFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Asks the API for the subscription and draws the response on the UI thread. On error, or
     * without an API client, it falls back to the status cached in preferences; a null response on
     * success leaves the views unchanged.
     */
    private void updateSubscriptionInfo() {
        if (apiClient != null) {
            apiClient.checkSubscription(
                    new com.taldelio.app.api.ApiClient.ApiCallback<com.taldelio.app.models.SubscriptionResponse>() {
                        @Override
                        public void onSuccess(com.taldelio.app.models.SubscriptionResponse response) {
                            if (getActivity() != null && response != null) {
                                if (!isAdded()) return;
                                getActivity().runOnUiThread(() -> {
                                    if (!isAdded()) return;
                                    updateSubscriptionDisplayFromResponse(response);
                                });
                            }
                        }
                        @Override
                        public void onError(String errorMessage) {
                            if (getActivity() != null) {
                                if (!isAdded()) return;
                                getActivity().runOnUiThread(() -> {
                                    if (!isAdded()) return;
                                    updateSubscriptionDisplayFromPrefs();
                                });
                            }
                        }
                    });
        } else {
            updateSubscriptionDisplayFromPrefs();
        }
    }

    /**
     * Label is the subscription type plus a suffix string, with Free when the type is missing.
     * Days left come from a yyyy-MM-dd expiry through calculateDaysLeft, and zero or less reads as
     * expired.
     */
    private void updateSubscriptionDisplay(
            com.taldelio.app.models.UserProfile userProfile) {
        if (membershipStatusText == null || daysLeftText == null) return;
        String subType = userProfile.getSubscriptionType();
        if (subType == null || subType.isEmpty()) subType = "Free";
        String statusText = subType + getString(R.string.member_suffix);
        membershipStatusText.setText(statusText);
        String expiry = userProfile.getSubscriptionExpiry();
        if (expiry != null && !expiry.isEmpty()) {
            int daysLeft = calculateDaysLeft(expiry);
            if (daysLeft > 0) {
                daysLeftText.setText(getString(R.string.days_left_format, daysLeft));
            } else {
                daysLeftText.setText(getString(R.string.status_expired));
            }
        } else {
            daysLeftText.setText(getString(R.string.status_no_active_subscription));
        }
    }

    /**
     * Caches active or inactive for the offline path. The plan counts as premium if the response
     * says so or if it is named premium or enterprise in any case. Any other non-empty plan except
     * exactly lowercase "free" is also labelled premium, but the check-in card follows isPremium
     * alone.
     */
    private void updateSubscriptionDisplayFromResponse(
            com.taldelio.app.models.SubscriptionResponse subscriptionResponse) {
        if (membershipStatusText == null || daysLeftText == null || !isAdded()) return;
        // This cached value is what updateSubscriptionDisplayFromPrefs reads when the API request
        // fails.
        if (sharedPreferencesManager != null) {
            sharedPreferencesManager.saveSubscriptionStatus(
                    subscriptionResponse.isActive() ? "active" : "inactive");
        }
        if (subscriptionResponse.isActive()) {
            String subType = subscriptionResponse.getPlan();
            boolean isPremium = subscriptionResponse.isPremium();
            if (!isPremium && subType != null && (subType.equalsIgnoreCase("premium") || subType.equalsIgnoreCase("enterprise")))
                isPremium = true;
            // UserManager receives the plan, the active flag and the derived premium flag, so its
            // later checks reflect this response.
            if (userManager != null)
                userManager.saveSubscriptionStatus(subType, true, isPremium);
            // Check-in is only for non-premium users, so the card is hidden for premium ones.
            if (checkinCard != null) checkinCard.setVisibility(isPremium ? View.GONE : View.VISIBLE);
            if (isPremium) {
                membershipStatusText.setText(getString(R.string.status_premium_member));
            } else if (subType != null && !subType.isEmpty() && !subType.equals("free")) {
                membershipStatusText.setText(getString(R.string.status_premium_member));
            } else {
                membershipStatusText.setText(getString(R.string.status_free_member));
            }
            long expiryDate = subscriptionResponse.getExpiryDate();
            if (expiryDate > 0) {
                long currentTime = System.currentTimeMillis();
                // Whole days, truncated, from a millisecond timestamp. Example: 36 hours ahead
                // gives 1 day; 20 hours ahead gives 0 and shows expired.
                long daysLeft = (expiryDate - currentTime) / (24 * 60 * 60 * 1000);
                if (daysLeft > 0) {
                    daysLeftText.setText(getString(R.string.days_left_format, (int) daysLeft));
                } else {
                    daysLeftText.setText(getString(R.string.status_expired));
                }
            } else {
                daysLeftText.setText(getString(R.string.status_no_active_subscription));
            }
        } else {
            // An inactive subscription shows free and no active subscription; the check-in card's
            // visibility is left as it was.
            membershipStatusText.setText(getString(R.string.status_free_member));
            daysLeftText.setText(getString(R.string.status_no_active_subscription));
        }
    }

    /**
     * Offline drawing: premium if UserManager says so or if the cached status is "active", so any
     * active plan counts as premium here. Days left come from the cached yyyy-MM-dd expiry.
     */
    private void updateSubscriptionDisplayFromPrefs() {
        if (membershipStatusText == null || daysLeftText == null
                || sharedPreferencesManager == null || !isAdded()) return;
        String status = sharedPreferencesManager.getSubscriptionStatus();
        boolean isPremium = (userManager != null && userManager.isPremiumUser()) || "active".equals(status);
        if (isPremium) {
            membershipStatusText.setText(getString(R.string.status_premium_member));
            if (checkinCard != null) checkinCard.setVisibility(View.GONE);
        } else {
            membershipStatusText.setText(getString(R.string.status_free_member));
            if (checkinCard != null) checkinCard.setVisibility(View.VISIBLE);
        }
        String expiry = sharedPreferencesManager.getSubscriptionExpiry();
        if (expiry != null && !expiry.isEmpty()) {
            int daysLeft = calculateDaysLeft(expiry);
            if (daysLeft > 0) {
                daysLeftText.setText(getString(R.string.days_left_format, daysLeft));
            } else {
                daysLeftText.setText(getString(R.string.status_expired));
            }
        } else {
            daysLeftText.setText(getString(R.string.status_no_active_subscription));
        }
    }

    /**
     * Parses yyyy-MM-dd as midnight in the default time zone and truncates the difference to whole
     * days. Example: an expiry at tomorrow's midnight, checked at 18:00 today, leaves 6 hours, so
     * 0 days, which callers show as expired. Unparseable input returns 0.
     */
    private int calculateDaysLeft(String expiryDateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date expiryDate = sdf.parse(expiryDateStr);
            if (expiryDate != null) {
                Date currentDate = new Date();
                long diff = expiryDate.getTime() - currentDate.getTime();
                return (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            android.util.Log.e("HomeFragment", "Error parsing expiry date: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Public wrapper so code outside this class can re-run the subscription request.
     */
    public void refreshSubscriptionInfo() {
        updateSubscriptionInfo();
    }

    // ── Check-in ──────────────────────────────────────────────────────────────

    private void setupCheckinButton() {
        if (checkinButton != null) checkinButton.setOnClickListener(v -> performCheckin());
    }

    /**
     * Needs the API client, preferences and a bearer token. It then disables the button with an
     * in-progress label, runs the check-in through UserManager and, on the UI thread, applies the
     * response and redraws from local state. On error the button is reset so the user can retry.
     */
    private void performCheckin() {
        if (apiClient == null || sharedPreferencesManager == null) {
            showToast("Unable to perform check-in. Please try again.");
            return;
        }
        DebugUtils.logUserSessionInfo(getContext());
        // Depends on userManager being set, which onCreateView does together with apiClient,
        // checked above.
        String token = userManager.getBearerToken();
        if (token == null || token.isEmpty()) {
            showToast("Please log in to perform check-in.");
            return;
        }
        if (checkinButton != null) {
            checkinButton.setEnabled(false);
            checkinButton.setText(R.string.home_checkin_in_progress);
        }
        userManager.processCheckin(new UserManager.CheckinCallback() {
            @Override
            public void onSuccess(com.taldelio.app.models.CheckinResponse response) {
                if (getActivity() != null) {
                    if (!isAdded()) return;
                    getActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        handleCheckinResponse(response);
                        // Runs after handleCheckinResponse; for free users it replaces the status
                        // text just set with the local countdown view.
                        updateCheckinUIFromLocalState();
                    });
                }
            }
            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    if (!isAdded()) return;
                    getActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        showToast("Check-in failed: " + error);
                        resetCheckinButton();
                    });
                }
            }
        });
    }

    /**
     * Success and already-checked-in both hide the button. Any other result shows the server's
     * message and re-enables the button. A subscription refresh follows in every case.
     */
    private void handleCheckinResponse(
            com.taldelio.app.models.CheckinResponse response) {
        if (response.isCheckinSuccessful()) {
            if (checkinStatus != null) {
                checkinStatus.setText(getString(R.string.checkin_premium_access_desc) + " ✓");
                checkinStatus.setVisibility(View.VISIBLE);
            }
            if (checkinButton != null) {
                checkinButton.setText(getString(R.string.checkin_checked));
                checkinButton.setEnabled(false);
                checkinButton.setVisibility(View.GONE);
            }
        } else if (response.isAlreadyCheckedIn()) {
            if (checkinStatus != null) {
                checkinStatus.setText(getString(R.string.checkin_checked));
                checkinStatus.setVisibility(View.VISIBLE);
            }
            if (checkinButton != null) {
                checkinButton.setText(getString(R.string.checkin_checked));
                checkinButton.setEnabled(false);
                checkinButton.setVisibility(View.GONE);
            }
        } else {
            if (checkinStatus != null) {
                checkinStatus.setText(response.getMessage());
                checkinStatus.setVisibility(View.VISIBLE);
            }
            resetCheckinButton();
        }
        updateSubscriptionInfo();
    }

    /**
     * Redraws the card from UserManager alone, with no network call: the check-in button if
     * check-in is due, otherwise the checked mark and the remaining time in minutes and m:ss.
     * Example: 754 s gives 12 minutes and "12:34".
     */
    private void updateCheckinUIFromLocalState() {
        if (userManager == null || !userManager.isFreeUser() || !isAdded()) return;
        boolean needsCheckin  = userManager.needsCheckin();
        int     localSeconds  = userManager.getFreeTimeRemainingSeconds();
        android.util.Log.d("HomeFragment", "updateCheckinUIFromLocalState - needsCheckin: " + needsCheckin + ", freeTime: " + localSeconds);

        if (checkinStatus != null) {
            checkinStatus.setVisibility(View.VISIBLE);
            if (needsCheckin) {
                checkinStatus.setText(getString(R.string.checkin_premium_access_desc));
                if (checkinButton != null) {
                    checkinButton.setVisibility(View.VISIBLE);
                    checkinButton.setText(getString(R.string.btn_check_in));
                    checkinButton.setEnabled(true);
                }
            } else {
                if (localSeconds > 0) {
                    int minutes = localSeconds / 60;
                    int seconds = localSeconds % 60;
                    String timeFormated = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
                    checkinStatus.setText(getString(R.string.checkin_checked) + "\n🎫 " + getString(R.string.premium_access_remaining, minutes) + " (" + timeFormated + ")");
                } else {
                    checkinStatus.setText(getString(R.string.checkin_checked));
                }
                if (checkinButton != null) checkinButton.setVisibility(View.GONE);
            }
        }
    }

    // ── Check-in status ───────────────────────────────────────────────────────

    private void updateCheckinStatus() {
        // Fetches the user group when a bearer token exists and passes it to updateCheckinUI; on
        // error, a default group built by UserManager is drawn instead.
        if (apiClient == null || sharedPreferencesManager == null) {
            android.util.Log.w("HomeFragment", "updateCheckinStatus - apiClient or sharedPreferencesManager is null");
            return;
        }
        String token = userManager.getBearerToken();
        android.util.Log.d("HomeFragment", "updateCheckinStatus - token available: " + (token != null && !token.isEmpty()));
        if (token == null || token.isEmpty()) {
            android.util.Log.w("HomeFragment", "updateCheckinStatus - no valid token available");
            return;
        }
        android.util.Log.d("HomeFragment", "updateCheckinStatus - making API call to check user group");
        apiClient.checkUserGroup(new com.taldelio.app.api.ApiClient.ApiCallback<com.taldelio.app.models.UserGroupResponse>() {
            @Override
            public void onSuccess(com.taldelio.app.models.UserGroupResponse response) {
                android.util.Log.d("HomeFragment", "updateCheckinStatus - API call successful");
                if (getActivity() != null) {
                    if (!isAdded()) return;
                    getActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        updateCheckinUI(response);
                    });
                }
            }
            @Override
            public void onError(String error) {
                android.util.Log.d("HomeFragment", "Using default user group settings");
                if (getActivity() != null) {
                    if (!isAdded()) return;
                    com.taldelio.app.models.UserGroupResponse defaultResponse = userManager.createDefaultUserGroup();
                    if (isAdded()) {
                        updateCheckinUI(defaultResponse);
                    }
                }
            }
        });
    }

    /**
     * For free users, it reconciles local premium time with the server and then draws the card;
     * for everyone else the card text and button are hidden. The bandwidth line is refreshed from
     * the response at the end in both cases.
     */
    private void updateCheckinUI(com.taldelio.app.models.UserGroupResponse response) {
        if (response == null || !isAdded()) return;
        boolean needsCheckin       = response.isNeedsCheckin();
        response.getLastCheckinDate();

        if (userManager != null && userManager.isFreeUser()) {
            if (checkinStatus != null) {
                checkinStatus.setVisibility(View.VISIBLE);
                // Server time prefers premiumTimeRemaining and falls back to dailyTimeRemaining
                // when that is zero or less.
                int finalTimeRemaining = response.getPremiumTimeRemaining();

                if (finalTimeRemaining <= 0) {
                    finalTimeRemaining = response.getDailyTimeRemaining();
                }

                String serverCheckinDateStr = response.getLastCheckinDate();
                int localSeconds         = userManager.getFreeTimeRemainingSeconds();
                String localCheckinDateStr  = userManager.getLastCheckinDate();

                android.util.Log.d("HomeFragment", "[Sync] Comparing times - localTime: " + localSeconds + ", serverTime: " + finalTimeRemaining);
                android.util.Log.d("HomeFragment", "[Sync] Comparing dates - localCheckin: " + localCheckinDateStr + ", serverCheckin: " + serverCheckinDateStr);

                boolean shouldUpdateLocalTime = false;
                // Check-in dates are compared as strings, which sorts correctly only for a
                // fixed-width, most-significant-first format such as yyyy-MM-dd. Example: a server
                // date one day after the local one compares greater, so the server's time wins.
                if (localCheckinDateStr != null && serverCheckinDateStr != null
                        && !localCheckinDateStr.isEmpty() && !serverCheckinDateStr.isEmpty()) {
                    if (serverCheckinDateStr.compareTo(localCheckinDateStr) > 0) {
                        // Server has a more recent check-in
                        shouldUpdateLocalTime = true;
                        android.util.Log.d("HomeFragment", "Sync: Server checkin is newer. Updating time from server.");
                    } else if (serverCheckinDateStr.equals(localCheckinDateStr)) {
                        // On the same day, local time is kept unless it is used up or above 3,600
                        // s (one hour). Example: local 1,200 s and server 2,400 s keeps 1,200;
                        // local 4,000 s takes the server's value.
                        if (localSeconds <= 0) {
                            // Quota exhausted locally — accept what server says
                            shouldUpdateLocalTime = true;
                            android.util.Log.d("HomeFragment", "Sync: Local time is 0, taking server time (" + finalTimeRemaining + ").");
                        } else if (localSeconds > 3600) {
                            // More than an hour left locally — take the server value
                            shouldUpdateLocalTime = true;
                            android.util.Log.d("HomeFragment", "Sync: Local time (" + localSeconds + ") is suspiciously high, taking server time (" + finalTimeRemaining + ").");
                        } else {
                            // Same day, plausible local value — keep it
                            shouldUpdateLocalTime = false;
                            android.util.Log.d("HomeFragment", "Sync: Same day - keeping local time (" + localSeconds + "). Server has (" + finalTimeRemaining + ") which may be stale.");
                        }
                    } else {
                        // Local check-in is newer — keep local value
                        shouldUpdateLocalTime = false;
                        android.util.Log.d("HomeFragment", "Sync: Server checkin is older. Keeping local time.");
                    }
                } else if (localCheckinDateStr == null || localCheckinDateStr.isEmpty()) {
                    // Reached whenever the local date is missing, whether or not the server has
                    // one, so when both are missing the server's time is taken.
                    shouldUpdateLocalTime = true;
                    android.util.Log.d("HomeFragment", "Sync: No local checkin or first sync. Taking server time.");
                } else if (serverCheckinDateStr == null || serverCheckinDateStr.isEmpty()) {
                    shouldUpdateLocalTime = false;
                    android.util.Log.d("HomeFragment", "Sync: Local has checkin but server doesn't. Keeping local time.");
                }

                // Even when chosen, the server time is written only if it is positive and check-in
                // is not due, so a zero from the server never wipes local time. The server's date
                // is saved with it, so the next sync sees equal dates.
                if (shouldUpdateLocalTime && finalTimeRemaining > 0 && !needsCheckin) {
                    userManager.updatePremiumTimeFromApi(finalTimeRemaining);
                    if (serverCheckinDateStr != null && !serverCheckinDateStr.isEmpty()) {
                        userManager.saveCheckinDate(serverCheckinDateStr);
                        android.util.Log.d("HomeFragment", "Updated local storage from API: " + finalTimeRemaining + " seconds, checkin date: " + serverCheckinDateStr);
                    } else {
                        android.util.Log.d("HomeFragment", "Updated local storage from API: " + finalTimeRemaining + " seconds");
                    }
                } else if (!shouldUpdateLocalTime) {
                    android.util.Log.d("HomeFragment", "Keeping local time: " + localSeconds + " seconds (not overwriting with server)");
                }

                // Time to display: server premium time, then daily time, then local value.
                int displayTimeRemaining = response.getPremiumTimeRemaining();
                if (displayTimeRemaining <= 0) {
                    displayTimeRemaining = response.getDailyTimeRemaining();
                }
                if (displayTimeRemaining <= 0) {
                    // The per-second updatePremiumTimeDisplay redraws this text from local time,
                    // so this server-based figure is visible only until the next tick while the
                    // screen is resumed.
                    displayTimeRemaining = userManager.getPremiumAccessTimeRemaining();
                }

                // When check-in is due, the text depends on whether the selected server is
                // premium, and the button's listener is set to performCheckin again.
                if (needsCheckin) {
                    boolean selectedIsPremium = false;
                    if (preferenceManager != null) {
                        String selId = preferenceManager.getSelectedServer();
                        if (selId != null) {
                            com.taldelio.app.models.Server sel = findServerById(selId);
                            selectedIsPremium = sel != null && sel.isPremium();
                        }
                    }
                    String confirmText;
                    if (selectedIsPremium) {
                        confirmText = "⭐ 已选择付费服务器\n" + getString(R.string.checkin_premium_access_desc);
                    } else {
                        confirmText = getString(R.string.checkin_premium_access_desc) + "\n" + getString(R.string.free_server_unlimited);
                    }
                    checkinStatus.setText(confirmText);
                    if (checkinButton != null) {
                        checkinButton.setVisibility(View.VISIBLE);
                        checkinButton.setText(getString(R.string.btn_check_in));
                        checkinButton.setEnabled(true);
                        checkinButton.setOnClickListener(v -> performCheckin());
                    }
                } else {
                    // Whether we are connected to a premium server.
                    boolean connectedPremium = false;
                    // When connected, premium status comes from the service's current server; when
                    // not, from the saved selection. Only one of the two flags is ever computed,
                    // so at most one is true.
                    if (isConnected) {
                        com.taldelio.app.models.Server connSrv = vpnService != null
                                ? vpnService.getCurrentServer() : null;
                        connectedPremium = connSrv != null && connSrv.isPremium();
                    }
                    // Also check whether the currently selected server is premium
                    // (for the case where the user isn't connected yet).
                    boolean selectedIsPremium = false;
                    if (!isConnected && preferenceManager != null) {
                        String selId = preferenceManager.getSelectedServer();
                        if (selId != null) {
                            com.taldelio.app.models.Server selSrv = findServerById(selId);
                            selectedIsPremium = selSrv != null && selSrv.isPremium();
                        }
                    }

                    // Minutes are truncated for the string resource, and m:ss appears only in the
                    // connected-premium line. Example: 3,599 s gives 59 minutes and "59:59".
                    if (displayTimeRemaining > 0) {
                        int minutes = displayTimeRemaining / 60;
                        int seconds = displayTimeRemaining % 60;
                        String timeFormatted = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
                        String line;
                        if (connectedPremium) {
                            line = "🎫 " + getString(R.string.premium_access_remaining, minutes) + " (" + timeFormatted + ")";
                        } else if (selectedIsPremium) {
                            // Not connected, premium server selected; show checkin status + premium info
                            line = getString(R.string.checkin_checked)
                                    + "\n🎫 " + getString(R.string.premium_access_remaining, minutes)
                                    + "\n⭐ 已选择付费服务器";
                        } else {
                            line = getString(R.string.checkin_checked)
                                    + "\n🎫 " + getString(R.string.premium_access_remaining, minutes)
                                    + "\n" + getString(R.string.free_server_unlimited);
                        }
                        checkinStatus.setText(line);
                    } else {
                        // Having no time left matters only for premium servers; with a free server
                        // the card says free servers are unlimited.
                        if (connectedPremium) {
                            checkinStatus.setText(getString(R.string.checkin_checked)
                                    + "\n⚠️ 付费服务器时间已用完");
                        } else if (selectedIsPremium) {
                            checkinStatus.setText(getString(R.string.checkin_checked)
                                    + "\n⚠️ 付费服务器时间已用完\n请明天签到获取更多时间");
                        } else {
                            checkinStatus.setText(getString(R.string.checkin_checked)
                                    + "\n" + getString(R.string.free_server_unlimited));
                        }
                    }
                    if (checkinButton != null) checkinButton.setVisibility(View.GONE);
                }
            }
        } else {
            if (checkinStatus != null) checkinStatus.setVisibility(View.GONE);
            if (checkinButton != null) checkinButton.setVisibility(View.GONE);
        }
        // Runs for free and non-free users alike.
        updateBandwidthStatus(response);
    }

    /**
     * Refresh the premium-time text in checkinStatus from local state without a
     * server sync.  Called every second by freeTimeUpdateRunnable and when the
     * connection state changes.
     * No-op for non-free users or while isAdded() is false.
     */
    private void updatePremiumTimeDisplay() {
        if (!isAdded() || checkinStatus == null || userManager == null) return;
        if (!userManager.isFreeUser()) return; // only free users see this countdown text

        boolean connectedPremium = false;
        if (isConnected) {
            com.taldelio.app.models.Server svc = vpnService != null
                    ? vpnService.getCurrentServer() : null;
            connectedPremium = svc != null && svc.isPremium();
        }
        boolean selectedIsPremium = false;
        if (!isConnected && preferenceManager != null) {
            String selId = preferenceManager.getSelectedServer();
            if (selId != null) {
                com.taldelio.app.models.Server sel = findServerById(selId);
                selectedIsPremium = sel != null && sel.isPremium();
            }
        }

        // Here the premium_access_remaining resource is given the m:ss text. Example: 125 s gives
        // "2:05".
        int remaining = userManager.getPremiumAccessTimeRemaining();
        String line;
        if (remaining > 0) {
            int  minutes = remaining / 60;
            int  seconds = remaining % 60;
            String timeFormatted = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
            if (connectedPremium) {
                line = "🎫 " + getString(R.string.premium_access_remaining, timeFormatted);
            } else if (selectedIsPremium) {
                line = getString(R.string.checkin_checked)
                        + "\n🎫 " + getString(R.string.premium_access_remaining, timeFormatted)
                        + "\n⭐ 已选择付费服务器";
            } else {
                line = getString(R.string.checkin_checked)
                        + "\n🎫 " + getString(R.string.premium_access_remaining, timeFormatted)
                        + "\n" + getString(R.string.free_server_unlimited);
            }
        } else {
            // With zero or less remaining, the exhausted warning appears only for a connected or
            // selected premium server, in the same wording updateCheckinUI uses.
            if (connectedPremium) {
                line = getString(R.string.checkin_checked) + "\n⚠️ 付费服务器时间已用完";
            } else if (selectedIsPremium) {
                line = getString(R.string.checkin_checked)
                        + "\n⚠️ 付费服务器时间已用完\n请明天签到获取更多时间";
            } else {
                line = getString(R.string.checkin_checked)
                        + "\n" + getString(R.string.free_server_unlimited);
            }
        }
        checkinStatus.setText(line);
    }

    // ── Bandwidth status ──────────────────────────────────────────────────────

    private void updateBandwidthStatus() {
        // Local-only version. Throttled users see their throttle speed in whole Mbps, at least 1,
        // in the warning colour; others see the normal speed coloured by tier. Example: a 512 kbps
        // throttle shows 1 Mbps. A throttled user with no throttle speed set drops to the last
        // branch and sees "--".
        if (bandwidthStatus == null || !isAdded()) return;
        bandwidthStatus.setVisibility(View.VISIBLE);
        if (userManager == null) {
            bandwidthStatus.setText("⚡ 速度: --");
            bandwidthStatus.setTextColor(getResources().getColor(R.color.colorTextSecondary, null));
            return;
        }
        boolean throttled = userManager.isSpeedThrottled();
        int speedKbps = throttled
                ? userManager.getThrottledSpeedKbps()
                : userManager.getNormalSpeedKbps();
        String text;
        int textColor;
        if (throttled && speedKbps > 0) {
            int speedMbps = Math.max(1, speedKbps / 1000);
            text = "⚠️ " + getString(R.string.speed_limited, speedMbps) + " (限速中)";
            textColor = getResources().getColor(R.color.colorPingBad, null);
        } else if (speedKbps > 0) {
            // Integer division drops the fraction, so 1,500 kbps shows 1 Mbps and anything under
            // 1,000 kbps shows 0 Mbps.
            int mbps = speedKbps / 1000;
            text = "⚡ 速度: " + mbps + " Mbps";
            if (userManager.isPremiumUser()) {
                textColor = getResources().getColor(R.color.status_online, null);
            } else if (userManager.isIntermediateUser()) {
                textColor = getResources().getColor(R.color.colorPingMedium, null);
            } else {
                textColor = getResources().getColor(R.color.colorTextSecondary, null);
            }
        } else {
            text = "⚡ 速度: --";
            textColor = getResources().getColor(R.color.colorTextSecondary, null);
        }
        bandwidthStatus.setText(text);
        bandwidthStatus.setTextColor(textColor);
    }

    /**
     * Variant used after a user-group fetch: throttled if either the response or local state says
     * so; && binds tighter than ||, so with a null response local state decides. The throttled
     * text appears even with no throttle speed known, because max(1, …) floors it to 1 Mbps.
     */
    private void updateBandwidthStatus(com.taldelio.app.models.UserGroupResponse response) {
        if (bandwidthStatus == null || !isAdded()) return;
        bandwidthStatus.setVisibility(View.VISIBLE);
        if (userManager == null) {
            bandwidthStatus.setText("⚡ 速度: --");
            bandwidthStatus.setTextColor(getResources().getColor(R.color.colorTextSecondary, null));
            return;
        }
        // Throttled if either the server response or the local state says so.
        boolean throttled = response != null && response.isSpeedThrottled()
                || userManager.isSpeedThrottled();
        android.util.Log.d("HomeFragment", "updateBandwidthStatus(response) — throttled=" + throttled
                + ", normalKbps=" + userManager.getNormalSpeedKbps()
                + ", throttledKbps=" + userManager.getThrottledSpeedKbps());
        String text;
        int textColor;
        if (throttled) {
            int speedMbps = Math.max(1, userManager.getThrottledSpeedKbps() / 1000);
            text = "⚠️ " + getString(R.string.speed_limited, speedMbps) + " (限速中)";
            textColor = getResources().getColor(R.color.colorPingBad, null);
        } else {
            int speedKbps = userManager.getNormalSpeedKbps();
            if (speedKbps > 0) {
                int mbps = speedKbps / 1000;
                text = "⚡ 速度: " + mbps + " Mbps";
                if (userManager.isPremiumUser()) {
                    textColor = getResources().getColor(R.color.status_online, null);
                } else if (userManager.isIntermediateUser()) {
                    textColor = getResources().getColor(R.color.colorPingMedium, null);
                } else {
                    textColor = getResources().getColor(R.color.colorTextSecondary, null);
                }
            } else {
                text = "⚡ 速度: --";
                textColor = getResources().getColor(R.color.colorTextSecondary, null);
            }
        }
        bandwidthStatus.setText(text);
        bandwidthStatus.setTextColor(textColor);
    }

    // ── Alerts / helpers ──────────────────────────────────────────────────────

    private void showCheckinRequiredAlert() {
        // Generic check-in prompt for free users; its positive button runs the listener set on the
        // check-in button.
        if (getContext() == null) return;
        // Only shown to free users
        if (userManager == null || !userManager.isFreeUser()) return;
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.checkin_required_title))
                .setMessage(getString(R.string.checkin_required_message))
                .setPositiveButton(getString(R.string.checkin_now), (dialog, which) ->
                        { if (checkinButton != null) checkinButton.performClick(); })
                .setNegativeButton(getString(R.string.later), null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void disconnectAndroidSystemVPN() {
        try {
            android.util.Log.d("HomeFragment", "disconnectAndroidSystemVPN called - relying on Service stopSelf()");
        } catch (Exception e) {
            android.util.Log.e("HomeFragment", "Error in disconnectAndroidSystemVPN: " + e.getMessage());
        }
    }

    /**
     * Restores the starting label and enabled state without changing visibility, so a hidden
     * button stays hidden.
     */
    private void resetCheckinButton() {
        if (checkinButton != null) {
            checkinButton.setText(R.string.home_checkin);
            checkinButton.setEnabled(true);
        }
    }

    private void showToast(String message) {
        if (getContext() != null)
            android.widget.Toast.makeText(getContext(), message,
                    android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Periodic profile fetch. Success redraws membership from the profile on the UI thread;
     * failure is only logged, and the next attempt comes on the following five-minute run.
     */
    private void checkMembershipStatus() {
        if (apiClient != null && userManager != null) {
            android.util.Log.d("HomeFragment", "Checking membership status for USDT payment updates...");
            apiClient.getUserProfile(new ApiClient.ApiCallback<UserProfile>() {
                @Override
                public void onSuccess(com.taldelio.app.models.UserProfile userProfile) {
                    if (userProfile != null && getActivity() != null) {
                        if (!isAdded()) return;
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            android.util.Log.d("HomeFragment",
                                    "Membership status updated: " + userProfile.getSubscriptionType());
                            updateSubscriptionDisplayFromProfile(userProfile);
                        });
                    }
                }
                @Override
                public void onError(String error) {
                    android.util.Log.w("HomeFragment",
                            "Failed to check membership status: " + error);
                }
            });
        }
    }

    /**
     * Only a subscription type of "premium" in any case counts as premium here, and the label and
     * check-in card follow that. Days left truncate the same way as calculateDaysLeft but use the
     * days_remaining string; an unparseable expiry leaves the previous text.
     */
    private void updateSubscriptionDisplayFromProfile(
            com.taldelio.app.models.UserProfile userProfile) {
        if (membershipStatusText == null || userProfile == null) return;
        if (!isAdded()) return;
        if ("premium".equalsIgnoreCase(userProfile.getSubscriptionType())) {
            membershipStatusText.setText(getString(R.string.status_premium_member));
            if (checkinCard != null) checkinCard.setVisibility(View.GONE);
        } else {
            membershipStatusText.setText(getString(R.string.status_free_member));
            if (checkinCard != null) checkinCard.setVisibility(View.VISIBLE);
        }
        if (daysLeftText != null) {
            String expiry = userProfile.getSubscriptionExpiry();
            if (expiry != null && !expiry.isEmpty()) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date expiryDate = sdf.parse(expiry);
                    if (expiryDate != null) {
                        long diff      = expiryDate.getTime() - System.currentTimeMillis();
                        int daysLeft   = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                        if (daysLeft > 0) {
                            daysLeftText.setText(getString(R.string.days_remaining, daysLeft));
                        } else {
                            daysLeftText.setText(getString(R.string.status_expired));
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("HomeFragment", "Error parsing expiry date: " + e.getMessage());
                }
            } else {
                daysLeftText.setText(getString(R.string.status_no_active_subscription));
            }
        }
    }

    /**
     * Runs the given action right away; no Private DNS warning is shown.
     */
    private void showPrivateDNSWarningIfNeeded(Runnable onConfirmed) {
        // The callback runs synchronously on the caller's thread, so from proceedWithConnection
        // any exception from startVpn reaches that method's catch block.
        android.util.Log.d("HomeFragment", "Proceeding with connection (UDP over TCP enabled)");
        if (onConfirmed != null) onConfirmed.run();
    }

    @Override
    public void onDestroy() {
        // Repeats the removals from onPause; removeCallbacks on a runnable that is not queued does
        // nothing.
        super.onDestroy();
        if (freeTimeHandler != null && freeTimeUpdateRunnable != null)
            freeTimeHandler.removeCallbacks(freeTimeUpdateRunnable);
        if (membershipCheckHandler != null && membershipCheckRunnable != null)
            membershipCheckHandler.removeCallbacks(membershipCheckRunnable);
        if (handler != null && statsRunnable != null)
            handler.removeCallbacks(statsRunnable);
    }

    /**
     * Returns the live list, not a copy; each successful load replaces the field with a new list,
     * so a caller keeps the old one.
     */
    public List<Server> getAvailableServers() {
        return availableServers;
    }
}
