/*
 * Collapses a server list into one representative Server per country, with a null country grouped
 * under "Unknown". Groups keep the order in which each country first appears. Each representative
 * copies the first server's connection fields, sums active and maximum connections, takes the
 * lowest ping, is premium if any member is, and gets the id GROUP_<country>_<first id>.
 * isGroupedServer and extractCountryFromGroupId read that id format back.
 * getLeastLoadedServerForCountry picks a concrete server within a country.
 */
package com.taldelio.app.utils;

import com.taldelio.app.models.Server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ServerGroupingUtil {

    public static List<Server> getGroupedServers(List<Server> allServers) {
        if (allServers == null || allServers.isEmpty()) {
            return new ArrayList<>();
        }

        // LinkedHashMap keeps countries in first-seen order, which is the order result is built
        // in.
        Map<String, List<Server>> grouped = allServers.stream()
                .collect(Collectors.groupingBy(
                        s -> s.getCountry() != null ? s.getCountry() : "Unknown",
                        LinkedHashMap::new,
                        Collectors.toList()
                ));

        List<Server> result = new ArrayList<>();

        for (Map.Entry<String, List<Server>> entry : grouped.entrySet()) {
            String country = entry.getKey();
            List<Server> serversInCountry = entry.getValue();

            Server representative = createRepresentativeServer(country, serversInCountry);
            result.add(representative);
        }

        // List.sort is stable, so premium groups move to the front while each part keeps its
        // first-seen country order.
        result.sort((a, b) -> {
            if (a.isPremium() != b.isPremium()) {
                return a.isPremium() ? -1 : 1;
            }
            return 0;
        });

        return result;
    }

    private static Server createRepresentativeServer(String country, List<Server> servers) {
        // groupingBy never produces an empty group, so get(0) is always present and the orElse
        // fallback for ping is never taken.
        Server rep = servers.get(0); // Just use first server for structure

        int totalActive = servers.stream().mapToInt(Server::getActiveConnections).sum();
        // Sums the raw capacities, so a member with max 0 adds no capacity but its active
        // connections still count.
        int totalMax = servers.stream().mapToInt(Server::getMaxConnections).sum();
        int minPing = servers.stream().mapToInt(Server::getPing).min().orElse(rep.getPing());
        boolean anyPremium = servers.stream().anyMatch(Server::isPremium);

        // Create simple representative server for grouping only
        Server representative = new Server();
        representative.setId(rep.getId());
        representative.setName(rep.getName());
        representative.setCountry(rep.getCountry());
        representative.setCountryCode(rep.getCountryCode());
        representative.setCity(rep.getCity());
        representative.setLocation(rep.getLocation());
        representative.setHost(rep.getHost());
        representative.setIp(rep.getIp());
        representative.setPort(rep.getPort());
        representative.setProtocol(rep.getProtocol());
        representative.setVpnType(rep.getVpnType());
        representative.setVlessUuid(rep.getVlessUuid());
        representative.setVlessPublicKey(rep.getVlessPublicKey());
        representative.setVlessShortId(rep.getVlessShortId());
        representative.setVlessSni(rep.getVlessSni());
        representative.setVlessFlow(rep.getVlessFlow());
        representative.setVlessUrl(rep.getVlessUrl());
        representative.setVlessTransport(rep.getVlessTransport());
        representative.setVlessWsPath(rep.getVlessWsPath());
        representative.setVlessWsHost(rep.getVlessWsHost());
        representative.setXhttpPath(rep.getXhttpPath());
        representative.setXhttpHost(rep.getXhttpHost());
        representative.setHysteria2Password(rep.getHysteria2Password());
        representative.setHysteria2Port(rep.getHysteria2Port());
        representative.setHysteria2Sni(rep.getHysteria2Sni());
        representative.setHysteria2UpMbps(rep.getHysteria2UpMbps());
        representative.setHysteria2DownMbps(rep.getHysteria2DownMbps());
        representative.setNameCn(rep.getNameCn());
        representative.setIconUrl(rep.getIconUrl());
        representative.setActiveConnections(totalActive);
        representative.setMaxConnections(totalMax);
        representative.setPing(minPing);
        representative.setPremium(anyPremium);
        // Use special ID format for grouped servers: GROUP_<country>_<first server id>
        representative.setId("GROUP_" + country + "_" + rep.getId());

        return representative;
    }

    public static Server getLeastLoadedServerForCountry(List<Server> allServers, String country) {
        if (allServers == null || allServers.isEmpty() || country == null) {
            return null;
        }

        // Compares only active connection counts, ignoring capacity. On a tie, Stream.min keeps
        // the server that comes first in list order.
        return allServers.stream()
                .filter(s -> country.equals(s.getCountry()))
                .min(Comparator.comparingInt(Server::getActiveConnections))
                .orElse(null);
    }

    public static boolean isGroupedServer(String serverId) {
        return serverId != null && serverId.startsWith("GROUP_");
    }

    public static String extractCountryFromGroupId(String groupId) {
        if (!isGroupedServer(groupId)) {
            return null;
        }

        // A limit of 3 keeps everything after the second underscore in parts[2], so parts[1] is
        // the text between the first two underscores: GROUP_Japan_17 gives "Japan".
        String[] parts = groupId.split("_", 3);
        return parts.length >= 2 ? parts[1] : null;
    }
}
