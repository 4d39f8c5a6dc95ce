package com.taldelio.app.utils;

import android.util.Log;

import com.taldelio.app.models.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Smart Server Selector - Selects the best server based on load balancing
 * Handles Hong Kong specially (and other countries by code or name)
 */
public class SmartServerSelector {
    
    private static final String TAG = "SmartServerSelector";
    private static final String COUNTRY_HONG_KONG = "HK";
    
    /**
     * Get the least loaded server for a specific country
     * @param servers List of all available servers
     * @param targetCountry Country code (e.g., "HK" for Hong Kong)
     * @return The least loaded server in that country, or null if none found
     */
    public static Server getLeastLoadedServerByCountry(List<Server> servers, String targetCountry) {
        // Position 1 with no exclusion gives the single least-loaded match, or null if the country
        // has no servers.
        return getNthLeastLoadedServerByCountry(servers, targetCountry, 1, null);
    }
    
    /**
     * Get the nth least loaded server for a specific country
     * @param servers List of all available servers
     * @param targetCountry Country code
     * @param position Position (1 = least loaded, 2 = second least, etc.)
     * @param excludeServerId Server ID to exclude (for reconnection)
     * @return Server at the specified position, or null if not found
     */
    public static Server getNthLeastLoadedServerByCountry(List<Server> servers, String targetCountry, int position, String excludeServerId) {
        // The list is already filtered and sorted. It is empty when nothing matches or when the
        // only match is the excluded server.
        List<Server> countryServers = getServersForCountrySortedByLoad(servers, targetCountry, excludeServerId);
        
        if (countryServers.isEmpty()) {
            Log.w(TAG, "No servers found for country: " + targetCountry);
            return null;
        }
        
        // Get server at position (1-indexed, so position 1 = index 0)
        int index = position - 1;
        // Positions below 1 are clamped to the first entry, so 0 or -3 both select index 0.
        if (index < 0) index = 0;
        // An out-of-range position returns the last (most loaded) server instead of null. For
        // example, with 3 servers, position 5 becomes index 2.
        if (index >= countryServers.size()) {
            // If requested position exceeds available servers, return last available
            index = countryServers.size() - 1;
            Log.w(TAG, "Requested server position " + position + " but only " + countryServers.size() + " servers available. Returning position " + countryServers.size());
        }
        
        Server selectedServer = countryServers.get(index);
        Log.i(TAG, "Selected server (position " + position + "): " + selectedServer.getName() + 
              " with " + selectedServer.getActiveConnections() + " active connections");
        
        return selectedServer;
    }
    
    /**
     * Get servers for a specific country, sorted by load (least loaded first)
     * @param servers List of all available servers
     * @param targetCountry Country code
     * @param excludeServerId Server ID to exclude (optional)
     * @return Sorted list of servers
     */
    public static List<Server> getServersForCountrySortedByLoad(List<Server> servers, String targetCountry, String excludeServerId) {
        // Filter servers by country
        List<Server> countryServers = new ArrayList<>();
        // servers must be non-null. targetCountry must be non-null whenever the name or location
        // branches run, because equalsIgnoreCase is called on it there.
        for (Server server : servers) {
            boolean matchesCountry = false;
            
            // Check by country code first (most reliable)
            if (server.getCountryCode() != null && 
                server.getCountryCode().equalsIgnoreCase(targetCountry)) {
                // A non-null code that does not match still falls through to the name check below.
                // Location is consulted only when the country name is null.
                matchesCountry = true;
            }
            // Check by country name
            else if (server.getCountry() != null) {
                // For Hong Kong, check for both "Hong Kong" and "HK"
                if (targetCountry.equalsIgnoreCase(COUNTRY_HONG_KONG)) {
                    String countryName = server.getCountry().toLowerCase();
                    // The full name uses contains(), so longer names that include "hong kong"
                    // match. A bare "hk" must equal the whole name.
                    if (countryName.contains("hong kong") || countryName.equalsIgnoreCase("hk")) {
                        matchesCountry = true;
                    }
                }
                // For other countries, do case-insensitive match
                else if (server.getCountry().equalsIgnoreCase(targetCountry)) {
                    matchesCountry = true;
                }
            }
            // Check by location as fallback
            else if (server.getLocation() != null && targetCountry.equalsIgnoreCase(COUNTRY_HONG_KONG)) {
                String location = server.getLocation().toLowerCase();
                if (location.contains("hong kong")) {
                    matchesCountry = true;
                }
            }
            
            if (matchesCountry) {
                // Exclude server if specified (for reconnection)
                if (excludeServerId != null && server.getId() != null && server.getId().equals(excludeServerId)) {
                    Log.d(TAG, "Excluding server: " + server.getName() + " (ID: " + server.getId() + ")");
                    continue;
                }
                countryServers.add(server);
            }
        }
        
        // Sort by active connections (ascending), then by load (ascending), then by ping (ascending)
        Collections.sort(countryServers, new Comparator<Server>() {
            // Integer.compare avoids the overflow a subtraction-based comparison could hit with
            // extreme values.
            @Override
            public int compare(Server s1, Server s2) {
                // First compare by active connections
                int connCompare = Integer.compare(s1.getActiveConnections(), s2.getActiveConnections());
                if (connCompare != 0) {
                    return connCompare;
                }
                // If connections are equal, compare by load
                int loadCompare = Integer.compare(s1.getLoad(), s2.getLoad());
                if (loadCompare != 0) {
                    return loadCompare;
                }
                // If load is equal, compare by ping
                return Integer.compare(s1.getPing(), s2.getPing());
            }
        });
        
        Log.d(TAG, "Found " + countryServers.size() + " servers for country: " + targetCountry);
        for (Server server : countryServers) {
            Log.d(TAG, "  - " + server.getName() + ": " + server.getActiveConnections() + 
                  " connections, " + server.getLoad() + "% load");
        }
        
        return countryServers;
    }
    
    /**
     * Get alternative server for reconnection (excludes the server we just disconnected from)
     * @param servers List of all available servers
     * @param targetCountry Country code
     * @param excludedServerId ID of the server we disconnected from
     * @return Alternative server, or null if none available
     */
    public static Server getReconnectServer(List<Server> servers, String targetCountry, String excludedServerId) {
        // Get the least loaded server, excluding the one we just disconnected from
        Server reconnectServer = getNthLeastLoadedServerByCountry(servers, targetCountry, 1, excludedServerId);
        
        // When excluding leaves no server, the retry may return the excluded server again. The
        // result is null only if the country has no servers at all.
        if (reconnectServer == null) {
            Log.w(TAG, "No alternative server found for reconnection, trying without exclusion");
            // If no alternative, try without exclusion (fallback)
            reconnectServer = getLeastLoadedServerByCountry(servers, targetCountry);
        }
        
        if (reconnectServer != null) {
            Log.i(TAG, "Reconnect server selected: " + reconnectServer.getName());
        }
        
        return reconnectServer;
    }
}
