/*
 * Wraps the item_device layout, a MaterialCardView holding a Chip, an ImageView, two TextViews and
 * a MaterialButton. inflate creates the views and hands the root to bind, which looks up each
 * child in a fixed order and either returns a complete binding or throws an exception naming the
 * first absent ID. The finished object holds only final references, so callers read the views
 * straight from its fields.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.taldelio.app.R;

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Chip currentDeviceBadge;

  @NonNull
  public final ImageView deviceIcon;

  @NonNull
  public final TextView deviceId;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final MaterialButton removeButton;

  /**
   * The constructor is private, so only bind can create an instance, and each field it receives
   * has already passed a null check there.
   */
  private ItemDeviceBinding(@NonNull MaterialCardView rootView,
      @NonNull Chip currentDeviceBadge, @NonNull ImageView deviceIcon,
      @NonNull TextView deviceId, @NonNull TextView deviceName,
      @NonNull MaterialButton removeButton) {
    this.rootView = rootView;
    this.currentDeviceBadge = currentDeviceBadge;
    this.deviceIcon = deviceIcon;
    this.deviceId = deviceId;
    this.deviceName = deviceName;
    this.removeButton = removeButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here even when attaching, so the root is added only once, by the addView
    // call below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order currentDeviceBadge, deviceIcon, deviceId, deviceName, removeButton;
    // the first null breaks out with id still holding that view's ID.
    missingId: {
      id = R.id.currentDeviceBadge;
      Chip currentDeviceBadge = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceBadge == null) {
        break missingId;
      }

      id = R.id.deviceIcon;
      ImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.deviceId;
      TextView deviceId = ViewBindings.findChildViewById(rootView, id);
      if (deviceId == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.removeButton;
      MaterialButton removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      // Fails with ClassCastException if rootView is some other kind of view than
      // MaterialCardView.
      return new ItemDeviceBinding((MaterialCardView) rootView, currentDeviceBadge, deviceIcon,
          deviceId, deviceName, removeButton);
    }
    // Resources.getResourceName turns the int ID into a "package:type/entry" string for the
    // message, and throws Resources.NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
