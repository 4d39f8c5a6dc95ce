package com.taldelio.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.models.DNSProvider;

/**
 * Lists every DNSProvider in declaration order, with a radio button on the selected one.
 */
public class DNSProviderAdapter extends RecyclerView.Adapter<DNSProviderAdapter.ProviderViewHolder> {
    private final DNSProvider[] providers = DNSProvider.values();
    private final OnDNSProviderClickListener listener;
    private DNSProvider selectedProvider;

    public interface OnDNSProviderClickListener {
        void onDNSProviderClick(DNSProvider provider);
    }

    public DNSProviderAdapter(OnDNSProviderClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only moves the radio button. Saving the choice is the listener's job.
     */
    public void setSelectedProvider(DNSProvider provider) {
        selectedProvider = provider;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProviderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dns_provider, parent, false);
        return new ProviderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProviderViewHolder holder, int position) {
        holder.bind(providers[position]);
    }

    @Override
    public int getItemCount() {
        return providers.length;
    }

    class ProviderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView providerIcon;
        private final TextView providerName;
        private final TextView providerDescription;
        private final RadioButton radioButton;

        ProviderViewHolder(@NonNull View itemView) {
            super(itemView);
            providerIcon = itemView.findViewById(R.id.providerIcon);
            providerName = itemView.findViewById(R.id.providerName);
            providerDescription = itemView.findViewById(R.id.providerDescription);
            radioButton = itemView.findViewById(R.id.radioButton);
        }

        void bind(DNSProvider provider) {
            providerIcon.setImageResource(provider.getIconResId());
            providerName.setText(provider.getNameResId());
            providerDescription.setText(provider.getDescriptionResId());
            radioButton.setChecked(provider == selectedProvider);

            itemView.setOnClickListener(v -> listener.onDNSProviderClick(provider));
        }
    }
}
