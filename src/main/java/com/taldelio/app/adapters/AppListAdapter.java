package com.taldelio.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.models.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed apps with a check box each. The check box shows AppInfo's selected flag; the listener
 * flips it and asks for a rebind.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * Owned copy, replaced synchronously, so getItemCount is current right after submitList.
     */
    private final List<AppInfo> apps = new ArrayList<>();
    private final OnAppClickListener listener;

    public interface OnAppClickListener {
        void onAppClick(AppInfo app);
    }

    public AppListAdapter(OnAppClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        holder.bind(apps.get(position));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public void submitList(List<AppInfo> newApps) {
        apps.clear();
        apps.addAll(newApps);
        notifyDataSetChanged();
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        private final ImageView appIcon;
        private final TextView appName;
        private final TextView packageName;
        private final CheckBox checkbox;

        AppViewHolder(@NonNull View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.appIcon);
            appName = itemView.findViewById(R.id.appName);
            packageName = itemView.findViewById(R.id.packageName);
            checkbox = itemView.findViewById(R.id.checkbox);
        }

        void bind(AppInfo app) {
            appIcon.setImageDrawable(app.getIcon());
            appName.setText(app.getAppName());
            packageName.setText(app.getPackageName());
            checkbox.setChecked(app.isSelected());

            // A tap on the row or on the check box itself is the same toggle.
            View.OnClickListener toggle = v -> listener.onAppClick(app);
            itemView.setOnClickListener(toggle);
            checkbox.setOnClickListener(toggle);
        }
    }
}
