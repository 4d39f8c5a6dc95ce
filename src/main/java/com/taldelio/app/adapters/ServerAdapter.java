/*
 * Server list that shows premium servers and then free servers, each section under a header giving
 * its summed active and maximum connections. updateServers copies the input, precomputes display
 * labels through ServerDisplayUtil, and rebuilds the flat items list. That list holds
 * SectionHeader and Server objects, and both the view type and the binding are chosen from it.
 * Each server row shows its label, its online count, a ping-coloured status dot and its flag, and
 * it highlights the server whose id matches selectedServerId. Row taps go to the listener. The
 * adapter does not change the selection itself; the owner has to call setSelectedServer.
 */
package com.taldelio.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.ServerDisplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_SERVER = 1;

    public interface OnServerSelectedListener {
        void onServerSelected(Server server);
    }

    /**
     * The sole source for positions, view types and binding. Only buildSectionedList fills it.
     */
    private List<Object> items = new ArrayList<>(); // Mixed list of SectionHeader and Server
    private OnServerSelectedListener listener;
    private List<Server> servers = new ArrayList<>();
    /**
     * Compared against Server.getId() in bind. While it is null, no row is highlighted.
     */
    private String selectedServerId = null;
    // Precomputed labels map for current list (server id -> label)
    private Map<String, String> labels = new HashMap<>();

    /**
     * A header row's data. The title is "premium" or "free", which is an internal key and is
     * mapped to a localized string when the header is bound.
     */
    public static class SectionHeader {
        public String title;
        public int serverCount;
        public int totalActiveConnections;
        public int totalMaxConnections;

        public SectionHeader(String title, int serverCount, int totalActive, int totalMax) {
            this.title = title;
            this.serverCount = serverCount;
            this.totalActiveConnections = totalActive;
            this.totalMaxConnections = totalMax;
        }
    }

    public ServerAdapter(OnServerSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A position holding a SectionHeader gets the header layout, and every other item is
        // treated as a Server.
        return items.get(position) instanceof SectionHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_SERVER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_server_section_header, parent, false);
            return new SectionHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_server, parent, false);
            return new ServerViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type follows getItemViewType, so the cast to SectionHeader or Server matches
        // whatever object sits at that position in items.
        if (holder instanceof SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder) holder).bind((SectionHeader) items.get(position));
        } else if (holder instanceof ServerViewHolder) {
            ((ServerViewHolder) holder).bind((Server) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces all data. Labels are recomputed here rather than in bind, so each row only has to
     * look up its label by server id.
     */
    public void updateServers(List<Server> newServers) {
        servers.clear();
        servers.addAll(newServers);
        
        // Precompute smart labels once per update using the default locale
        Locale locale = Locale.getDefault();
        // The language is read from the JVM default locale. ServerViewHolder.bind reads it
        // separately from the resources configuration for the suffix and usage text.
        boolean isChinese = locale != null && "zh".equals(locale.getLanguage());
        labels = ServerDisplayUtil.labels(servers, isChinese);

        // The items list has to be rebuilt before notifyDataSetChanged. Otherwise the RecyclerView
        // would re-query stale positions.
        buildSectionedList();
        notifyDataSetChanged();
    }

    /**
     * Splits the servers by isPremium, sorts each group, and appends a header followed by its
     * servers. A group with no servers gets no header, so an empty input leaves items empty.
     */
    private void buildSectionedList() {
        items.clear();

        List<Server> freeServers = new ArrayList<>();
        List<Server> premiumServers = new ArrayList<>();

        // Split servers into free and premium
        for (Server server : servers) {
            if (server.isPremium()) {
                premiumServers.add(server);
            } else {
                freeServers.add(server);
            }
        }

        // Sort by load ratio in ascending order (lower load first)
        Comparator<Server> loadComparator = (s1, s2) -> {
            double ratio1 = ServerDisplayUtil.loadRatio(s1);
            double ratio2 = ServerDisplayUtil.loadRatio(s2);
            return Double.compare(ratio1, ratio2);
        };
        // Both groups are sorted ascending by ServerDisplayUtil.loadRatio. Collections.sort is
        // stable, so servers with equal ratios keep their input order.
        Collections.sort(premiumServers, loadComparator);
        Collections.sort(freeServers, loadComparator);

        // Add premium section first (if any)
        if (!premiumServers.isEmpty()) {
            // Sums across the section. For example, servers with 3/10 and 5/20 give a header of 8
            // active and 30 max.
            int totalActive = 0;
            int totalMax = 0;
            for (Server s : premiumServers) {
                totalActive += s.getActiveConnections();
                totalMax += s.getMaxConnections();
            }
            // The premium header and its servers are added before the free ones, so premium always
            // appears at the top when it exists.
            items.add(new SectionHeader("premium", premiumServers.size(), totalActive, totalMax));
            items.addAll(premiumServers);
        }

        // Add free section (if any)
        if (!freeServers.isEmpty()) {
            int totalActive = 0;
            int totalMax = 0;
            for (Server s : freeServers) {
                totalActive += s.getActiveConnections();
                totalMax += s.getMaxConnections();
            }
            items.add(new SectionHeader("free", freeServers.size(), totalActive, totalMax));
            items.addAll(freeServers);
        }
    }

    /**
     * Rebinds every row, because the adapter keeps no position for the previously selected id that
     * it could refresh on its own.
     */
    public void setSelectedServer(String serverId) {
        selectedServerId = serverId;
        notifyDataSetChanged();
    }
    
    class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView sectionTitle;
        private TextView sectionCount;

        SectionHeaderViewHolder(View itemView) {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.sectionTitle);
            sectionCount = itemView.findViewById(R.id.sectionCount);
        }

        void bind(SectionHeader header) {
            android.content.Context context = itemView.getContext();
            // Any title other than "free" shows the premium label.
            if ("free".equals(header.title)) {
                sectionTitle.setText(context.getString(R.string.server_section_free));
            } else {
                sectionTitle.setText(context.getString(R.string.server_section_premium));
            }
            
            // Show actual connection count
            sectionCount.setText(String.format(
                context.getString(R.string.server_connection_format),
                header.totalActiveConnections,
                header.totalMaxConnections
            ));
        }
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        private MaterialCardView serverCard;
        private TextView serverName;
        private TextView serverLocation;
        private TextView speedLimitText;
        private TextView pingValue;
        private TextView connectionStatus;
        private ImageView countryFlag;
        private ImageButton favoriteButton;
        private View statusIndicator;
        private TextView recommendedBadge;

        ServerViewHolder(View itemView) {
            super(itemView);
            serverCard = itemView.findViewById(R.id.serverCard);
            serverName = itemView.findViewById(R.id.serverName);
            serverLocation = itemView.findViewById(R.id.serverLocation);
            speedLimitText = itemView.findViewById(R.id.speedLimitText);
            pingValue = itemView.findViewById(R.id.pingValue);
            connectionStatus = itemView.findViewById(R.id.connectionStatus);
            countryFlag = itemView.findViewById(R.id.countryFlag);
            favoriteButton = itemView.findViewById(R.id.favoriteButton);
            statusIndicator = itemView.findViewById(R.id.statusIndicator);
            recommendedBadge = itemView.findViewById(R.id.recommendedBadge);

            // The instanceof check keeps a tap that resolves to a header position from being cast
            // to Server.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && items.get(position) instanceof Server) {
                    if (listener != null) {
                        listener.onServerSelected((Server) items.get(position));
                    }
                }
            });
        }

        void bind(Server server) {
            Context context = itemView.getContext();
            
            // Check if Chinese locale is active
            boolean isChinese = false;
            // The first locale in the resource configuration decides the Chinese or English suffix
            // and usage format for this row.
            android.content.res.Configuration config = context.getResources().getConfiguration();
            android.os.LocaleList locales = config.getLocales();
            java.util.Locale locale = locales.get(0);
            if (locale != null && locale.getLanguage().equals("zh")) {
                isChinese = true;
            }
            
            // Use precomputed label from current update; fallback to raw name
            String label = labels.get(server.getId());
            // Servers missing from the label map, including any bound before updateServers
            // computed labels, fall back to the raw name.
            if (label == null) label = server.getName();

            // Hysteria2 servers show only the label. All other servers get a routing suffix
            // appended in the active language.
            if (server.isHysteria2()) {
                serverName.setText(label);
            } else {
                String chineseSuffix = isChinese ? "（支持智能分流）" : " (Smart Routing)";
                serverName.setText(label + chineseSuffix);
            }

            serverLocation.setVisibility(View.GONE);
            
            // Keep speed limit hidden
            if (speedLimitText != null) {
                speedLimitText.setVisibility(View.GONE);
            }
            
            // Use local ping if available, otherwise fallback to server ping
            int effectivePing = server.getLocalPing();
            // A local ping of zero or below counts as unavailable, so the server-reported ping is
            // used instead.
            if (effectivePing <= 0) {
                effectivePing = server.getPing();
            }
            
            // Display capacity as "在线人数：active/max"
            String formatStr = isChinese ? "在线人数：%d/%d" : "Online: %d/%d";
            // Despite its name, pingValue shows the online count, for example "Online: 8/30", and
            // keeps a fixed secondary text colour. The ping-derived colour goes only to the status
            // dot.
            String usageText = String.format(formatStr, server.getActiveConnections(), server.getMaxConnections());
            pingValue.setText(usageText);

            // Determine color based on ping
            int color;
            // Bands: 1–50 ms gives status_online, 51–150 ms gives colorPingMedium, above 150 ms
            // gives colorPingBad, 0 gives colorTextSecondary, and negative values also give
            // colorPingBad. For example, an effective ping of 80 gets colorPingMedium.
            if (effectivePing > 0) {
                if (effectivePing <= 50) {
                    color = ContextCompat.getColor(context, R.color.status_online);
                } else if (effectivePing <= 150) {
                    color = ContextCompat.getColor(context, R.color.colorPingMedium);
                } else {
                    color = ContextCompat.getColor(context, R.color.colorPingBad);
                }
            } else if (effectivePing == 0) {
                color = ContextCompat.getColor(context, R.color.colorTextSecondary);
            } else {
                 color = ContextCompat.getColor(context, R.color.colorPingBad);
            }
            
            android.util.Log.d("ServerAdapter", "Binding server: " + server.getName() + " Ping: " + effectivePing);
            pingValue.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary));
            
            // Update status indicator dot
            if (statusIndicator != null && statusIndicator.getBackground() instanceof android.graphics.drawable.GradientDrawable) {
                ((android.graphics.drawable.GradientDrawable) statusIndicator.getBackground()).setColor(color);
            }
            
            // Check if this server is currently selected
            boolean isSelected = server.getId().equals(selectedServerId);
            
            // Highlight selected server with a thicker stroke and selected background
            if (serverCard != null) {
                // The selected card gets a 3-unit primary stroke and the selected background.
                // Every other card is explicitly reset to a 1-unit stroke, because recycled views
                // keep their old styling.
                if (isSelected) {
                    serverCard.setStrokeColor(ContextCompat.getColor(context, R.color.primary));
                    serverCard.setStrokeWidth(3);
                    serverCard.setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.card_selected)
                    );
                } else {
                    serverCard.setStrokeColor(ContextCompat.getColor(context, R.color.card_stroke));
                    serverCard.setStrokeWidth(1);
                    serverCard.setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.card_background)
                    );
                }
            }

            if (recommendedBadge != null) {
                recommendedBadge.setVisibility(server.isRecommended() ? View.VISIBLE : View.GONE);
            }

            if (favoriteButton != null) {
                favoriteButton.setImageResource(server.isFavorite() ?
                        R.drawable.ic_favorite :
                        R.drawable.ic_favorite_border);
            }

            if (connectionStatus != null) {
                connectionStatus.setVisibility(View.GONE); 
            }

            if (countryFlag != null) {
                // A non-empty icon URL is loaded through Glide with ic_globe as placeholder and
                // error image. Otherwise Glide is cleared first, so a pending load for a recycled
                // view cannot overwrite the local flag.
                String iconUrl = server.getIconUrl();
                if (iconUrl != null && !iconUrl.isEmpty()) {
                    // Load from URL using Glide
                    com.bumptech.glide.Glide.with(context)
                            .load(iconUrl)
                            .placeholder(R.drawable.ic_globe) // Placeholder while loading
                            .error(R.drawable.ic_globe) // Fallback on error
                            .circleCrop() // Circular flag look
                            .into(countryFlag);
                } else {
                    // Fallback to location-based resource
                    com.bumptech.glide.Glide.with(context).clear(countryFlag);
                    // Location text is only consulted when no icon URL is set.
                    int flagRes = getFlagResourceForLocation(server.getLocation());
                    countryFlag.setImageResource(flagRes);
                }
            }
        }
        
        /**
         * Maps free-form location text to a bundled flag by case-insensitive substring tests. A
         * null location or one that matches nothing yields ic_globe.
         */
        private int getFlagResourceForLocation(String location) {
            if (location == null) return R.drawable.ic_globe;
            
            String loc = location.toLowerCase();
            
            // The first matching rule wins, so the order of these checks decides ambiguous text.
            // For example, "Tokyo, Japan" returns ic_flag_jp.
            if (loc.contains("hong kong") || loc.contains("hk")) return R.drawable.ic_flag_hk;
            if (loc.contains("usa") || loc.contains("united states") || loc.contains("america")) return R.drawable.ic_flag_us;
            if (loc.contains("canada")) return R.drawable.ic_flag_ca;
            if (loc.contains("japan") || loc.contains("tokyo")) return R.drawable.ic_flag_jp;
            if (loc.contains("singapore")) return R.drawable.ic_flag_sg;
            if (loc.contains("korea") || loc.contains("seoul")) return R.drawable.ic_flag_kr;
            if (loc.contains("taiwan")) return R.drawable.ic_flag_tw;
            if (loc.contains("uk") || loc.contains("london") || loc.contains("britain")) return R.drawable.ic_flag_uk;
            if (loc.contains("germany") || loc.contains("frankfurt")) return R.drawable.ic_flag_de;
            if (loc.contains("australia") || loc.contains("sydney")) return R.drawable.ic_flag_au;
            
            return R.drawable.ic_globe; // Default fallback
        }
    }
}
