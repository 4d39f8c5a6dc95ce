/*
 * Binds the item_server_section_header layout: a LinearLayout root with a count text and a title
 * text. inflate builds the views and passes the root to bind. bind finds both texts and returns
 * the holder, or throws naming the first one it cannot find.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taldelio.app.R;

public final class ItemServerSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sectionCount;

  @NonNull
  public final TextView sectionTitle;

  /**
   * Only bind calls this, after both lookups have returned views.
   */
  private ItemServerSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sectionCount, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionCount = sectionCount;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root without a parent and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params here, and attaching is left to addView, which runs only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_server_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerSectionHeaderBinding bind(@NonNull View rootView) {
    int id;
    // sectionCount is checked before sectionTitle, so if both are absent the error names
    // sectionCount.
    missingId: {
      id = R.id.sectionCount;
      TextView sectionCount = ViewBindings.findChildViewById(rootView, id);
      if (sectionCount == null) {
        break missingId;
      }

      id = R.id.sectionTitle;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ItemServerSectionHeaderBinding((LinearLayout) rootView, sectionCount,
          sectionTitle);
    }
    // Resolves the failed ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
