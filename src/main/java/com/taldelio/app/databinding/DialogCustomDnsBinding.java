/*
 * Binds the dialog_custom_dns layout into a typed holder: a LinearLayout root with primary and
 * secondary DNS TextInputEditText inputs and save and cancel MaterialButtons. Callers inflate
 * through an overload or pass an existing root to bind, and every route finishes in bind's lookup
 * of the four views. Fields are final and set once in the private constructor, so a returned
 * object always has all four views.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.taldelio.app.R;

public final class DialogCustomDnsBinding implements ViewBinding {
  /**
   * The view that getRoot hands back for use as the dialog's content; its type here must match the
   * cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final TextInputEditText primaryDnsInput;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextInputEditText secondaryDnsInput;

  private DialogCustomDnsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton cancelButton, @NonNull TextInputEditText primaryDnsInput,
      @NonNull MaterialButton saveButton, @NonNull TextInputEditText secondaryDnsInput) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.primaryDnsInput = primaryDnsInput;
    this.saveButton = saveButton;
    this.secondaryDnsInput = secondaryDnsInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCustomDnsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params are taken from a container, and the root stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCustomDnsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView keeps the returned root the
    // inflated view itself, so bind always receives the LinearLayout and not the parent.
    View root = inflater.inflate(R.layout.dialog_custom_dns, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCustomDnsBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id for the error message.
    int id;
    // Lookups run cancelButton, primaryDnsInput, saveButton, secondaryDnsInput; when two are
    // absent, say saveButton and secondaryDnsInput, the thrown message names saveButton.
    missingId: {
      id = R.id.cancelButton;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.primaryDnsInput;
      TextInputEditText primaryDnsInput = ViewBindings.findChildViewById(rootView, id);
      if (primaryDnsInput == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.secondaryDnsInput;
      TextInputEditText secondaryDnsInput = ViewBindings.findChildViewById(rootView, id);
      if (secondaryDnsInput == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded, so no null goes into the constructor.
      return new DialogCustomDnsBinding((LinearLayout) rootView, cancelButton, primaryDnsInput,
          saveButton, secondaryDnsInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
