/*
 * Holds typed references to the nav_header_main layout: a LinearLayout root with an email text, a
 * profile image, a referral entry and a version text. Both inflate overloads pass the inflated
 * root to bind. bind finds the four child views by id in that order and calls the private
 * constructor only when all are present. The first absent view stops the search and its resource
 * name is reported in a NullPointerException, so every public field of a returned binding is
 * non-null.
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

import com.taldelio.app.R;

public final class NavHeaderMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emailText;

  @NonNull
  public final ImageView profileImage;

  /**
   * The view with this id must be a TextView or a subclass of it; any other widget type makes the
   * assignment in bind throw ClassCastException.
   */
  @NonNull
  public final TextView referralButton;

  @NonNull
  public final TextView versionText;

  private NavHeaderMainBinding(@NonNull LinearLayout rootView, @NonNull TextView emailText,
      @NonNull ImageView profileImage, @NonNull TextView referralButton,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.emailText = emailText;
    this.profileImage = profileImage;
    this.referralButton = referralButton;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // root stays the layout root because inflation does not attach; addView does that only when
    // attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.nav_header_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.emailText;
      TextView emailText = ViewBindings.findChildViewById(rootView, id);
      if (emailText == null) {
        break missingId;
      }

      id = R.id.profileImage;
      ImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.referralButton;
      TextView referralButton = ViewBindings.findChildViewById(rootView, id);
      if (referralButton == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new NavHeaderMainBinding((LinearLayout) rootView, emailText, profileImage,
          referralButton, versionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
