/*
 * Lists the account's devices in a RecyclerView. Each row is inflated from item_device, and
 * DeviceViewHolder.bind fills in the device name, its id and the current-device badge. A remove
 * tap passes the Device object straight to the listener given at construction, so taking it out of
 * the list is left to that listener.
 */
package com.taldelio.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.taldelio.app.R;
import com.taldelio.app.models.DeviceListResponse;

import java.util.List;

/**
 * The account's devices, each with a remove button; the device asking carries a badge.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    /**
     * The caller's list itself, not a copy. The caller changes it in place and then notifies.
     */
    private final List<DeviceListResponse.Device> devices;
    /**
     * Required and called without a null check, so the constructor must get a non-null listener or
     * a remove tap throws NullPointerException.
     */
    private final OnDeviceActionListener listener;

    public interface OnDeviceActionListener {
        void onRemoveDevice(DeviceListResponse.Device device);
    }

    public DeviceAdapter(List<DeviceListResponse.Device> devices, OnDeviceActionListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        holder.bind(devices.get(position));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final TextView deviceName;
        private final TextView deviceId;
        private final Chip currentDeviceBadge;
        private final MaterialButton removeButton;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.deviceName);
            deviceId = itemView.findViewById(R.id.deviceId);
            currentDeviceBadge = itemView.findViewById(R.id.currentDeviceBadge);
            removeButton = itemView.findViewById(R.id.removeButton);
        }

        void bind(DeviceListResponse.Device device) {
            deviceName.setText(device.getDeviceName());
            deviceId.setText(device.getId());
            // GONE rather than INVISIBLE, so rows without the badge leave no space for it. The
            // visibility is set on every bind because a recycled row keeps its last value.
            currentDeviceBadge.setVisibility(device.isCurrent() ? View.VISIBLE : View.GONE);

            // Set again on each bind, so the tap reports the device the row now shows, not the one
            // a recycled row held before. The listener gets the object, not a position.
            removeButton.setOnClickListener(v -> listener.onRemoveDevice(device));
        }
    }
}
