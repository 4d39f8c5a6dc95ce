/*
 * Lists the DNS choices offered to the user, each with a stable string id, string and drawable
 * resource ids for display, and a primary and secondary server address. fromId maps a stored id
 * back to a constant and falls back to AUTOMATIC, so unknown input never yields null. The enabled
 * flag lives on the shared enum constants, so setting it through one reference changes it
 * everywhere in the process.
 */
package com.taldelio.app.models;

import com.taldelio.app.R;

/**
 * Enum representing available DNS providers
 */
public enum DNSProvider {
    
    /**
     * AUTOMATIC and CUSTOM carry no server addresses, so hasDefaultServers returns false for both.
     */
    AUTOMATIC("automatic", R.string.dns_automatic, R.string.dns_automatic_desc, R.drawable.ic_dns_auto, null, null),
    GOOGLE("google", R.string.dns_google, R.string.dns_google_desc, R.drawable.ic_dns_google, "8.8.8.8", "8.8.4.4"),
    CLOUDFLARE("cloudflare", R.string.dns_cloudflare, R.string.dns_cloudflare_desc, R.drawable.ic_dns_cloudflare, "1.1.1.1", "1.0.0.1"),
    QUAD9("quad9", R.string.dns_quad9, R.string.dns_quad9_desc, R.drawable.ic_dns_quad9, "9.9.9.9", "149.112.112.112"),
    ADGUARD("adguard", R.string.dns_adguard, R.string.dns_adguard_desc, R.drawable.ic_dns_adguard, "94.140.14.14", "94.140.15.15"),
    CUSTOM("custom", R.string.dns_custom, R.string.dns_custom_desc, R.drawable.ic_dns_custom, null, null);
    
    private final String id;
    private final int nameResId;
    private final int descriptionResId;
    private final int iconResId;
    private final String primaryDns;
    private final String secondaryDns;
    /**
     * Not final, and starts false for every constant.
     */
    private boolean enabled;
    
    DNSProvider(String id, int nameResId, int descriptionResId, int iconResId, 
                String primaryDns, String secondaryDns) {
        this.id = id;
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
        this.iconResId = iconResId;
        this.primaryDns = primaryDns;
        this.secondaryDns = secondaryDns;
        this.enabled = false;
    }
    
    public String getId() { return id; }
    
    public int getNameResId() { return nameResId; }
    
    public int getDescriptionResId() { return descriptionResId; }
    
    public int getIconResId() { return iconResId; }
    
    public String getPrimaryDns() { return primaryDns; }
    
    public String getSecondaryDns() { return secondaryDns; }
    
    public boolean isEnabled() { return enabled; }
    
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    
    public boolean isCustom() { return this == CUSTOM; }
    
    public boolean hasDefaultServers() { return primaryDns != null && secondaryDns != null; }
    
    /**
     * Get DNSProvider by ID
     */
    public static DNSProvider fromId(String id) {
        // Case-sensitive exact match: "cloudflare" returns CLOUDFLARE, while "Cloudflare", null or
        // an unlisted id returns AUTOMATIC; null is handled because the constant's id is the
        // receiver of equals.
        for (DNSProvider provider : values()) {
            if (provider.getId().equals(id)) {
                return provider;
            }
        }
        return AUTOMATIC; // Default fallback
    }
}
