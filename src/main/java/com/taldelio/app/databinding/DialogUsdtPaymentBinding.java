/*
 * Maps the dialog_usdt_payment layout to typed fields. Unlike LinearLayout roots, this root is a
 * ScrollView, holding amount, network, instructions and wallet address TextViews, a QR code
 * ImageView, a ProgressBar, and copy-address and close MaterialButtons. The inflate overloads
 * create the tree and pass it to bind, which resolves all eight children before constructing. A
 * missing child ends in a NullPointerException naming it, and a root of another type fails the
 * cast.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.taldelio.app.R;

public final class DialogUsdtPaymentBinding implements ViewBinding {
  /**
   * A ScrollView rather than a LinearLayout, so getRoot and the cast in bind both use ScrollView,
   * and the layout's root must stay a ScrollView or bind fails.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView amountTextView;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final MaterialButton copyAddressButton;

  @NonNull
  public final TextView instructionsTextView;

  @NonNull
  public final TextView networkTextView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView qrCodeImageView;

  @NonNull
  public final TextView walletAddressTextView;

  private DialogUsdtPaymentBinding(@NonNull ScrollView rootView, @NonNull TextView amountTextView,
      @NonNull MaterialButton closeButton, @NonNull MaterialButton copyAddressButton,
      @NonNull TextView instructionsTextView, @NonNull TextView networkTextView,
      @NonNull ProgressBar progressBar, @NonNull ImageView qrCodeImageView,
      @NonNull TextView walletAddressTextView) {
    this.rootView = rootView;
    this.amountTextView = amountTextView;
    this.closeButton = closeButton;
    this.copyAddressButton = copyAddressButton;
    this.instructionsTextView = instructionsTextView;
    this.networkTextView = networkTextView;
    this.progressBar = progressBar;
    this.qrCodeImageView = qrCodeImageView;
    this.walletAddressTextView = walletAddressTextView;
  }

  /**
   * Returns the ScrollView itself, not its content, so a caller adding it to a dialog or container
   * adds the scrolling wrapper.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUsdtPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no container-derived layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUsdtPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params, while attachToRoot stays false
    // so the returned view is the ScrollView that bind casts; attachment, when requested, uses
    // addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_usdt_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUsdtPaymentBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id for the error message.
    int id;
    // Eight lookups in order from amountTextView to walletAddressTextView; with progressBar and
    // qrCodeImageView missing, the message names progressBar, the earlier of the two.
    missingId: {
      id = R.id.amountTextView;
      TextView amountTextView = ViewBindings.findChildViewById(rootView, id);
      if (amountTextView == null) {
        break missingId;
      }

      id = R.id.closeButton;
      MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.copyAddressButton;
      MaterialButton copyAddressButton = ViewBindings.findChildViewById(rootView, id);
      if (copyAddressButton == null) {
        break missingId;
      }

      id = R.id.instructionsTextView;
      TextView instructionsTextView = ViewBindings.findChildViewById(rootView, id);
      if (instructionsTextView == null) {
        break missingId;
      }

      id = R.id.networkTextView;
      TextView networkTextView = ViewBindings.findChildViewById(rootView, id);
      if (networkTextView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.qrCodeImageView;
      ImageView qrCodeImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImageView == null) {
        break missingId;
      }

      id = R.id.walletAddressTextView;
      TextView walletAddressTextView = ViewBindings.findChildViewById(rootView, id);
      if (walletAddressTextView == null) {
        break missingId;
      }

      // Every child is non-null by this point, and the ScrollView cast is the last check that can
      // fail.
      return new DialogUsdtPaymentBinding((ScrollView) rootView, amountTextView, closeButton,
          copyAddressButton, instructionsTextView, networkTextView, progressBar, qrCodeImageView,
          walletAddressTextView);
    }
    // The id of the first failed lookup becomes a name of the form package:id/entry for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
