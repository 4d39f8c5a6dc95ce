/*
 * Holds the app's proxy settings (on or off, SOCKS or HTTP, host, port, credentials, auto-connect)
 * and a list of named proxy servers, all read from AppPreferenceManager at construction. Each
 * setter updates the field and the preference, writes to the connection log and notifies
 * registered ProxyCallbacks; all setters except setCredentials do nothing when the value is
 * unchanged. The server list is saved as "name,type,host,port" strings and parsed back by
 * loadProxyServers. createProxy turns the current settings into a java.net.Proxy for code that
 * opens connections.
 */
package com.taldelio.app.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProxyManager {
    private static final String TAG = "ProxyManager";
    private static final int DEFAULT_PORT = 1080;
    private static final int CONNECTION_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);

    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private final List<ProxyCallback> callbacks;
    /**
     * Names are unique within this list, since ProxyServer equality compares names only.
     */
    private final List<ProxyServer> proxyServers;

    private boolean isEnabled;
    private ProxyType currentType;
    private String currentHost;
    private int currentPort;
    private String username;
    private String password;
    private boolean isAutoConnect;

    /**
     * Constant names are stored in preferences and read back with valueOf, so renaming one makes
     * saved values throw on load.
     */
    public enum ProxyType {
        SOCKS,
        HTTP
    }

    public interface ProxyCallback {
        void onStateChanged(boolean enabled);
        void onTypeChanged(ProxyType type);
        void onHostChanged(String host);
        void onPortChanged(int port);
        void onCredentialsChanged();
        void onAutoConnectChanged(boolean autoConnect);
        void onServerAdded(ProxyServer server);
        void onServerRemoved(String name);
    }

    /**
     * An immutable saved entry whose identity is its name alone.
     */
    public static class ProxyServer {
        private final String name;
        private final ProxyType type;
        private final String host;
        private final int port;

        public ProxyServer(String name, ProxyType type, String host, int port) {
            this.name = name;
            this.type = type;
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            ProxyServer other = (ProxyServer) obj;
            return name.equals(other.name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        public String getHost() {
            return host;
        }

        public String getName() {
            return name;
        }

        public int getPort() {
            return port;
        }

        public ProxyType getType() {
            return type;
        }
    }

    /**
     * Only the application context is kept, while the helpers are built from the context passed
     * in.
     */
    public ProxyManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.callbacks = new ArrayList<>();
        this.proxyServers = new ArrayList<>();

        loadConfiguration();
    }

    private void loadConfiguration() {
        isEnabled = preferenceManager.isProxyEnabled();
        // The stored string must be exactly SOCKS or HTTP; anything else makes valueOf throw and
        // the constructor fail.
        currentType = ProxyType.valueOf(preferenceManager.getProxyType());
        currentHost = preferenceManager.getProxyHost();
        currentPort = preferenceManager.getProxyPort();
        username = preferenceManager.getProxyUsername();
        password = preferenceManager.getProxyPassword();
        isAutoConnect = preferenceManager.isProxyAutoConnect();
        
        loadProxyServers();
    }

    /**
     * Parses "name,type,host,port" entries, for example "a,SOCKS,h,1080". Entries with fewer than
     * four fields are skipped. The last three fields are type, host and port, and any commas
     * before them belong to the name. A bad type or port throws and stops the load.
     */
    private void loadProxyServers() {
        proxyServers.clear();
        List<String> savedServers = preferenceManager.getProxyServers();
        
        for (String serverInfo : savedServers) {
            // Example: "my,proxy,SOCKS,h,1080" splits into five parts, so n is 5, the name joins
            // parts 0 and 1 back to "my,proxy", type is SOCKS, host h and port 1080.
            String[] parts = serverInfo.split(",");
            if (parts.length >= 4) {
                int n = parts.length;
                ProxyServer server = new ProxyServer(
                    TextUtils.join(",", Arrays.copyOfRange(parts, 0, n - 3)),
                    ProxyType.valueOf(parts[n - 3]),
                    parts[n - 2],
                    Integer.parseInt(parts[n - 1])
                );
                proxyServers.add(server);
            }
        }
    }

    /**
     * The log, analytics event and callbacks fire only on an actual change of state.
     */
    public void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            preferenceManager.setProxyEnabled(enabled);
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Proxy " + (enabled ? "enabled" : "disabled")
            );
            
            analytics.logEvent("proxy_toggled", String.valueOf(enabled));
            notifyStateChanged(enabled);
        }
    }

    public void setType(ProxyType type) {
        if (currentType != type) {
            currentType = type;
            preferenceManager.setProxyType(type.name());
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Proxy type changed",
                type.name()
            );
            
            analytics.logEvent("proxy_type_changed", type.name());
            notifyTypeChanged(type);
        }
    }

    public void setHost(String host) {
        // The host must not be null, as equals is called on it.
        if (!host.equals(currentHost)) {
            currentHost = host;
            preferenceManager.setProxyHost(host);
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Proxy host changed",
                host
            );
            
            notifyHostChanged(host);
        }
    }

    public void setPort(int port) {
        if (currentPort != port) {
            currentPort = port;
            preferenceManager.setProxyPort(port);
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Proxy port changed",
                String.valueOf(port)
            );
            
            notifyPortChanged(port);
        }
    }

    /**
     * Unlike the other setters this always saves, logs and notifies, even if the values are the
     * same; the log entry records no values.
     */
    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        
        preferenceManager.setProxyUsername(username);
        preferenceManager.setProxyPassword(password);
        
        connectionLog.addLog(
            LogEntry.Type.INFO,
            "Proxy credentials updated"
        );
        
        notifyCredentialsChanged();
    }

    public void setAutoConnect(boolean autoConnect) {
        if (isAutoConnect != autoConnect) {
            isAutoConnect = autoConnect;
            preferenceManager.setProxyAutoConnect(autoConnect);
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Proxy auto-connect " + (autoConnect ? "enabled" : "disabled")
            );
            
            notifyAutoConnectChanged(autoConnect);
        }
    }

    public void addCallback(ProxyCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ProxyCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * An entry whose name already exists is ignored silently, with no save, log or callback.
     */
    public void addProxyServer(String name, ProxyType type, String host, int port) {
        ProxyServer server = new ProxyServer(name, type, host, port);
        if (!proxyServers.contains(server)) {
            proxyServers.add(server);
            saveProxyServers();
            
            connectionLog.addLog(
                LogEntry.Type.INFO,
                "Proxy server added",
                String.format("Name: %s, Type: %s, Host: %s:%d", name, type, host, port)
            );
            
            analytics.logEvent("proxy_server_added", String.format("type:%s", type));
            notifyServerAdded(server);
        }
    }

    /**
     * Saves, logs and notifies even when no entry had that name.
     */
    public void removeProxyServer(String name) {
        proxyServers.removeIf(server -> server.name.equals(name));
        saveProxyServers();
        
        connectionLog.addLog(
            LogEntry.Type.INFO,
            "Proxy server removed",
            "Name: " + name
        );
        
        notifyServerRemoved(name);
    }

    /**
     * Returns a copy, so callers cannot add or remove entries in the stored list.
     */
    public List<ProxyServer> getProxyServers() {
        return new ArrayList<>(proxyServers);
    }

    /**
     * Rewrites the whole list in its current order, in the format loadProxyServers parses.
     */
    private void saveProxyServers() {
        List<String> serverInfos = new ArrayList<>();
        for (ProxyServer server : proxyServers) {
            serverInfos.add(String.format("%s,%s,%s,%d",
                server.name,
                server.type.name(),
                server.host,
                server.port
            ));
        }
        preferenceManager.setProxyServers(serverInfos);
    }

    /**
     * Returns NO_PROXY when the proxy is disabled. InetSocketAddress tries to resolve the host
     * name, and a port outside 0 to 65535 makes it throw IllegalArgumentException.
     */
    public Proxy createProxy() {
        if (!isEnabled) {
            return Proxy.NO_PROXY;
        }

        Proxy.Type proxyType;
        switch (currentType) {
            case SOCKS:
                proxyType = Proxy.Type.SOCKS;
                break;
            case HTTP:
                proxyType = Proxy.Type.HTTP;
                break;
            default:
                return Proxy.NO_PROXY;
        }

        return new Proxy(proxyType, new InetSocketAddress(currentHost, currentPort));
    }

    /**
     * Callbacks run synchronously on the setter's thread, in the order they were registered.
     */
    private void notifyStateChanged(boolean enabled) {
        for (ProxyCallback callback : callbacks) {
            callback.onStateChanged(enabled);
        }
    }

    private void notifyTypeChanged(ProxyType type) {
        for (ProxyCallback callback : callbacks) {
            callback.onTypeChanged(type);
        }
    }

    private void notifyHostChanged(String host) {
        for (ProxyCallback callback : callbacks) {
            callback.onHostChanged(host);
        }
    }

    private void notifyPortChanged(int port) {
        for (ProxyCallback callback : callbacks) {
            callback.onPortChanged(port);
        }
    }

    private void notifyCredentialsChanged() {
        for (ProxyCallback callback : callbacks) {
            callback.onCredentialsChanged();
        }
    }

    private void notifyAutoConnectChanged(boolean autoConnect) {
        for (ProxyCallback callback : callbacks) {
            callback.onAutoConnectChanged(autoConnect);
        }
    }

    private void notifyServerAdded(ProxyServer server) {
        for (ProxyCallback callback : callbacks) {
            callback.onServerAdded(server);
        }
    }

    private void notifyServerRemoved(String name) {
        for (ProxyCallback callback : callbacks) {
            callback.onServerRemoved(name);
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public ProxyType getType() {
        return currentType;
    }

    public String getHost() {
        return currentHost;
    }

    public int getPort() {
        return currentPort;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAutoConnect() {
        return isAutoConnect;
    }
}
