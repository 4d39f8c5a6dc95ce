/*
 * Connects the dialog_update layout to typed fields: a LinearLayout root with title, message,
 * changelog and changelog-label TextViews and update and later Buttons. The inflate overloads
 * produce the view tree and hand it to bind, and bind may also be called directly on a tree built
 * elsewhere. bind verifies all six children in a fixed sequence before the private constructor
 * stores them, so each public field is non-null once an instance exists.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taldelio.app.R;

public final class DialogUpdateBinding implements ViewBinding {
  /**
   * getRoot's LinearLayout return type depends on bind having cast the supplied root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView changelogLabel;

  @NonNull
  public final Button laterButton;

  @NonNull
  public final Button updateButton;

  @NonNull
  public final TextView updateChangelog;

  @NonNull
  public final TextView updateMessage;

  @NonNull
  public final TextView updateTitle;

  private DialogUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView changelogLabel,
      @NonNull Button laterButton, @NonNull Button updateButton, @NonNull TextView updateChangelog,
      @NonNull TextView updateMessage, @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.changelogLabel = changelogLabel;
    this.laterButton = laterButton;
    this.updateButton = updateButton;
    this.updateChangelog = updateChangelog;
    this.updateMessage = updateMessage;
    this.updateTitle = updateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with a null parent and false, so the root is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; attachment happens only through the addView below, and
    // calling with attachToParent true and a null parent throws there.
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id for the error message.
    int id;
    // Six lookups run changelogLabel, laterButton, updateButton, updateChangelog, updateMessage,
    // updateTitle; with updateButton and updateTitle missing, only updateButton appears in the
    // error.
    missingId: {
      id = R.id.changelogLabel;
      TextView changelogLabel = ViewBindings.findChildViewById(rootView, id);
      if (changelogLabel == null) {
        break missingId;
      }

      id = R.id.laterButton;
      Button laterButton = ViewBindings.findChildViewById(rootView, id);
      if (laterButton == null) {
        break missingId;
      }

      id = R.id.updateButton;
      Button updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.updateChangelog;
      TextView updateChangelog = ViewBindings.findChildViewById(rootView, id);
      if (updateChangelog == null) {
        break missingId;
      }

      id = R.id.updateMessage;
      TextView updateMessage = ViewBindings.findChildViewById(rootView, id);
      if (updateMessage == null) {
        break missingId;
      }

      id = R.id.updateTitle;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException, even when every
      // child was found.
      return new DialogUpdateBinding((LinearLayout) rootView, changelogLabel, laterButton,
          updateButton, updateChangelog, updateMessage, updateTitle);
    }
    // id holds whichever id was set just before the failed lookup, turned into a readable name of
    // the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
