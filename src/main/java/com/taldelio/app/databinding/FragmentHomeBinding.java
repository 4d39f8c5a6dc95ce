/*
 * Binds the fragment_home layout to typed fields. inflate builds the tree and passes its root to
 * bind, which resolves twenty required children by id and stores them, with the root, in final
 * fields of a new instance. The instance keeps no other state and never queries the tree again, so
 * its references stay tied to the tree it was bound from, and a fresh inflation needs a fresh
 * bind. Lookups run in field order and stop at the first absent id, which is reported in a
 * NullPointerException.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, whose return type narrows ViewBinding's View to ConstraintLayout
   * so callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView bandwidthStatus;

  @NonNull
  public final MaterialButton checkinButton;

  @NonNull
  public final MaterialCardView checkinCard;

  @NonNull
  public final TextView checkinStatus;

  @NonNull
  public final Button connectButton;

  @NonNull
  public final ImageView connectionButton;

  @NonNull
  public final FrameLayout connectionContainer;

  @NonNull
  public final TextView connectionHint;

  @NonNull
  public final ProgressBar connectionProgress;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView daysLeft;

  @NonNull
  public final TextView location;

  @NonNull
  public final MaterialCardView membershipCard;

  @NonNull
  public final TextView membershipStatus;

  @NonNull
  public final MaterialCardView networkCard;

  @NonNull
  public final MaterialButton renewButton;

  @NonNull
  public final TextView routingModeText;

  @NonNull
  public final TextView selectedServer;

  @NonNull
  public final ImageView serverIcon;

  @NonNull
  public final TextView statsText;

  /**
   * Private, so bind is the only way to get an instance, and every argument has already passed its
   * null check; arguments are stored as given, in the order bind resolves them.
   */
  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView bandwidthStatus, @NonNull MaterialButton checkinButton,
      @NonNull MaterialCardView checkinCard, @NonNull TextView checkinStatus,
      @NonNull Button connectButton, @NonNull ImageView connectionButton,
      @NonNull FrameLayout connectionContainer, @NonNull TextView connectionHint,
      @NonNull ProgressBar connectionProgress, @NonNull TextView connectionStatus,
      @NonNull TextView daysLeft, @NonNull TextView location,
      @NonNull MaterialCardView membershipCard, @NonNull TextView membershipStatus,
      @NonNull MaterialCardView networkCard, @NonNull MaterialButton renewButton,
      @NonNull TextView routingModeText, @NonNull TextView selectedServer,
      @NonNull ImageView serverIcon, @NonNull TextView statsText) {
    this.rootView = rootView;
    this.bandwidthStatus = bandwidthStatus;
    this.checkinButton = checkinButton;
    this.checkinCard = checkinCard;
    this.checkinStatus = checkinStatus;
    this.connectButton = connectButton;
    this.connectionButton = connectionButton;
    this.connectionContainer = connectionContainer;
    this.connectionHint = connectionHint;
    this.connectionProgress = connectionProgress;
    this.connectionStatus = connectionStatus;
    this.daysLeft = daysLeft;
    this.location = location;
    this.membershipCard = membershipCard;
    this.membershipStatus = membershipStatus;
    this.networkCard = networkCard;
    this.renewButton = renewButton;
    this.routingModeText = routingModeText;
    this.selectedServer = selectedServer;
    this.serverIcon = serverIcon;
    this.statsText = statsText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): without a parent the root's layout params come
    // from the layout alone and the root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done here with false and then, when asked, by an explicit addView below, so
    // bind sees the same root either way. A true attachToParent with a null parent ends in a
    // NullPointerException from addView.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step writes the id it is about to look up before the lookup, so that when a lookup
    // fails and control jumps past the block, id still names the failing view. Example: if the
    // layout lacks renewButton, the fifteen earlier lookups succeed, id is R.id.renewButton at the
    // break, and the later lookups never run.
    missingId: {
      id = R.id.bandwidthStatus;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when none has the id or when rootView is not a ViewGroup.
      TextView bandwidthStatus = ViewBindings.findChildViewById(rootView, id);
      if (bandwidthStatus == null) {
        break missingId;
      }

      id = R.id.checkinButton;
      MaterialButton checkinButton = ViewBindings.findChildViewById(rootView, id);
      if (checkinButton == null) {
        break missingId;
      }

      id = R.id.checkinCard;
      MaterialCardView checkinCard = ViewBindings.findChildViewById(rootView, id);
      if (checkinCard == null) {
        break missingId;
      }

      id = R.id.checkinStatus;
      TextView checkinStatus = ViewBindings.findChildViewById(rootView, id);
      if (checkinStatus == null) {
        break missingId;
      }

      id = R.id.connectButton;
      // The lookup is generic, so the cast to the declared type happens at this assignment: a view
      // with this id that is not a Button fails with ClassCastException instead of taking the null
      // path.
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.connectionButton;
      ImageView connectionButton = ViewBindings.findChildViewById(rootView, id);
      if (connectionButton == null) {
        break missingId;
      }

      id = R.id.connectionContainer;
      FrameLayout connectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (connectionContainer == null) {
        break missingId;
      }

      id = R.id.connectionHint;
      TextView connectionHint = ViewBindings.findChildViewById(rootView, id);
      if (connectionHint == null) {
        break missingId;
      }

      id = R.id.connectionProgress;
      ProgressBar connectionProgress = ViewBindings.findChildViewById(rootView, id);
      if (connectionProgress == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.daysLeft;
      TextView daysLeft = ViewBindings.findChildViewById(rootView, id);
      if (daysLeft == null) {
        break missingId;
      }

      id = R.id.location;
      TextView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.membershipCard;
      MaterialCardView membershipCard = ViewBindings.findChildViewById(rootView, id);
      if (membershipCard == null) {
        break missingId;
      }

      id = R.id.membershipStatus;
      TextView membershipStatus = ViewBindings.findChildViewById(rootView, id);
      if (membershipStatus == null) {
        break missingId;
      }

      id = R.id.networkCard;
      MaterialCardView networkCard = ViewBindings.findChildViewById(rootView, id);
      if (networkCard == null) {
        break missingId;
      }

      id = R.id.renewButton;
      MaterialButton renewButton = ViewBindings.findChildViewById(rootView, id);
      if (renewButton == null) {
        break missingId;
      }

      id = R.id.routingModeText;
      TextView routingModeText = ViewBindings.findChildViewById(rootView, id);
      if (routingModeText == null) {
        break missingId;
      }

      id = R.id.selectedServer;
      TextView selectedServer = ViewBindings.findChildViewById(rootView, id);
      if (selectedServer == null) {
        break missingId;
      }

      id = R.id.serverIcon;
      ImageView serverIcon = ViewBindings.findChildViewById(rootView, id);
      if (serverIcon == null) {
        break missingId;
      }

      id = R.id.statsText;
      TextView statsText = ViewBindings.findChildViewById(rootView, id);
      if (statsText == null) {
        break missingId;
      }

      // Reached only when all twenty lookups returned non-null. The root cast requires the top
      // view of fragment_home to be a ConstraintLayout, so a tree with another root type passed
      // straight to bind fails here.
      return new FragmentHomeBinding((ConstraintLayout) rootView, bandwidthStatus, checkinButton,
          checkinCard, checkinStatus, connectButton, connectionButton, connectionContainer,
          connectionHint, connectionProgress, connectionStatus, daysLeft, location,
          membershipCard, membershipStatus, networkCard, renewButton, routingModeText,
          selectedServer, serverIcon, statsText);
    }
    // getResourceName yields the full package:type/entry name, so a missing renewButton gives a
    // message that ends in :id/renewButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
