/*
 * Supplies typed references into the dialog_share layout: a LinearLayout root with a QR code
 * ImageView, a share message TextView, Android and Windows link TextViews, and copy-link, save-QR
 * and share MaterialButtons. Both inflate overloads build the tree and delegate to bind, which
 * checks every one of the seven child views before constructing. On success the public final
 * fields hold those views for the caller to fill and wire up; on failure bind throws with the
 * missing view's resource name.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.taldelio.app.R;

public final class DialogShareBinding implements ViewBinding {
  /**
   * Held privately and handed out by getRoot; bind's cast fixes its type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView androidLink;

  @NonNull
  public final MaterialButton btnCopyLink;

  @NonNull
  public final MaterialButton btnSaveQr;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final ImageView qrCodeImage;

  @NonNull
  public final TextView shareMessage;

  @NonNull
  public final TextView windowsLink;

  private DialogShareBinding(@NonNull LinearLayout rootView, @NonNull TextView androidLink,
      @NonNull MaterialButton btnCopyLink, @NonNull MaterialButton btnSaveQr,
      @NonNull MaterialButton btnShare, @NonNull ImageView qrCodeImage,
      @NonNull TextView shareMessage, @NonNull TextView windowsLink) {
    this.rootView = rootView;
    this.androidLink = androidLink;
    this.btnCopyLink = btnCopyLink;
    this.btnSaveQr = btnSaveQr;
    this.btnShare = btnShare;
    this.qrCodeImage = qrCodeImage;
    this.shareMessage = shareMessage;
    this.windowsLink = windowsLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root is neither attached nor given layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachToRoot false lets the inflater build layout params from
    // the parent yet still return the inflated root, which bind needs.
    View root = inflater.inflate(R.layout.dialog_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id for the error message.
    int id;
    // Lookups follow the order androidLink, btnCopyLink, btnSaveQr, btnShare, qrCodeImage,
    // shareMessage, windowsLink; if btnShare and windowsLink are both absent, the exception
    // reports btnShare only.
    missingId: {
      id = R.id.androidLink;
      TextView androidLink = ViewBindings.findChildViewById(rootView, id);
      if (androidLink == null) {
        break missingId;
      }

      id = R.id.btnCopyLink;
      MaterialButton btnCopyLink = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLink == null) {
        break missingId;
      }

      id = R.id.btnSaveQr;
      MaterialButton btnSaveQr = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveQr == null) {
        break missingId;
      }

      id = R.id.btnShare;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.qrCodeImage;
      ImageView qrCodeImage = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImage == null) {
        break missingId;
      }

      id = R.id.shareMessage;
      TextView shareMessage = ViewBindings.findChildViewById(rootView, id);
      if (shareMessage == null) {
        break missingId;
      }

      id = R.id.windowsLink;
      TextView windowsLink = ViewBindings.findChildViewById(rootView, id);
      if (windowsLink == null) {
        break missingId;
      }

      // All seven locals are non-null here because each null check above breaks out before
      // reaching this return.
      return new DialogShareBinding((LinearLayout) rootView, androidLink, btnCopyLink, btnSaveQr,
          btnShare, qrCodeImage, shareMessage, windowsLink);
    }
    // getResourceName gives a string of the form package:id/entry for the failed id, so the
    // message names the view instead of an int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
