/*
 * A flat server list. Each row shows the name, location, ping in milliseconds, a flag looked up by
 * country code, a favourite icon, a recommended badge and a connection status. setServers replaces
 * the whole list and redraws every row. Row taps and favourite-icon taps go to two separate
 * listeners. Each listener receives the server at the row's current adapter position, and either
 * listener may be null.
 */
package com.taldelio.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.taldelio.app.R;
import com.taldelio.app.models.Server;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {

    public interface OnServerClickListener {
        void onServerClick(Server server);
    }

    public interface OnFavoriteClickListener {
        void onFavoriteClick(Server server);
    }

    private final Context context;
    /**
     * Owned by the adapter. setServers copies into it, so later changes to the caller's list do
     * not reach the displayed rows.
     */
    private final List<Server> servers;
    private final OnServerClickListener serverClickListener;
    private final OnFavoriteClickListener favoriteClickListener;

    public ServerListAdapter(Context context, 
                           OnServerClickListener serverClickListener,
                           OnFavoriteClickListener favoriteClickListener) {
        this.context = context;
        this.servers = new ArrayList<>();
        this.serverClickListener = serverClickListener;
        this.favoriteClickListener = favoriteClickListener;
    }

    @NonNull
    @Override
    public ServerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_server, parent, false);
        return new ServerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServerViewHolder holder, int position) {
        Server server = servers.get(position);
        holder.bind(server);
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    /**
     * Clears and refills the list, then calls notifyDataSetChanged, so every visible row is
     * rebound.
     */
    public void setServers(List<Server> newServers) {
        servers.clear();
        servers.addAll(newServers);
        notifyDataSetChanged();
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        private final MaterialCardView cardView;
        private final TextView serverName;
        private final TextView serverLocation;
        private final TextView pingValue;
        private final ImageView countryFlag;
        private final ImageView favoriteIcon;
        private final TextView connectionStatus;
        private final Chip recommendedBadge;

        ServerViewHolder(@NonNull View itemView) {
            super(itemView);
            // The cast requires the root view of item_server to be a MaterialCardView.
            cardView = (MaterialCardView) itemView;
            serverName = itemView.findViewById(R.id.serverName);
            serverLocation = itemView.findViewById(R.id.serverLocation);
            pingValue = itemView.findViewById(R.id.pingValue);
            connectionStatus = itemView.findViewById(R.id.connectionStatus);
            countryFlag = itemView.findViewById(R.id.countryFlag);
            favoriteIcon = itemView.findViewById(R.id.favoriteButton);
            recommendedBadge = itemView.findViewById(R.id.recommendedBadge);

            // The server is looked up when the tap happens, not captured at bind time, so a
            // recycled holder always reports its current row.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && serverClickListener != null) {
                    serverClickListener.onServerClick(servers.get(position));
                }
            });

            // This is a separate listener on the favourite icon only. Tapping the icon therefore
            // does not trigger the row's server listener.
            favoriteIcon.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && favoriteClickListener != null) {
                    favoriteClickListener.onFavoriteClick(servers.get(position));
                }
            });
        }

        void bind(Server server) {
            // Set server info
            serverName.setText(server.getName());
            serverLocation.setText(server.getLocation());
            // The raw server ping is shown with an "ms" suffix, for example 42 becomes "42ms". The
            // local ping is not used here.
            pingValue.setText(String.format("%dms", server.getPing()));

            // Set country flag
            int flagResId = context.getResources().getIdentifier(
                    "flag_" + server.getCountryCode().toLowerCase(),
                    "drawable",
                    context.getPackageName()
            );
            // getIdentifier returns 0 when no drawable has that name. For example, country code
            // "JP" looks up flag_jp, and a code with no matching drawable gets flag_default.
            if (flagResId == 0) {
                flagResId = R.drawable.flag_default;
            }
            countryFlag.setImageResource(flagResId);

            // Set favorite status
            favoriteIcon.setImageResource(server.isFavorite() ?
                    R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);

            // Set recommended status
            recommendedBadge.setVisibility(server.isRecommended() ? View.VISIBLE : View.GONE);

            // Set connection status
            connectionStatus.setText(server.getConnectionStatus());
        }
    }
}
