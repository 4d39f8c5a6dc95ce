/*
 * Keeps an ordered chain of up to three servers, saved as ids through AppPreferenceManager, and
 * steps a connection through it one hop at a time. The constructor loads the enabled flag and the
 * chain, and addServer, removeServer and clearChain edit the list and write the ids back. start
 * resets the hop index and announces the first hop to registered HopCallback listeners. The caller
 * then reports each outcome through onHopConnected or onHopFailed, which both read the server at
 * currentHop. Success advances the index and announces the next hop until the chain is done, while
 * failure only notifies and leaves the index where it is.
 */
package com.taldelio.app.vpn;

import android.content.Context;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MultiHop {
    private static final String TAG = "MultiHop";
    /**
     * Caps the chain length checked in addServer; ids restored by loadServerChain are not counted
     * against it.
     */
    private static final int MAX_HOPS = 3;
    private static final long HOP_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    /**
     * Index 0 is the first hop connected. getServerChain hands out a copy, so edits made outside
     * never reach this list.
     */
    private final List<Server> serverChain;
    private final List<HopCallback> callbacks;

    private boolean isEnabled;
    /**
     * Zero-based index of the hop in progress; listeners and logs get currentHop + 1, so the first
     * hop is reported as 1. After the last hop connects it equals serverChain.size().
     */
    private int currentHop;
    /**
     * Wall-clock millis when the current hop was announced; onHopConnected subtracts it to get
     * that hop's connection time. stop sets it to 0.
     */
    private long lastHopTime;

    /**
     * Hop numbers passed here count from 1. Each method runs synchronously on the thread that
     * called start, onHopConnected, onHopFailed or stop.
     */
    public interface HopCallback {
        void onHopStarted(Server server, int hopNumber);
        void onHopConnected(Server server, int hopNumber, long connectionTime);
        void onHopFailed(Server server, int hopNumber, String error);
        void onHopStopped();
    }

    public MultiHop(Context context) {
        // Holding the application context instead of the one passed in keeps this object from
        // pinning an Activity.
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.serverChain = new ArrayList<>();
        this.callbacks = new ArrayList<>();

        // Must run after serverChain is created, because loadServerChain clears and refills that
        // list.
        loadConfiguration();
    }

    private void loadConfiguration() {
        isEnabled = preferenceManager.isMultiHopEnabled();
        loadServerChain();
    }

    private void loadServerChain() {
        serverChain.clear();
        // Only ids are stored, and servers are equal by id, so each hop comes back as its id.
        for (String serverId : preferenceManager.getServerChain()) {
            // A restored hop carries only the id set here, so later log lines for it get whatever
            // getName returns for a server built without a name.
            serverChain.add(new Server.Builder().setId(serverId).build());
        }
    }

    /**
     * Unchanged values are ignored, so repeated calls add no duplicate log or analytics entries.
     * This does not start or stop a chain in progress; it only makes later start and stop calls
     * return early.
     */
    public void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            preferenceManager.setMultiHopEnabled(enabled);
            connectionLog.addLog(LogEntry.Type.INFO, "Multi-hop " + (enabled ? "enabled" : "disabled"));
            analytics.logEvent("multi_hop_toggled", String.valueOf(enabled));
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener hears each event once.
     */
    public void addCallback(HopCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(HopCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * A full chain logs a warning and drops the server; an already present server, by Server
     * equality, is dropped silently. The logged position is the new size, so the first server
     * added is position 1.
     */
    public void addServer(Server server) {
        if (serverChain.size() >= MAX_HOPS) {
            connectionLog.addLog(LogEntry.Type.WARNING, "Max hop count reached", "Max hops: " + MAX_HOPS);
            return;
        }

        if (!serverChain.contains(server)) {
            serverChain.add(server);
            saveServerChain();
            connectionLog.addLog(LogEntry.Type.INFO, "Server added to chain", 
                String.format("Server: %s, Position: %d", server.getName(), serverChain.size()));
            analytics.logEvent("hop_server_added", String.format("position:%d", serverChain.size()));
        }
    }

    /**
     * Removes the first equal entry; the ids are saved and logged only if something was actually
     * removed.
     */
    public void removeServer(Server server) {
        if (serverChain.remove(server)) {
            saveServerChain();
            connectionLog.addLog(LogEntry.Type.INFO, "Server removed from chain", "Server: " + server.getName());
        }
    }

    /**
     * Saves and logs even when the chain was already empty.
     */
    public void clearChain() {
        serverChain.clear();
        saveServerChain();
        connectionLog.addLog(LogEntry.Type.INFO, "Server chain cleared");
    }

    public List<Server> getServerChain() {
        return new ArrayList<>(serverChain);
    }

    /**
     * Ids are kept in chain order, so loadServerChain restores the hops in the same sequence.
     */
    private void saveServerChain() {
        List<String> serverIds = new ArrayList<>();
        for (Server server : serverChain) {
            serverIds.add(server.getId());
        }
        preferenceManager.setServerChain(serverIds);
    }

    /**
     * With multi-hop disabled or no servers, listeners get no event at all. The first hop is
     * announced before the "started" entry is logged.
     */
    public void start() {
        if (!isEnabled || serverChain.isEmpty()) {
            return;
        }

        currentHop = 0;
        lastHopTime = System.currentTimeMillis();
        connectNextHop();
        connectionLog.addLog(LogEntry.Type.INFO, "Multi-hop connection started", 
            "Chain length: " + serverChain.size());
        analytics.logEvent("multi_hop_started", String.format("hops:%d", serverChain.size()));
    }

    /**
     * Acts whenever enabled, whether or not start ran, and only resets the index and timer before
     * notifying.
     */
    public void stop() {
        if (!isEnabled) {
            return;
        }

        currentHop = 0;
        lastHopTime = 0;
        connectionLog.addLog(LogEntry.Type.INFO, "Multi-hop connection stopped");
        analytics.logEvent("multi_hop_stopped");
        notifyHopStopped();
    }

    /**
     * Once the index reaches the chain size this logs completion and returns without a listener
     * call. For example, with two servers, the second success leaves currentHop at 2 and takes
     * this path.
     */
    private void connectNextHop() {
        if (currentHop >= serverChain.size()) {
            connectionLog.addLog(LogEntry.Type.INFO, "Multi-hop connection completed");
            analytics.logEvent("multi_hop_completed");
            return;
        }

        Server server = serverChain.get(currentHop);
        // The timer restarts per hop, so each reported time covers only that hop.
        lastHopTime = System.currentTimeMillis();
        connectionLog.addLog(LogEntry.Type.INFO, "Connecting to hop", 
            String.format("Server: %s, Hop: %d/%d", 
                server.getName(), currentHop + 1, serverChain.size()));
        notifyHopStarted(server, currentHop + 1);
    }

    /**
     * Needs a hop in progress: on an empty chain, or after completion when currentHop equals the
     * size, serverChain.get throws IndexOutOfBoundsException. Example: hop announced at 1000 ms
     * and reported at 1450 ms gives a connectionTime of 450.
     */
    public void onHopConnected() {
        long connectionTime = System.currentTimeMillis() - lastHopTime;
        Server server = serverChain.get(currentHop);
        connectionLog.addLog(LogEntry.Type.INFO, "Hop connected", 
            String.format("Server: %s, Time: %dms", server.getName(), connectionTime));
        analytics.logEvent("hop_connected", String.format("hop:%d,time:%d", 
            currentHop + 1, connectionTime));
        notifyHopConnected(server, currentHop + 1, connectionTime);
        // Listeners are notified before the increment, so they see the hop that just connected;
        // the next hop is then announced.
        currentHop++;
        connectNextHop();
    }

    /**
     * Leaves currentHop unchanged and does not stop the chain, so a later onHopConnected reports
     * this same hop. The same index precondition as onHopConnected applies.
     */
    public void onHopFailed(String error) {
        Server server = serverChain.get(currentHop);
        connectionLog.addLog(LogEntry.Type.ERROR, "Hop connection failed", 
            String.format("Server: %s, Error: %s", server.getName(), error));
        analytics.logEvent("hop_failed", String.format("hop:%d,error:%s", 
            currentHop + 1, error));
        notifyHopFailed(server, currentHop + 1, error);
    }

    private void notifyHopStarted(Server server, int hopNumber) {
        for (HopCallback callback : callbacks) {
            callback.onHopStarted(server, hopNumber);
        }
    }

    private void notifyHopConnected(Server server, int hopNumber, long connectionTime) {
        for (HopCallback callback : callbacks) {
            callback.onHopConnected(server, hopNumber, connectionTime);
        }
    }

    private void notifyHopFailed(Server server, int hopNumber, String error) {
        for (HopCallback callback : callbacks) {
            callback.onHopFailed(server, hopNumber, error);
        }
    }

    private void notifyHopStopped() {
        for (HopCallback callback : callbacks) {
            callback.onHopStopped();
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
