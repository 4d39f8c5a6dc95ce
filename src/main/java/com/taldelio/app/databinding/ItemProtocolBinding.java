/*
 * Binds the item_protocol layout, a MaterialCardView holding a description and a name text, an
 * icon and a RadioButton. inflate builds the views and passes the root to bind. bind looks up the
 * four children in order and stores them with the root in final fields. If any child is absent,
 * bind throws a NullPointerException carrying that child's resource name, so no instance ever
 * holds a null view.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;

public final class ItemProtocolBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView protocolDescription;

  @NonNull
  public final ImageView protocolIcon;

  @NonNull
  public final TextView protocolName;

  @NonNull
  public final RadioButton protocolRadio;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private ItemProtocolBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView protocolDescription, @NonNull ImageView protocolIcon,
      @NonNull TextView protocolName, @NonNull RadioButton protocolRadio) {
    this.rootView = rootView;
    this.protocolDescription = protocolDescription;
    this.protocolIcon = protocolIcon;
    this.protocolName = protocolName;
    this.protocolRadio = protocolRadio;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProtocolBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the caller sizes and places the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProtocolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater for layout params, but attaching is done by the addView
    // below and only when asked; attachToParent true with a null parent throws there.
    View root = inflater.inflate(R.layout.item_protocol, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProtocolBinding bind(@NonNull View rootView) {
    int id;
    // Order of checks: protocolDescription, protocolIcon, protocolName, protocolRadio; the break
    // leaves id set to the first one that returned null.
    missingId: {
      id = R.id.protocolDescription;
      TextView protocolDescription = ViewBindings.findChildViewById(rootView, id);
      if (protocolDescription == null) {
        break missingId;
      }

      id = R.id.protocolIcon;
      ImageView protocolIcon = ViewBindings.findChildViewById(rootView, id);
      if (protocolIcon == null) {
        break missingId;
      }

      id = R.id.protocolName;
      TextView protocolName = ViewBindings.findChildViewById(rootView, id);
      if (protocolName == null) {
        break missingId;
      }

      id = R.id.protocolRadio;
      RadioButton protocolRadio = ViewBindings.findChildViewById(rootView, id);
      if (protocolRadio == null) {
        break missingId;
      }

      // A root of any type other than MaterialCardView gives ClassCastException.
      return new ItemProtocolBinding((MaterialCardView) rootView, protocolDescription, protocolIcon,
          protocolName, protocolRadio);
    }
    // getResourceName throws Resources.NotFoundException instead if the ID cannot be resolved.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
