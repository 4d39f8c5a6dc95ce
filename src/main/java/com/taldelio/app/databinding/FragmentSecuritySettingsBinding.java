/*
 * Binds the security settings layout, a ScrollView root holding four SwitchMaterial toggles, to
 * one object with a final field for each toggle. inflate creates the view from the layout and
 * passes it to bind, and bind can also be called on an existing view. The lookups run in a fixed
 * order and stop at the first absent id, which is named in the exception. A binding is therefore
 * only built when all four switches are present.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.taldelio.app.R;

/**
 * The constructor is private, so bind is the only way to obtain an instance.
 */
public final class FragmentSecuritySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SwitchMaterial dnsLeakToggle;

  @NonNull
  public final SwitchMaterial ipv6LeakToggle;

  @NonNull
  public final SwitchMaterial killSwitchToggle;

  @NonNull
  public final SwitchMaterial netGuardToggle;

  private FragmentSecuritySettingsBinding(@NonNull ScrollView rootView,
      @NonNull SwitchMaterial dnsLeakToggle, @NonNull SwitchMaterial ipv6LeakToggle,
      @NonNull SwitchMaterial killSwitchToggle, @NonNull SwitchMaterial netGuardToggle) {
    this.rootView = rootView;
    this.dnsLeakToggle = dnsLeakToggle;
    this.ipv6LeakToggle = ipv6LeakToggle;
    this.killSwitchToggle = killSwitchToggle;
    this.netGuardToggle = netGuardToggle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSecuritySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no layout params are derived for the root and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSecuritySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_security_settings, parent, false);
    // parent must not be null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSecuritySettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Storing the id before each lookup keeps it valid for the error path. For example, a layout
      // that lacks killSwitchToggle passes the first two checks, leaves id at
      // R.id.killSwitchToggle and reports that name.
      id = R.id.dnsLeakToggle;
      SwitchMaterial dnsLeakToggle = ViewBindings.findChildViewById(rootView, id);
      if (dnsLeakToggle == null) {
        break missingId;
      }

      id = R.id.ipv6LeakToggle;
      SwitchMaterial ipv6LeakToggle = ViewBindings.findChildViewById(rootView, id);
      if (ipv6LeakToggle == null) {
        break missingId;
      }

      id = R.id.killSwitchToggle;
      SwitchMaterial killSwitchToggle = ViewBindings.findChildViewById(rootView, id);
      if (killSwitchToggle == null) {
        break missingId;
      }

      id = R.id.netGuardToggle;
      SwitchMaterial netGuardToggle = ViewBindings.findChildViewById(rootView, id);
      if (netGuardToggle == null) {
        break missingId;
      }

      // The cast needs a ScrollView root, and the arguments follow the constructor's parameter
      // order.
      return new FragmentSecuritySettingsBinding((ScrollView) rootView, dnsLeakToggle,
          ipv6LeakToggle, killSwitchToggle, netGuardToggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
