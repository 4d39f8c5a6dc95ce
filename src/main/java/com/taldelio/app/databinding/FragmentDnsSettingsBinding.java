/*
 * Wraps the fragment_dns_settings layout, a LinearLayout root containing one RecyclerView listing
 * providers. The inflate overloads produce the tree and pass it to bind, which looks up that list
 * and either constructs the binding or throws naming the missing id.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taldelio.app.R;

public final class FragmentDnsSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot; the layout's root must remain a LinearLayout for the cast in bind to
   * succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView providerList;

  private FragmentDnsSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView providerList) {
    this.rootView = rootView;
    this.providerList = providerList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDnsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDnsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the inflated root itself; attaching is a separate
    // addView that needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_dns_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDnsSettingsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // Only providerList is checked, so a failed bind always reports that id.
    missingId: {
      id = R.id.providerList;
      RecyclerView providerList = ViewBindings.findChildViewById(rootView, id);
      if (providerList == null) {
        break missingId;
      }

      return new FragmentDnsSettingsBinding((LinearLayout) rootView, providerList);
    }
    // getResourceName yields a name of the form package:id/entry for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
