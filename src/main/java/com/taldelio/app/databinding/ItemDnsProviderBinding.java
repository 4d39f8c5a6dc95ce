/*
 * Binds the item_dns_provider layout, whose root is a LinearLayout holding an icon, two texts and
 * a RadioButton. Callers use one of the inflate overloads, or call bind on a root they already
 * have. bind checks each child in turn, so a returned instance never has a null field. A missing
 * child is reported by its resource name in a NullPointerException.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taldelio.app.R;

public final class ItemDnsProviderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView providerDescription;

  @NonNull
  public final ImageView providerIcon;

  @NonNull
  public final TextView providerName;

  @NonNull
  public final RadioButton radioButton;

  /**
   * Reached only from bind, after all four lookups have returned views.
   */
  private ItemDnsProviderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView providerDescription, @NonNull ImageView providerIcon,
      @NonNull TextView providerName, @NonNull RadioButton radioButton) {
    this.rootView = rootView;
    this.providerDescription = providerDescription;
    this.providerIcon = providerIcon;
    this.providerName = providerName;
    this.radioButton = radioButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDnsProviderBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with parent null and attachToParent false, so the caller must place the root into
    // a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDnsProviderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the inflater the parent but false keeps layout params correct without attaching; the
    // explicit addView then attaches only on request, and a null parent with true throws.
    View root = inflater.inflate(R.layout.item_dns_provider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDnsProviderBinding bind(@NonNull View rootView) {
    int id;
    // The label lets any failed lookup jump past the return to the shared error code, with id left
    // as the ID that was searched for last.
    missingId: {
      id = R.id.providerDescription;
      TextView providerDescription = ViewBindings.findChildViewById(rootView, id);
      if (providerDescription == null) {
        break missingId;
      }

      id = R.id.providerIcon;
      ImageView providerIcon = ViewBindings.findChildViewById(rootView, id);
      if (providerIcon == null) {
        break missingId;
      }

      id = R.id.providerName;
      TextView providerName = ViewBindings.findChildViewById(rootView, id);
      if (providerName == null) {
        break missingId;
      }

      id = R.id.radioButton;
      RadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      // A root that is not a LinearLayout gives ClassCastException here, not the missing-view
      // exception.
      return new ItemDnsProviderBinding((LinearLayout) rootView, providerDescription, providerIcon,
          providerName, radioButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
