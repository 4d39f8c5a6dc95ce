/*
 * Decides whether a domain should be blocked by combining an enable flag, a whitelist,
 * user-defined pattern rules, and a domain blocklist read from a bundled asset plus saved
 * preferences. The blocklist loads on a single background thread, and shouldBlock returns false
 * until that load completes, while the whitelist and custom rules load synchronously in the
 * constructor. A lookup checks the whitelist first, then the custom rules in insertion order, then
 * the blocklist; both lists also match parent domains. Each change is saved through
 * AppPreferenceManager and logged to ConnectionLog and Analytics.
 */
package com.taldelio.app.security;

import android.content.Context;
import android.util.Patterns;

import com.taldelio.app.models.LogEntry;
import com.taldelio.app.utils.Analytics;
import com.taldelio.app.utils.AppPreferenceManager;
import com.taldelio.app.utils.ConnectionLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ContentBlocker {
    private static final String TAG = "ContentBlocker";
    /**
     * The limit is enforced only in addCustomRule; rules read back from preferences are not
     * counted against it.
     */
    private static final int MAX_CUSTOM_RULES = 1000;
    private static final String DEFAULT_BLOCKLIST = "blocklist.txt";
    
    private final Context context;
    private final AppPreferenceManager preferenceManager;
    private final Analytics analytics;
    private final ConnectionLog connectionLog;
    private final ExecutorService executor;
    /**
     * A concurrent set, because the background loader fills it while other threads may query or
     * change it.
     */
    private final Set<String> blockedDomains;
    private final Set<String> whitelist;
    private final List<BlockRule> customRules;
    private boolean isEnabled;
    /**
     * Volatile, so a thread calling shouldBlock sees the flag the loader thread sets once the
     * blocklist has been read.
     */
    private volatile boolean isLoaded;
    
    // Block types
    public enum BlockType {
        DOMAIN,     // Exact domain match
        WILDCARD,   // Wildcard domain match
        REGEX       // Regular expression match
    }
    
    /**
     * Equality and hashing use only the pattern, so the same pattern with a different type counts
     * as a duplicate.
     */
    private static class BlockRule {
        private final String pattern;
        private final BlockType type;
        private final Pattern regex;
        
        BlockRule(String pattern, BlockType type) {
            this.pattern = pattern;
            this.type = type;
            // REGEX patterns are compiled up front, so an invalid one throws
            // PatternSyntaxException from the constructor, that is, from addCustomRule or while
            // loading saved rules.
            this.regex = type == BlockType.REGEX ? Pattern.compile(pattern) : null;
        }
        
        boolean matches(String domain) {
            switch (type) {
                case DOMAIN:
                    // Exact, case-sensitive comparison; unlike the blocklist, parent domains do
                    // not match.
                    return domain.equals(pattern);
                case WILDCARD:
                    // Only * is translated and the dots stay regex wildcards, so *.ads.com becomes
                    // .*.ads.com, which matches x.ads.com and also x.adsXcom but not ads.com. The
                    // regex is recompiled on every call.
                    return domain.matches(pattern.replace("*", ".*"));
                case REGEX:
                    // matches() requires the whole domain to fit the pattern, not just a
                    // substring.
                    return regex != null && regex.matcher(domain).matches();
                default:
                    return false;
            }
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            BlockRule other = (BlockRule) obj;
            return pattern.equals(other.pattern);
        }
        
        @Override
        public int hashCode() {
            return pattern.hashCode();
        }
    }

    public ContentBlocker(Context context) {
        this.context = context.getApplicationContext();
        this.preferenceManager = new AppPreferenceManager(context);
        this.analytics = Analytics.getInstance(context);
        this.connectionLog = new ConnectionLog(context);
        this.executor = Executors.newSingleThreadExecutor();
        this.blockedDomains = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.whitelist = new HashSet<>();
        this.customRules = new ArrayList<>();
        
        // The blocklist read is queued on the executor before the constructor returns, so isLoaded
        // may still be false for early callers.
        loadConfiguration();
    }

    private void loadConfiguration() {
        isEnabled = preferenceManager.isContentBlockerEnabled();
        loadBlocklist();
        loadWhitelist();
        loadCustomRules();
    }

    private void loadBlocklist() {
        executor.execute(() -> {
            try {
                // Load from assets
                InputStream is = context.getAssets().open(DEFAULT_BLOCKLIST);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Blank lines and lines starting with # are skipped. Entries keep the case
                    // used in the file, while isBlocked looks up lowercase names, so only
                    // lowercase entries can match.
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        blockedDomains.add(line);
                    }
                }
                reader.close();

                // Load user-defined blocks
                blockedDomains.addAll(preferenceManager.getBlockedDomains());
                
                // Set only after both sources are merged, so shouldBlock never consults a partly
                // filled list.
                isLoaded = true;
                connectionLog.addLog(LogEntry.Type.INFO, "Blocklist loaded", 
                    "Rules: " + blockedDomains.size());
                
            } catch (IOException e) {
                connectionLog.addLog(LogEntry.Type.ERROR, "Failed to load blocklist", 
                    e.getMessage());
            }
        });
    }

    private void loadWhitelist() {
        // Cleared first so that loading replaces the contents instead of appending to them.
        whitelist.clear();
        whitelist.addAll(preferenceManager.getWhitelistedDomains());
    }

    private void loadCustomRules() {
        customRules.clear();
        for (String ruleString : preferenceManager.getCustomBlockRules()) {
            // Each stored rule has the form pattern,TYPE. Entries that do not split into exactly
            // two parts are skipped, so a pattern with a comma, e.g. a{1,3},REGEX, which splits
            // into three parts, is dropped on reload. valueOf throws on an unknown type name.
            String[] parts = ruleString.split(",");
            if (parts.length == 2) {
                customRules.add(new BlockRule(parts[0], BlockType.valueOf(parts[1])));
            }
        }
    }

    // Public API

    public void setEnabled(boolean enabled) {
        // Does nothing when the state is unchanged, so nothing is saved or logged twice.
        if (this.isEnabled != enabled) {
            this.isEnabled = enabled;
            preferenceManager.setContentBlockerEnabled(enabled);
            connectionLog.addLog(LogEntry.Type.INFO, 
                "Content blocker " + (enabled ? "enabled" : "disabled"));
            analytics.logEvent("content_blocker_toggled", String.valueOf(enabled));
        }
    }

    public void addBlockedDomain(String domain) {
        // add returns false for an existing entry, so duplicates are neither saved nor logged, and
        // invalid names are ignored without notice. The full set, including entries from the
        // asset, is written to preferences.
        if (isValidDomain(domain) && blockedDomains.add(domain)) {
            preferenceManager.setBlockedDomains(blockedDomains);
            connectionLog.addLog(LogEntry.Type.INFO, "Domain blocked", domain);
            analytics.logEvent("domain_blocked", domain);
        }
    }

    public void removeBlockedDomain(String domain) {
        // Removing an entry that came from the asset lasts only until the next load, because the
        // asset is read again and merged.
        if (blockedDomains.remove(domain)) {
            preferenceManager.setBlockedDomains(blockedDomains);
            connectionLog.addLog(LogEntry.Type.INFO, "Domain unblocked", domain);
        }
    }

    public void addWhitelistedDomain(String domain) {
        // Same guards as addBlockedDomain: invalid names and existing entries change nothing.
        if (isValidDomain(domain) && whitelist.add(domain)) {
            preferenceManager.setWhitelistedDomains(whitelist);
            connectionLog.addLog(LogEntry.Type.INFO, "Domain whitelisted", domain);
            analytics.logEvent("domain_whitelisted", domain);
        }
    }

    public void removeWhitelistedDomain(String domain) {
        if (whitelist.remove(domain)) {
            preferenceManager.setWhitelistedDomains(whitelist);
            connectionLog.addLog(LogEntry.Type.INFO, "Domain removed from whitelist", domain);
        }
    }

    public void addCustomRule(String pattern, BlockType type) {
        // Once 1000 rules exist, each further add is refused and a warning is logged.
        if (customRules.size() >= MAX_CUSTOM_RULES) {
            connectionLog.addLog(LogEntry.Type.WARNING, "Custom rule limit reached", 
                "Max rules: " + MAX_CUSTOM_RULES);
            return;
        }
        
        // Built before the duplicate check, so an invalid REGEX pattern throws even when that
        // pattern already exists.
        BlockRule rule = new BlockRule(pattern, type);
        // contains relies on pattern-only equality, so adding an existing pattern with another
        // type is ignored without notice.
        if (!customRules.contains(rule)) {
            customRules.add(rule);
            saveCustomRules();
            connectionLog.addLog(LogEntry.Type.INFO, "Custom rule added", 
                String.format("Pattern: %s, Type: %s", pattern, type));
            analytics.logEvent("custom_rule_added", 
                String.format("type:%s", type));
        }
    }

    public void removeCustomRule(String pattern) {
        // Removes every rule with this pattern, and still saves and logs when nothing matched.
        customRules.removeIf(rule -> rule.pattern.equals(pattern));
        saveCustomRules();
        connectionLog.addLog(LogEntry.Type.INFO, "Custom rule removed", 
            "Pattern: " + pattern);
    }

    private void saveCustomRules() {
        List<String> ruleStrings = new ArrayList<>();
        for (BlockRule rule : customRules) {
            // Writes the same pattern,TYPE form that loadCustomRules parses.
            ruleStrings.add(rule.pattern + "," + rule.type.name());
        }
        preferenceManager.setCustomBlockRules(ruleStrings);
    }

    public boolean shouldBlock(String domain) {
        // A disabled blocker, or one whose blocklist has not finished loading, allows everything.
        if (!isEnabled || !isLoaded) {
            return false;
        }

        // Check whitelist first
        if (isWhitelisted(domain)) {
            return false;
        }

        // Check custom rules
        for (BlockRule rule : customRules) {
            if (rule.matches(domain)) {
                logBlocked(domain, "Custom rule: " + rule.pattern);
                return true;
            }
        }

        // Check blocklist
        if (isBlocked(domain)) {
            logBlocked(domain, "Blocklist");
            return true;
        }

        return false;
    }

    /**
     * Walks from the full name up through its parents, e.g. ads.tracker.example.com checks
     * ads.tracker.example.com, tracker.example.com, example.com and then com.
     */
    private boolean isBlocked(String domain) {
        // Check the domain and its parent domains
        String parentDomain = domain.toLowerCase();
        while (parentDomain.contains(".")) {
            if (blockedDomains.contains(parentDomain)) {
                return true;
            }
            parentDomain = parentDomain.substring(parentDomain.indexOf('.') + 1);
        }

        return blockedDomains.contains(parentDomain);
    }

    /**
     * Uses the same suffix walk as isBlocked, so whitelisting example.com also allows
     * sub.example.com.
     */
    private boolean isWhitelisted(String domain) {
        // Similar to isBlocked but checks whitelist
        String lowerDomain = domain.toLowerCase();
        
        // Check the domain and its parent domains
        while (lowerDomain.contains(".")) {
            if (whitelist.contains(lowerDomain)) {
                return true;
            }
            lowerDomain = lowerDomain.substring(lowerDomain.indexOf('.') + 1);
        }
        
        return whitelist.contains(lowerDomain);
    }

    private void logBlocked(String domain, String reason) {
        connectionLog.addLog(LogEntry.Type.INFO, "Content blocked", 
            String.format("Domain: %s, Reason: %s", domain, reason));
        analytics.logEvent("content_blocked", 
            String.format("domain:%s,reason:%s", domain, reason));
    }

    private boolean isValidDomain(String domain) {
        // Null and empty names are rejected before the Android DOMAIN_NAME pattern is applied.
        return domain != null && !domain.isEmpty() && 
            Patterns.DOMAIN_NAME.matcher(domain).matches();
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
