/*
 * Wraps the menu_item_badge layout, whose root is a FrameLayout with no child views bound by id,
 * so the binding holds only that root. bind checks the root for null and casts it, with no child
 * lookups.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.taldelio.app.R;

public final class MenuItemBadgeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private MenuItemBadgeBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuItemBadgeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuItemBadgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.menu_item_badge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuItemBadgeBinding bind(@NonNull View rootView) {
    // Rejects null with a NullPointerException whose message is just the parameter name, before
    // the cast is tried.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than FrameLayout throws ClassCastException here.
    return new MenuItemBadgeBinding((FrameLayout) rootView);
  }
}
