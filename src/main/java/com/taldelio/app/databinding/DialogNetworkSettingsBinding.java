/*
 * Wraps the dialog_network_settings layout: a LinearLayout root with ignore and open-settings
 * Buttons, a "don't show" CheckBox and three TextViews for a message, issues and instructions. The
 * inflate overloads create the view tree and pass it to bind; bind is also the entry point for a
 * tree inflated elsewhere. bind resolves all six child views in a fixed order and either returns a
 * complete binding or throws, so no partially filled instance can exist.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taldelio.app.R;

public final class DialogNetworkSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose LinearLayout return type relies on the cast
   * done in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnIgnore;

  @NonNull
  public final Button btnOpenSettings;

  @NonNull
  public final CheckBox cbDontShow;

  @NonNull
  public final TextView tvInstructions;

  @NonNull
  public final TextView tvIssues;

  @NonNull
  public final TextView tvMessage;

  private DialogNetworkSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnIgnore,
      @NonNull Button btnOpenSettings, @NonNull CheckBox cbDontShow,
      @NonNull TextView tvInstructions, @NonNull TextView tvIssues, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnIgnore = btnIgnore;
    this.btnOpenSettings = btnOpenSettings;
    this.cbDontShow = cbDontShow;
    this.tvInstructions = tvInstructions;
    this.tvIssues = tvIssues;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNetworkSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no container: the root gets no parent layout params and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNetworkSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached by the inflater itself; when attachToParent is true the root is
    // added with addView, which throws if parent is null.
    View root = inflater.inflate(R.layout.dialog_network_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNetworkSettingsBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id for the error message.
    int id;
    // Six lookups run from btn_ignore to tv_message; if the layout lacks cb_dont_show and
    // tv_issues, the loop stops at cb_dont_show and only that id reaches the error.
    missingId: {
      id = R.id.btn_ignore;
      Button btnIgnore = ViewBindings.findChildViewById(rootView, id);
      if (btnIgnore == null) {
        break missingId;
      }

      id = R.id.btn_open_settings;
      Button btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSettings == null) {
        break missingId;
      }

      id = R.id.cb_dont_show;
      CheckBox cbDontShow = ViewBindings.findChildViewById(rootView, id);
      if (cbDontShow == null) {
        break missingId;
      }

      id = R.id.tv_instructions;
      TextView tvInstructions = ViewBindings.findChildViewById(rootView, id);
      if (tvInstructions == null) {
        break missingId;
      }

      id = R.id.tv_issues;
      TextView tvIssues = ViewBindings.findChildViewById(rootView, id);
      if (tvIssues == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException if bind is handed a root of another view
      // type, even when all six children were found.
      return new DialogNetworkSettingsBinding((LinearLayout) rootView, btnIgnore, btnOpenSettings,
          cbDontShow, tvInstructions, tvIssues, tvMessage);
    }
    // id still holds the value set just before the failed lookup, which is what lets a single
    // throw site report whichever view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
