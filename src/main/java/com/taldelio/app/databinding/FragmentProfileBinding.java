/*
 * Wraps the inflated profile layout, whose root is a ScrollView, in one object whose final fields
 * give typed access to fifteen child views: eight text views, four buttons, a progress bar, a
 * device list and a profile image. A caller either inflates the layout with inflate, which always
 * passes the new view on to bind, or calls bind on a view it already holds. bind looks up each
 * child by id in a fixed order and builds the object only once every lookup has succeeded. The
 * first missing id ends the lookup with an exception that names that resource.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.taldelio.app.R;

/**
 * The constructor is private, so bind is the only way to get an instance, and every public field
 * is non-null once a caller holds one.
 */
public final class FragmentProfileBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton changePasswordButton;

  @NonNull
  public final TextView currentDeviceId;

  @NonNull
  public final ProgressBar dataLimitProgress;

  @NonNull
  public final RecyclerView devicesList;

  @NonNull
  public final TextView emailText;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final TextView membershipLevelText;

  @NonNull
  public final TextView membershipTimeText;

  @NonNull
  public final TextView monthlyDataText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final ShapeableImageView profileImage;

  @NonNull
  public final TextView remainingDataText;

  @NonNull
  public final MaterialButton renewMembershipButton;

  @NonNull
  public final TextView throttleSpeedText;

  @NonNull
  public final MaterialButton upgradeButton;

  /**
   * Only stores its arguments, because all lookups and null checks have already run in bind.
   */
  private FragmentProfileBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton changePasswordButton, @NonNull TextView currentDeviceId,
      @NonNull ProgressBar dataLimitProgress, @NonNull RecyclerView devicesList,
      @NonNull TextView emailText, @NonNull MaterialButton logoutButton,
      @NonNull TextView membershipLevelText, @NonNull TextView membershipTimeText,
      @NonNull TextView monthlyDataText, @NonNull TextView nameText,
      @NonNull ShapeableImageView profileImage, @NonNull TextView remainingDataText,
      @NonNull MaterialButton renewMembershipButton, @NonNull TextView throttleSpeedText,
      @NonNull MaterialButton upgradeButton) {
    this.rootView = rootView;
    this.changePasswordButton = changePasswordButton;
    this.currentDeviceId = currentDeviceId;
    this.dataLimitProgress = dataLimitProgress;
    this.devicesList = devicesList;
    this.emailText = emailText;
    this.logoutButton = logoutButton;
    this.membershipLevelText = membershipLevelText;
    this.membershipTimeText = membershipTimeText;
    this.monthlyDataText = monthlyDataText;
    this.nameText = nameText;
    this.profileImage = profileImage;
    this.remainingDataText = remainingDataText;
    this.renewMembershipButton = renewMembershipButton;
    this.throttleSpeedText = throttleSpeedText;
    this.upgradeButton = upgradeButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root from it, but
    // attachToRoot stays false so the view is returned for binding; attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Each step stores its id before the lookup, so after a break id still holds the one that
    // failed. Example: if emailText is absent, the first four lookups succeed, id becomes
    // R.id.emailText, the break fires and that name is reported.
    missingId: {
      id = R.id.changePasswordButton;
      // The result is typed by assignment, so a view with this id but of another class fails here
      // with ClassCastException instead of returning null.
      MaterialButton changePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.currentDeviceId;
      TextView currentDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (currentDeviceId == null) {
        break missingId;
      }

      id = R.id.dataLimitProgress;
      ProgressBar dataLimitProgress = ViewBindings.findChildViewById(rootView, id);
      if (dataLimitProgress == null) {
        break missingId;
      }

      id = R.id.devicesList;
      RecyclerView devicesList = ViewBindings.findChildViewById(rootView, id);
      if (devicesList == null) {
        break missingId;
      }

      id = R.id.emailText;
      TextView emailText = ViewBindings.findChildViewById(rootView, id);
      if (emailText == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.membershipLevelText;
      TextView membershipLevelText = ViewBindings.findChildViewById(rootView, id);
      if (membershipLevelText == null) {
        break missingId;
      }

      id = R.id.membershipTimeText;
      TextView membershipTimeText = ViewBindings.findChildViewById(rootView, id);
      if (membershipTimeText == null) {
        break missingId;
      }

      id = R.id.monthlyDataText;
      TextView monthlyDataText = ViewBindings.findChildViewById(rootView, id);
      if (monthlyDataText == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.profileImage;
      ShapeableImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.remainingDataText;
      TextView remainingDataText = ViewBindings.findChildViewById(rootView, id);
      if (remainingDataText == null) {
        break missingId;
      }

      id = R.id.renewMembershipButton;
      MaterialButton renewMembershipButton = ViewBindings.findChildViewById(rootView, id);
      if (renewMembershipButton == null) {
        break missingId;
      }

      id = R.id.throttleSpeedText;
      TextView throttleSpeedText = ViewBindings.findChildViewById(rootView, id);
      if (throttleSpeedText == null) {
        break missingId;
      }

      id = R.id.upgradeButton;
      MaterialButton upgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (upgradeButton == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null. The arguments must stay in the
      // constructor's parameter order.
      return new FragmentProfileBinding((ScrollView) rootView, changePasswordButton,
          currentDeviceId, dataLimitProgress, devicesList, emailText, logoutButton,
          membershipLevelText, membershipTimeText, monthlyDataText, nameText, profileImage,
          remainingDataText, renewMembershipButton, throttleSpeedText, upgradeButton);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view instead of giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
