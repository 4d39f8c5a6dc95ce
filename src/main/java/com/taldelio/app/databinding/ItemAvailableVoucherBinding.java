/*
 * Ties the item_available_voucher layout to typed fields. Either inflate overload builds the view
 * tree and passes its root to bind. bind finds the copy button and the three text views under a
 * MaterialCardView root and keeps them, with the root, in one holder whose fields are final. Both
 * paths end with every field set, or with an exception that names the first view it could not
 * find.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;

public final class ItemAvailableVoucherBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final TextView voucherDescription;

  @NonNull
  public final TextView voucherExpiry;

  @NonNull
  public final TextView voucherTitle;

  private ItemAvailableVoucherBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton copyButton, @NonNull TextView voucherDescription,
      @NonNull TextView voucherExpiry, @NonNull TextView voucherTitle) {
    this.rootView = rootView;
    this.copyButton = copyButton;
    this.voucherDescription = voucherDescription;
    this.voucherExpiry = voucherExpiry;
    this.voucherTitle = voucherTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAvailableVoucherBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the new root gets no layout params from a parent and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAvailableVoucherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater apply the parent's layout params while leaving
    // the attach to the next step; attachToParent true with a null parent fails at parent.addView.
    View root = inflater.inflate(R.layout.item_available_voucher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAvailableVoucherBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores id before its lookup, so after a break id names the view that was not
    // found; if voucherExpiry and voucherTitle are both absent, the message names voucherExpiry,
    // since it is checked first.
    missingId: {
      id = R.id.copyButton;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.voucherDescription;
      TextView voucherDescription = ViewBindings.findChildViewById(rootView, id);
      if (voucherDescription == null) {
        break missingId;
      }

      id = R.id.voucherExpiry;
      TextView voucherExpiry = ViewBindings.findChildViewById(rootView, id);
      if (voucherExpiry == null) {
        break missingId;
      }

      id = R.id.voucherTitle;
      TextView voucherTitle = ViewBindings.findChildViewById(rootView, id);
      if (voucherTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the given root is not a MaterialCardView, even
      // though all four children were found.
      return new ItemAvailableVoucherBinding((MaterialCardView) rootView, copyButton,
          voucherDescription, voucherExpiry, voucherTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
