/*
 * Keeps an in-memory catalogue of VPN servers keyed by id, along with reported load values,
 * favourite ids, the sort order, the auto-select flag and the current server. The constructor
 * restores saved settings and asks ApiClient for the server list. Most mutators change local
 * state, write a ConnectionLog entry and then fan the change out to each registered
 * ServerCallback; settings and selections are also persisted through AppPreferenceManager.
 * Auto-selection scores servers by ping, load and favourite status, then hands the winner to
 * setCurrentServer on a pooled thread.
 */
package com.taldelio.app.vpn;

import android.content.Context;

import com.taldelio.app.api.ApiClient;
import com.taldelio.app.models.LogEntry;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerManager {
    private static final String TAG = "ServerManager";
    private static final int PING_TIMEOUT_MS = 5000;
    private static final int MAX_RETRIES = 3;

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    /**
     * Cached pool used only by selectBestServer, so the current-server switch and its callbacks
     * run off the caller's thread.
     */
    private final ExecutorService executor;
    /**
     * Listeners are called in registration order, on whatever thread made the change. A listener
     * must not call addCallback or removeCallback from inside a notification, because the for-each
     * loops over this ArrayList would then throw ConcurrentModificationException.
     */
    private final List<ServerCallback> callbacks;
    private final Map<String, Server> servers;
    /**
     * Load per server id is kept apart from the Server objects, so it survives replacement by
     * updateServer and may hold ids that are not yet in servers.
     */
    private final Map<String, Integer> serverLoads;
    /**
     * Ordered ids that are written back to preferences on each change; an id need not match a
     * loaded server.
     */
    private final List<String> favoriteServers;
    private boolean isAutoSelectEnabled;
    private ServerSortCriteria sortCriteria;
    /**
     * Volatile so that getCurrentServer, which is not synchronized, sees a server set on the
     * executor thread by selectBestServer.
     */
    private volatile Server currentServer;

    /**
     * The order that sortServers applies; it is persisted by name() and restored with valueOf, so
     * renaming a constant stops an older stored value from being read.
     */
    public enum ServerSortCriteria {
        PING,
        LOAD,
        NAME,
        COUNTRY
    }

    /**
     * Listener for every state change; implementers must provide all eleven methods, since none
     * has a default body.
     */
    public interface ServerCallback {
        void onServerAdded(Server server);
        void onServerRemoved(Server server);
        void onServerUpdated(Server server);
        void onCurrentServerChanged(Server server);
        void onFavoriteServerAdded(Server server);
        void onFavoriteServerRemoved(Server server);
        void onServerLoadUpdated(Server server, int load);
        void onAutoSelectStateChanged(boolean enabled);
        void onSortCriteriaChanged(ServerSortCriteria criteria);
        void onServersLoaded(List<Server> servers);
        void onServersLoadError(String error);
    }

    private final ApiClient apiClient;

    public ServerManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.executor = Executors.newCachedThreadPool();
        this.callbacks = new ArrayList<>();
        this.servers = new HashMap<>();
        this.serverLoads = new HashMap<>();
        this.favoriteServers = new ArrayList<>();
        this.apiClient = ApiClient.getInstance(context);
        // Runs last because loadServers needs apiClient and the collections. No listener can be
        // registered yet, so a load result delivered during construction reaches no ServerCallback
        // and must be read later through getServers.
        loadConfiguration();
    }

    private void loadConfiguration() {
        isAutoSelectEnabled = preferenceManager.isAutoSelectEnabled();
        // valueOf throws IllegalArgumentException if the stored string is not exactly one of the
        // constant names, which aborts the constructor.
        sortCriteria = ServerSortCriteria.valueOf(preferenceManager.getServerSortCriteria());
        loadServers();
        loadFavorites();
    }

    private void loadServers() {
        servers.clear();
        connectionLog.addLog(LogEntry.Type.INFO, "Loading servers",
            "Fetching server list from admin database");
        // The result comes back through ApiClient.ApiCallback rather than as a return value.
        // Success fills the map and error leaves it empty, and each path sends one notification to
        // each listener.
        apiClient.getServers(new ApiClient.ApiCallback<List<Server>>() {
            @Override
            public void onSuccess(List<Server> result) {
                connectionLog.addLog(LogEntry.Type.INFO, "Servers loaded",
                    "Successfully loaded " + result.size() + " servers from admin database");
                for (Server server : result) {
                    // A repeated id overwrites the earlier entry, so the last server with that id
                    // in the result wins.
                    servers.put(server.getId(), server);
                }
                analytics.logEvent("servers_loaded");
                // Listeners get the sorted snapshot from getServers, which is built only after all
                // entries have been inserted.
                notifyServersLoaded();
            }

            @Override
            public void onError(String error) {
                connectionLog.addLog(LogEntry.Type.ERROR, "Server loading failed",
                    "Failed to load servers from admin database: " + error);
                servers.clear();
                analytics.logEvent("servers_load_failed");
                notifyServersLoadError(error);
            }
        });
    }

    private void loadFavorites() {
        favoriteServers.clear();
        favoriteServers.addAll(preferenceManager.getFavoriteServers());
    }

    public void setAutoSelectEnabled(boolean enabled) {
        // A call with the value already set does nothing: no persistence, log, event or
        // notification.
        if (isAutoSelectEnabled != enabled) {
            isAutoSelectEnabled = enabled;
            preferenceManager.setAutoSelectEnabled(enabled);

            if (enabled) {
                // Enabling triggers an immediate pick. Because the switch itself runs on the
                // executor, onCurrentServerChanged may arrive before or after the
                // onAutoSelectStateChanged sent below.
                selectBestServer();
            }

            connectionLog.addLog(LogEntry.Type.INFO,
                "Auto-select " + (enabled ? "enabled" : "disabled"));
            analytics.logEvent("auto_select_toggled", String.valueOf(enabled));
            notifyAutoSelectStateChanged(enabled);
        }
    }

    public void setSortCriteria(ServerSortCriteria criteria) {
        if (sortCriteria != criteria) {
            sortCriteria = criteria;
            preferenceManager.setServerSortCriteria(criteria.name());
            connectionLog.addLog(LogEntry.Type.INFO,
                "Sort criteria changed", criteria.name());
            notifySortCriteriaChanged(criteria);
        }
    }

    public void addCallback(ServerCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ServerCallback callback) {
        callbacks.remove(callback);
    }

    public void addServer(Server server) {
        // An id already present is ignored rather than replaced; existing entries change only
        // through updateServer.
        if (!servers.containsKey(server.getId())) {
            servers.put(server.getId(), server);

            connectionLog.addLog(LogEntry.Type.INFO, "Server added",
                String.format("ID: %s, Name: %s", server.getId(), server.getName()));
            analytics.logEvent("server_added", server.getCountry());
            notifyServerAdded(server);
        }
    }

    public void removeServer(String serverId) {
        Server removedServer = servers.remove(serverId);

        // An unknown id is a silent no-op. The id's load and favourite entries are left in place
        // either way.
        if (removedServer != null) {
            connectionLog.addLog(LogEntry.Type.INFO, "Server removed",
                "ID: " + serverId);
            notifyServerRemoved(removedServer);
        }
    }

    public void updateServer(Server server) {
        // Only ids already present are replaced; an unknown server is ignored, the mirror of
        // addServer.
        if (servers.containsKey(server.getId())) {
            servers.put(server.getId(), server);

            connectionLog.addLog(LogEntry.Type.INFO, "Server updated",
                String.format("ID: %s, Name: %s", server.getId(), server.getName()));
            notifyServerUpdated(server);
        }
    }

    public Server getServer(String serverId) {
        return servers.get(serverId);
    }

    public List<Server> getServers() {
        // A fresh list is built and sorted on each call, so callers may reorder it without
        // affecting the map.
        List<Server> serverList = new ArrayList<>(servers.values());
        sortServers(serverList);
        return serverList;
    }

    public synchronized void setCurrentServer(Server server) {
        // A null server, or one equal to the current one, is ignored. Synchronization keeps
        // concurrent callers, including the executor task from selectBestServer, from interleaving
        // the compare-and-set with persistence and notification.
        if (server != null && !server.equals(currentServer)) {
            currentServer = server;
            preferenceManager.setCurrentServer(server.getId());

            connectionLog.addLog(LogEntry.Type.INFO, "Current server changed",
                String.format("ID: %s, Name: %s", server.getId(), server.getName()));
            analytics.logEvent("server_selected", server.getCountry());
            notifyCurrentServerChanged(server);
        }
    }

    public void addFavoriteServer(String serverId) {
        // The id is stored and persisted even when no server with that id is loaded, but the log,
        // event and notification happen only for a known server.
        if (!favoriteServers.contains(serverId)) {
            favoriteServers.add(serverId);
            preferenceManager.setFavoriteServers(favoriteServers);

            Server server = servers.get(serverId);
            if (server != null) {
                connectionLog.addLog(LogEntry.Type.INFO, "Server added to favorites",
                    server.getName());
                analytics.logEvent("server_favorited", server.getCountry());
                notifyFavoriteServerAdded(server);
            }
        }
    }

    public void removeFavoriteServer(String serverId) {
        // List.remove(Object) returns false for an id not in the list, which skips persistence and
        // notification.
        if (favoriteServers.remove(serverId)) {
            preferenceManager.setFavoriteServers(favoriteServers);

            Server server = servers.get(serverId);
            if (server != null) {
                connectionLog.addLog(LogEntry.Type.INFO, "Server removed from favorites",
                    server.getName());
                notifyFavoriteServerRemoved(server);
            }
        }
    }

    public List<Server> getFavoriteServers() {
        List<Server> favorites = new ArrayList<>();
        // Walks the favourites in the order they were added and skips ids with no loaded server,
        // so the result can be shorter than the stored list.
        for (String serverId : favoriteServers) {
            Server server = servers.get(serverId);
            if (server != null) {
                favorites.add(server);
            }
        }
        return favorites;
    }

    public void updateServerLoad(String serverId, int load) {
        // The load is recorded before the lookup, so a load for an id not yet in servers is kept
        // and used once that server appears.
        serverLoads.put(serverId, load);

        Server server = servers.get(serverId);
        if (server != null) {
            connectionLog.addLog(LogEntry.Type.INFO, "Server load updated",
                String.format("Server: %s, Load: %d%%", server.getName(), load));
            notifyServerLoadUpdated(server, load);
        }
    }

    public int getServerLoad(String serverId) {
        // A server with no reported load counts as 0. That ranks it first when sorting by LOAD and
        // costs it nothing in calculateServerScore.
        return serverLoads.getOrDefault(serverId, 0);
    }

    public void selectBestServer() {
        Server bestServer = null;
        int bestScore = Integer.MIN_VALUE;

        for (Server server : servers.values()) {
            int score = calculateServerScore(server);
            // The strict comparison keeps the first of several equally scored servers in HashMap
            // iteration order, which is unspecified; an empty map leaves bestServer null.
            if (score > bestScore) {
                bestScore = score;
                bestServer = server;
            }
        }

        final Server selected = bestServer;
        // The winner is applied on the executor, so setCurrentServer's persistence and callbacks
        // run on a pool thread; with no servers the task does nothing.
        executor.execute(() -> {
            if (selected != null) {
                setCurrentServer(selected);
            }
        });
    }

    /**
     * One unit of ping weighs the same as one point of load. For example, a favourite with ping 40
     * and load 30 scores -40 - 30 + 100 = 30, beating a non-favourite with ping 20 and load 10,
     * which scores -30.
     */
    private int calculateServerScore(Server server) {
        // Higher score is better
        int score = 0;

        // Ping score (lower ping is better)
        score -= server.getPing();

        // Load score (lower load is better)
        score -= getServerLoad(server.getId());

        // Favorite bonus
        if (favoriteServers.contains(server.getId())) {
            // A favourite therefore loses only when its ping plus load is more than 100 above the
            // other server's; a difference of exactly 100 is a tie.
            score += 100;
        }

        return score;
    }

    private void sortServers(List<Server> serverList) {
        // Collections.sort is stable, so servers with equal keys keep the unspecified order they
        // had in servers.values().
        switch (sortCriteria) {
            case PING:
                Collections.sort(serverList, Comparator.comparingInt(Server::getPing));
                break;
            case LOAD:
                // Example: with loads {a: 50} and b and c unreported, b and c (both 0) sort ahead
                // of a.
                Collections.sort(serverList, Comparator.comparingInt(server ->
                        getServerLoad(server.getId())));
                break;
            case NAME:
                Collections.sort(serverList, Comparator.comparing(Server::getName));
                break;
            case COUNTRY:
                Collections.sort(serverList, Comparator.comparing(Server::getCountry));
                break;
        }
    }

    private void notifyAutoSelectStateChanged(boolean enabled) {
        for (ServerCallback callback : callbacks) {
            callback.onAutoSelectStateChanged(enabled);
        }
    }

    private void notifySortCriteriaChanged(ServerSortCriteria criteria) {
        for (ServerCallback callback : callbacks) {
            callback.onSortCriteriaChanged(criteria);
        }
    }

    private void notifyServerAdded(Server server) {
        for (ServerCallback callback : callbacks) {
            callback.onServerAdded(server);
        }
    }

    private void notifyServerRemoved(Server server) {
        for (ServerCallback callback : callbacks) {
            callback.onServerRemoved(server);
        }
    }

    private void notifyServerUpdated(Server server) {
        for (ServerCallback callback : callbacks) {
            callback.onServerUpdated(server);
        }
    }

    private void notifyCurrentServerChanged(Server server) {
        for (ServerCallback callback : callbacks) {
            callback.onCurrentServerChanged(server);
        }
    }

    private void notifyFavoriteServerAdded(Server server) {
        for (ServerCallback callback : callbacks) {
            callback.onFavoriteServerAdded(server);
        }
    }

    private void notifyFavoriteServerRemoved(Server server) {
        for (ServerCallback callback : callbacks) {
            callback.onFavoriteServerRemoved(server);
        }
    }

    private void notifyServersLoaded() {
        // Built once and shared, so every listener receives the same list instance.
        List<Server> serverList = getServers();
        for (ServerCallback callback : callbacks) {
            callback.onServersLoaded(serverList);
        }
    }

    private void notifyServersLoadError(String error) {
        for (ServerCallback callback : callbacks) {
            callback.onServersLoadError(error);
        }
    }

    private void notifyServerLoadUpdated(Server server, int load) {
        for (ServerCallback callback : callbacks) {
            callback.onServerLoadUpdated(server, load);
        }
    }

    // Getters
    public Server getCurrentServer() {
        return currentServer;
    }

    public ServerSortCriteria getSortCriteria() {
        return sortCriteria;
    }

    public boolean isAutoSelectEnabled() {
        return isAutoSelectEnabled;
    }
}
