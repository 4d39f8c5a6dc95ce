/*
 * Gives typed access to the fragment_anti_lost layout: a LinearLayout root holding a QR code
 * ImageView, a save MaterialButton and a two-factor SwitchMaterial. Each inflate overload builds
 * the view tree and delegates to bind, which checks the three children in turn and builds the
 * instance only when all are present. Otherwise it throws with the name of the first one missing.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.taldelio.app.R;

public final class FragmentAntiLostBinding implements ViewBinding {
  /**
   * Exposed by getRoot; its LinearLayout type comes from the cast in bind, so changing the
   * layout's root type breaks binding.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView qrCodeImage;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final SwitchMaterial twoFactorSwitch;

  private FragmentAntiLostBinding(@NonNull LinearLayout rootView, @NonNull ImageView qrCodeImage,
      @NonNull MaterialButton saveButton, @NonNull SwitchMaterial twoFactorSwitch) {
    this.rootView = rootView;
    this.qrCodeImage = qrCodeImage;
    this.saveButton = saveButton;
    this.twoFactorSwitch = twoFactorSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAntiLostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAntiLostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the inflated root itself; the addView below
    // attaches it only when asked and requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_anti_lost, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAntiLostBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id for the error message.
    int id;
    // Order is qrCodeImage, saveButton, twoFactorSwitch; if saveButton and twoFactorSwitch are
    // both absent, only saveButton is reported.
    missingId: {
      id = R.id.qrCodeImage;
      ImageView qrCodeImage = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImage == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.twoFactorSwitch;
      SwitchMaterial twoFactorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorSwitch == null) {
        break missingId;
      }

      return new FragmentAntiLostBinding((LinearLayout) rootView, qrCodeImage, saveButton,
          twoFactorSwitch);
    }
    // The id left from the failed lookup is turned into its resource name of the form
    // package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
