/*
 * Binds the item_server layout, the largest holder here, with thirteen views under a
 * MaterialCardView root. The inflate overloads build the tree and call bind. bind looks up twelve
 * children one at a time and takes the thirteenth, serverCard, from the root itself. It returns a
 * filled holder or throws at the first child it cannot find. The root is stored twice, as rootView
 * and as serverCard, so both refer to the same view. The two LinearLayout fields and flagContainer
 * are container views, so callers can reach whole groups, not only single widgets.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;

public final class ItemServerBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final ImageView countryFlag;

  @NonNull
  public final ImageButton favoriteButton;

  /**
   * A second MaterialCardView, found as a child by ID, so it is a separate view from the root
   * card.
   */
  @NonNull
  public final MaterialCardView flagContainer;

  @NonNull
  public final TextView pingValue;

  @NonNull
  public final TextView recommendedBadge;

  @NonNull
  public final LinearLayout rightSection;

  /**
   * Not looked up by ID: bind fills it with the root, so it is always the same object getRoot
   * returns.
   */
  @NonNull
  public final MaterialCardView serverCard;

  @NonNull
  public final LinearLayout serverInfo;

  @NonNull
  public final TextView serverLocation;

  @NonNull
  public final TextView serverName;

  @NonNull
  public final TextView speedLimitText;

  @NonNull
  public final View statusIndicator;

  /**
   * Every parameter comes from bind, where each child has passed a null check and serverCard is
   * the root.
   */
  private ItemServerBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView connectionStatus, @NonNull ImageView countryFlag,
      @NonNull ImageButton favoriteButton, @NonNull MaterialCardView flagContainer,
      @NonNull TextView pingValue, @NonNull TextView recommendedBadge,
      @NonNull LinearLayout rightSection, @NonNull MaterialCardView serverCard,
      @NonNull LinearLayout serverInfo, @NonNull TextView serverLocation,
      @NonNull TextView serverName, @NonNull TextView speedLimitText,
      @NonNull View statusIndicator) {
    this.rootView = rootView;
    this.connectionStatus = connectionStatus;
    this.countryFlag = countryFlag;
    this.favoriteButton = favoriteButton;
    this.flagContainer = flagContainer;
    this.pingValue = pingValue;
    this.recommendedBadge = recommendedBadge;
    this.rightSection = rightSection;
    this.serverCard = serverCard;
    this.serverInfo = serverInfo;
    this.serverLocation = serverLocation;
    this.serverName = serverName;
    this.speedLimitText = speedLimitText;
    this.statusIndicator = statusIndicator;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the full overload with no parent and no attach, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false gives the root the right layout params without attaching it;
    // only attachToParent true triggers the addView below, and a null parent then throws.
    View root = inflater.inflate(R.layout.item_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerBinding bind(@NonNull View rootView) {
    int id;
    // Twelve lookups run in the order the fields are declared, skipping serverCard; each sets id
    // first, so a break leaves id at the first missing view, for example favoriteButton when
    // favoriteButton and pingValue are both gone.
    missingId: {
      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.countryFlag;
      ImageView countryFlag = ViewBindings.findChildViewById(rootView, id);
      if (countryFlag == null) {
        break missingId;
      }

      id = R.id.favoriteButton;
      ImageButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.flagContainer;
      MaterialCardView flagContainer = ViewBindings.findChildViewById(rootView, id);
      if (flagContainer == null) {
        break missingId;
      }

      id = R.id.pingValue;
      TextView pingValue = ViewBindings.findChildViewById(rootView, id);
      if (pingValue == null) {
        break missingId;
      }

      id = R.id.recommendedBadge;
      TextView recommendedBadge = ViewBindings.findChildViewById(rootView, id);
      if (recommendedBadge == null) {
        break missingId;
      }

      id = R.id.rightSection;
      LinearLayout rightSection = ViewBindings.findChildViewById(rootView, id);
      if (rightSection == null) {
        break missingId;
      }

      // ViewBindings.findChildViewById searches the root's children, not the root, so a view that
      // is the root must be taken directly; this cast, like the one at the return, throws
      // ClassCastException if the root is not a MaterialCardView.
      MaterialCardView serverCard = (MaterialCardView) rootView;

      id = R.id.serverInfo;
      LinearLayout serverInfo = ViewBindings.findChildViewById(rootView, id);
      if (serverInfo == null) {
        break missingId;
      }

      id = R.id.serverLocation;
      TextView serverLocation = ViewBindings.findChildViewById(rootView, id);
      if (serverLocation == null) {
        break missingId;
      }

      id = R.id.serverName;
      TextView serverName = ViewBindings.findChildViewById(rootView, id);
      if (serverName == null) {
        break missingId;
      }

      id = R.id.speedLimitText;
      TextView speedLimitText = ViewBindings.findChildViewById(rootView, id);
      if (speedLimitText == null) {
        break missingId;
      }

      id = R.id.statusIndicator;
      View statusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (statusIndicator == null) {
        break missingId;
      }

      // rootView and serverCard are passed the same object, so both fields refer to one card.
      return new ItemServerBinding((MaterialCardView) rootView, connectionStatus, countryFlag,
          favoriteButton, flagContainer, pingValue, recommendedBadge, rightSection, serverCard,
          serverInfo, serverLocation, serverName, speedLimitText, statusIndicator);
    }
    // The numeric ID from the failed step becomes a resource name, so the exception points at the
    // exact view missing from item_server.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
