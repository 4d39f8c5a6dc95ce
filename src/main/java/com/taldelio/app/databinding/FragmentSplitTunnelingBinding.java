/*
 * Binds the fragment_split_tunneling layout under a LinearLayout root: a switch, a radio group
 * with two radio buttons, two buttons and a RecyclerView. Both inflate overloads end in bind,
 * which finds each child by id in field order. It throws a NullPointerException naming the first
 * missing id, so a returned binding has every field set to a view.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.taldelio.app.R;

/**
 * Because the constructor is private, bind is the only way to get an instance, and all fields are
 * final.
 */
public final class FragmentSplitTunnelingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton allowModeRadio;

  @NonNull
  public final RecyclerView appList;

  @NonNull
  public final RadioButton bypassModeRadio;

  @NonNull
  public final Button clearAllButton;

  @NonNull
  public final RadioGroup modeRadioGroup;

  @NonNull
  public final Button selectAllButton;

  @NonNull
  public final SwitchMaterial splitTunnelingSwitch;

  /**
   * The parameters follow field order, matching the order of lookups in bind.
   */
  private FragmentSplitTunnelingBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton allowModeRadio, @NonNull RecyclerView appList,
      @NonNull RadioButton bypassModeRadio, @NonNull Button clearAllButton,
      @NonNull RadioGroup modeRadioGroup, @NonNull Button selectAllButton,
      @NonNull SwitchMaterial splitTunnelingSwitch) {
    this.rootView = rootView;
    this.allowModeRadio = allowModeRadio;
    this.appList = appList;
    this.bypassModeRadio = bypassModeRadio;
    this.clearAllButton = clearAllButton;
    this.modeRadioGroup = modeRadioGroup;
    this.selectAllButton = selectAllButton;
    this.splitTunnelingSwitch = splitTunnelingSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSplitTunnelingBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated without a parent, so it is neither attached nor given layout params
    // from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSplitTunnelingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflater from attaching. The parent only lets it create layout
    // params for the root.
    View root = inflater.inflate(R.layout.fragment_split_tunneling, parent, false);
    // Attaching by hand requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSplitTunnelingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups set id before searching, so a break leaves the id of the first missing view, for
    // example allowModeRadio if it is absent, whatever else is missing.
    missingId: {
      id = R.id.allowModeRadio;
      RadioButton allowModeRadio = ViewBindings.findChildViewById(rootView, id);
      if (allowModeRadio == null) {
        break missingId;
      }

      id = R.id.appList;
      RecyclerView appList = ViewBindings.findChildViewById(rootView, id);
      if (appList == null) {
        break missingId;
      }

      id = R.id.bypassModeRadio;
      RadioButton bypassModeRadio = ViewBindings.findChildViewById(rootView, id);
      if (bypassModeRadio == null) {
        break missingId;
      }

      id = R.id.clearAllButton;
      Button clearAllButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAllButton == null) {
        break missingId;
      }

      id = R.id.modeRadioGroup;
      RadioGroup modeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeRadioGroup == null) {
        break missingId;
      }

      id = R.id.selectAllButton;
      Button selectAllButton = ViewBindings.findChildViewById(rootView, id);
      if (selectAllButton == null) {
        break missingId;
      }

      id = R.id.splitTunnelingSwitch;
      SwitchMaterial splitTunnelingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (splitTunnelingSwitch == null) {
        break missingId;
      }

      // Reached only after seven successful lookups. The cast needs a LinearLayout root and throws
      // ClassCastException otherwise.
      return new FragmentSplitTunnelingBinding((LinearLayout) rootView, allowModeRadio, appList,
          bypassModeRadio, clearAllButton, modeRadioGroup, selectAllButton, splitTunnelingSwitch);
    }
    // The id is turned into its resource name so the exception message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
