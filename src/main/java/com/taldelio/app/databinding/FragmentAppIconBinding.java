/*
 * Binds the fragment_app_icon layout, a LinearLayout root with one RecyclerView for icons, to a
 * typed holder. Both inflate overloads inflate the tree and hand it to bind, which checks the
 * RecyclerView and returns a binding or throws naming it.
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

public final class FragmentAppIconBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot; the cast in bind fixes its type as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView iconsRecyclerView;

  private FragmentAppIconBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView iconsRecyclerView) {
    this.rootView = rootView;
    this.iconsRecyclerView = iconsRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the root is attached through addView just when
    // attachToParent is true, which fails with a null parent.
    View root = inflater.inflate(R.layout.fragment_app_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppIconBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // With one child there is one possible failure, so any thrown message names iconsRecyclerView.
    missingId: {
      id = R.id.iconsRecyclerView;
      RecyclerView iconsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (iconsRecyclerView == null) {
        break missingId;
      }

      // A root of another type fails this cast with ClassCastException even when the RecyclerView
      // was found.
      return new FragmentAppIconBinding((LinearLayout) rootView, iconsRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
