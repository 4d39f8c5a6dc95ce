/*
 * Binds the item_news layout: a CardView from androidx.cardview holding content, date and title
 * texts plus an unread indicator. The inflate overloads build the tree and pass its root to bind.
 * bind resolves each child by ID and returns the holder only when all four exist.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taldelio.app.R;

public final class ItemNewsBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView titleText;

  /**
   * Typed as plain View, so any kind of view with the unreadIndicator ID satisfies bind.
   */
  @NonNull
  public final View unreadIndicator;

  private ItemNewsBinding(@NonNull CardView rootView, @NonNull TextView contentText,
      @NonNull TextView dateText, @NonNull TextView titleText, @NonNull View unreadIndicator) {
    this.rootView = rootView;
    this.contentText = contentText;
    this.dateText = dateText;
    this.titleText = titleText;
    this.unreadIndicator = unreadIndicator;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNewsBinding inflate(@NonNull LayoutInflater inflater) {
    // Parent null and attach false: the root comes back detached, without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, while attaching is left to the addView call below so it
    // happens at most once.
    View root = inflater.inflate(R.layout.item_news, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNewsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so the error code after the block knows which view was
    // missing; for example, a layout without dateText reports dateText even if titleText is also
    // gone.
    missingId: {
      id = R.id.contentText;
      TextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.unreadIndicator;
      View unreadIndicator = ViewBindings.findChildViewById(rootView, id);
      if (unreadIndicator == null) {
        break missingId;
      }

      // ClassCastException results if the root is not a CardView.
      return new ItemNewsBinding((CardView) rootView, contentText, dateText, titleText,
          unreadIndicator);
    }
    // The int ID is turned into its resource name so the message shows a readable name rather than
    // a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
