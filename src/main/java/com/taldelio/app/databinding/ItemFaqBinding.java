/*
 * Holds the item_faq views: an answer text, an expand icon and a question text inside a
 * MaterialCardView root. inflate builds the views from the layout, optionally attaches them, and
 * then calls bind. bind either returns the holder or throws at the first child it fails to find.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;

public final class ItemFaqBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView answerText;

  @NonNull
  public final ImageView expandIcon;

  @NonNull
  public final TextView questionText;

  /**
   * Takes views that bind has already checked to be non-null.
   */
  private ItemFaqBinding(@NonNull MaterialCardView rootView, @NonNull TextView answerText,
      @NonNull ImageView expandIcon, @NonNull TextView questionText) {
    this.rootView = rootView;
    this.answerText = answerText;
    this.expandIcon = expandIcon;
    this.questionText = questionText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFaqBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root is neither given parent layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFaqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand below instead of by the inflater; true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.item_faq, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFaqBinding bind(@NonNull View rootView) {
    int id;
    // Checks answerText, then expandIcon, then questionText; if more than one is absent, only the
    // earliest in that order is named.
    missingId: {
      id = R.id.answerText;
      TextView answerText = ViewBindings.findChildViewById(rootView, id);
      if (answerText == null) {
        break missingId;
      }

      id = R.id.expandIcon;
      ImageView expandIcon = ViewBindings.findChildViewById(rootView, id);
      if (expandIcon == null) {
        break missingId;
      }

      id = R.id.questionText;
      TextView questionText = ViewBindings.findChildViewById(rootView, id);
      if (questionText == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a MaterialCardView.
      return new ItemFaqBinding((MaterialCardView) rootView, answerText, expandIcon, questionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
