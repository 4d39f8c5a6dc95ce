/*
 * Binds the fragment_help layout to typed references. inflate builds the view tree from that
 * layout and hands its root to bind, which looks up four required children by id and stores them
 * with the root in final fields. A caller may skip inflate and call bind on a tree it already
 * holds, as long as the root is a ScrollView and every required id exists beneath it. A missing
 * child stops binding with a NullPointerException that names the id.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.taldelio.app.R;

public final class FragmentHelpBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton emailButton;

  @NonNull
  public final RecyclerView faqList;

  @NonNull
  public final MaterialButton twitterButton;

  @NonNull
  public final MaterialButton uploadLogButton;

  private FragmentHelpBinding(@NonNull ScrollView rootView, @NonNull MaterialButton emailButton,
      @NonNull RecyclerView faqList, @NonNull MaterialButton twitterButton,
      @NonNull MaterialButton uploadLogButton) {
    this.rootView = rootView;
    this.emailButton = emailButton;
    this.faqList = faqList;
    this.twitterButton = twitterButton;
    this.uploadLogButton = uploadLogButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the root takes its layout params from the layout
    // alone and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and false
    // leaves attaching to the next step. When attachToParent is true the parent must be non-null,
    // or addView throws.
    View root = inflater.inflate(R.layout.fragment_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelpBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.emailButton;
      // findChildViewById searches below rootView, not rootView itself, and returns null when no
      // descendant carries the id.
      MaterialButton emailButton = ViewBindings.findChildViewById(rootView, id);
      if (emailButton == null) {
        break missingId;
      }

      id = R.id.faqList;
      RecyclerView faqList = ViewBindings.findChildViewById(rootView, id);
      if (faqList == null) {
        break missingId;
      }

      id = R.id.twitterButton;
      MaterialButton twitterButton = ViewBindings.findChildViewById(rootView, id);
      if (twitterButton == null) {
        break missingId;
      }

      id = R.id.uploadLogButton;
      MaterialButton uploadLogButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadLogButton == null) {
        break missingId;
      }

      return new FragmentHelpBinding((ScrollView) rootView, emailButton, faqList, twitterButton,
          uploadLogButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
