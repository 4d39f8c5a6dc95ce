package com.taldelio.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.models.AppIcon;

import java.util.ArrayList;
import java.util.List;

public class AppIconAdapter extends RecyclerView.Adapter<AppIconAdapter.IconViewHolder> {
    /**
     * Owned copy. Callers' lists are copied in, never kept.
     */
    private final List<AppIcon> icons = new ArrayList<>();
    private final OnIconClickListener listener;

    public interface OnIconClickListener {
        void onIconClick(AppIcon icon);
    }

    public AppIconAdapter(OnIconClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_icon, parent, false);
        return new IconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull IconViewHolder holder, int position) {
        holder.bind(icons.get(position));
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    public void submitList(List<AppIcon> newIcons) {
        icons.clear();
        icons.addAll(newIcons);
        notifyDataSetChanged();
    }

    class IconViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconImage;
        private final TextView iconName;

        IconViewHolder(@NonNull View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.iconImage);
            iconName = itemView.findViewById(R.id.iconName);
        }

        void bind(AppIcon icon) {
            iconImage.setImageResource(icon.getIconResId());
            iconName.setText(icon.getName());

            itemView.setOnClickListener(v -> listener.onIconClick(icon));
        }
    }
}
