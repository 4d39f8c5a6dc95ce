/*
 * Holds typed references to the views of the item_voucher card layout, rooted at a
 * MaterialCardView. Both inflate overloads inflate the layout and pass its root to bind. bind
 * finds the copy button and the three voucher text views by id, in that order, and builds the
 * binding only if all four exist. The first missing view stops the lookups and its full resource
 * name goes into a NullPointerException, so no returned instance holds a null field.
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

public final class ItemVoucherBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final TextView voucherCode;

  @NonNull
  public final TextView voucherDescription;

  @NonNull
  public final TextView voucherValidity;

  private ItemVoucherBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton copyButton,
      @NonNull TextView voucherCode, @NonNull TextView voucherDescription,
      @NonNull TextView voucherValidity) {
    this.rootView = rootView;
    this.copyButton = copyButton;
    this.voucherCode = voucherCode;
    this.voucherDescription = voucherDescription;
    this.voucherValidity = voucherValidity;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVoucherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVoucherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so root is the layout's own root; addView then attaches it when
    // asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_voucher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVoucherBinding bind(@NonNull View rootView) {
    // Set before each lookup so the error message below names the view that was not found.
    int id;
    missingId: {
      id = R.id.copyButton;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.voucherCode;
      TextView voucherCode = ViewBindings.findChildViewById(rootView, id);
      if (voucherCode == null) {
        break missingId;
      }

      id = R.id.voucherDescription;
      TextView voucherDescription = ViewBindings.findChildViewById(rootView, id);
      if (voucherDescription == null) {
        break missingId;
      }

      id = R.id.voucherValidity;
      TextView voucherValidity = ViewBindings.findChildViewById(rootView, id);
      if (voucherValidity == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a MaterialCardView.
      return new ItemVoucherBinding((MaterialCardView) rootView, copyButton, voucherCode,
          voucherDescription, voucherValidity);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
