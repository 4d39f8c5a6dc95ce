package com.taldelio.app.utils;

import com.taldelio.app.models.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Display-time server labelling + auto-selection by load. Purely presentation:
 * labels and load ratios are derived from the servers' own fields.
 */
public class ServerDisplayUtil {

    // User deliberately picked a server this session; cleared by resetSession().
    public static boolean userPicked = false;

    // Auto-assign has already run this session; cleared by resetSession().
    public static boolean autoAssigned = false;

    public static void resetSession() {
        userPicked = false;
        autoAssigned = false;
    }

    private static final Random RNG = new Random();

    /**
     * Grouping key for labels. Drops every bracketed part, ASCII or full-width, then a trailing
     * number, so "Tokyo (IPLC) 2" becomes "Tokyo". If nothing is left, the plain name is used even
     * when the Chinese name was preferred.
     */
    private static String base(Server s, boolean preferCn) {
        // Prefer the Chinese display name when requested (falls back to the
        // regular name when name_cn is absent).
        String raw = (preferCn && s.getNameCn() != null && !s.getNameCn().isEmpty())
                ? s.getNameCn() : (s.getName() == null ? "" : s.getName());
        String b = raw.replaceAll("[（(].*?[）)]", "").trim();
        b = b.replaceAll("\\s*\\d+$", "").trim(); // strip trailing slot number
        return b.isEmpty() ? String.valueOf(s.getName()) : b;
    }

    private static long idKey(Server s) {
        // Non-numeric or null ids sort after all numeric ones.
        try { return Long.parseLong(s.getId()); } catch (Exception e) { return Long.MAX_VALUE; }
    }

    /** serverId -> region label. chineseLanguage picks the suffix format:
     *  "1/2/3" appended directly vs. separated by a space ("US 1/2/3").
     *  Numbering sorts by server id ascending within the region. */
    public static Map<String, String> labels(List<Server> servers, boolean chineseLanguage) {
        Map<String, List<Server>> byBase = new HashMap<>();
        for (Server s : servers) {
            byBase.computeIfAbsent(base(s, chineseLanguage), k -> new ArrayList<>()).add(s);
        }
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, List<Server>> e : byBase.entrySet()) {
            List<Server> grp = e.getValue();
            // Ids 12 and 3 under "US" become "US 1" for 3 and "US 2" for 12, and a lone server
            // still gets "1". Equal numeric keys fall back to comparing the id text.
            Collections.sort(grp, (a, b) -> {
                int k = Long.compare(idKey(a), idKey(b));
                return k != 0 ? k : String.valueOf(a.getId()).compareTo(String.valueOf(b.getId()));
            });
            for (int i = 0; i < grp.size(); i++) {
                out.put(grp.get(i).getId(), e.getKey()
                        + (chineseLanguage ? "" : " ") + (i + 1));
            }
        }
        return out;
    }

    /** 0..1 from active_connections/max_connections. max 0 = unknown capacity
     *  -> treated as full so it never wins least-loaded by accident. */
    private static double load(Server s) {
        // 30 of 100 gives 0.3. More active than max gives a ratio above 1.
        return s.getMaxConnections() > 0
                ? (double) s.getActiveConnections() / s.getMaxConnections() : 1.0;
    }

    public static double loadRatio(Server s) { return load(s); }

    /** Least-loaded server among `servers`, tie-broken randomly among those within
     *  0.1 of the minimum load ratio. Hysteria2 servers are only eligible when
     *  `fallbackToHysteria2` is set. Returns null if nothing eligible. */
    public static Server leastLoaded(List<Server> servers, boolean fallbackToHysteria2) {
        List<Server> pool = new ArrayList<>();
        for (Server s : servers) {
            if (fallbackToHysteria2 || !s.isHysteria2()) pool.add(s);
        }
        if (pool.isEmpty()) return null;
        // Loads 0.20, 0.25 and 0.40 leave 0.20 and 0.25 in the random draw, since both are within
        // 0.30.
        double min = Double.MAX_VALUE;
        for (Server s : pool) min = Math.min(min, load(s));
        List<Server> nearMin = new ArrayList<>();
        for (Server s : pool) if (load(s) <= min + 0.1) nearMin.add(s);
        return nearMin.get(RNG.nextInt(nearMin.size()));
    }
}
