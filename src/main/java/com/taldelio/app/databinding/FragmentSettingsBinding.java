/*
 * Binds the fragment_settings layout, a ScrollView root holding text views, switches and row
 * layouts, to one typed field per child. Callers inflate through either inflate overload or pass
 * an inflated root to bind. bind checks fourteen ids in field order and stops at the first one it
 * cannot find, throwing a NullPointerException that names it. A binding therefore exists only when
 * every listed view is present, and each public field is non-null.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.taldelio.app.R;

/**
 * Instances come only from bind through the private constructor, and the fields are final, so one
 * binding stays tied to one inflated view tree.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView appIconLink;

  @NonNull
  public final SwitchMaterial appObfuscationSwitch;

  @NonNull
  public final SwitchMaterial autoConnectSwitch;

  @NonNull
  public final SwitchMaterial darkModeSwitch;

  @NonNull
  public final RelativeLayout dnsSettingsLayout;

  @NonNull
  public final RelativeLayout helpLayout;

  @NonNull
  public final SwitchMaterial killSwitchSwitch;

  @NonNull
  public final RelativeLayout languageLayout;

  @NonNull
  public final SwitchMaterial notificationsSwitch;

  @NonNull
  public final RelativeLayout resetImportantNoticeLayout;

  @NonNull
  public final RelativeLayout routingModeLayout;

  @NonNull
  public final RelativeLayout securitySettingsLayout;

  @NonNull
  public final SwitchMaterial smartServerSwitch;

  @NonNull
  public final TextView versionText;

  /**
   * Argument order matches the field order, which is also the lookup order in bind. Adding a view
   * means extending all three in step.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView appIconLink,
      @NonNull SwitchMaterial appObfuscationSwitch, @NonNull SwitchMaterial autoConnectSwitch,
      @NonNull SwitchMaterial darkModeSwitch, @NonNull RelativeLayout dnsSettingsLayout,
      @NonNull RelativeLayout helpLayout, @NonNull SwitchMaterial killSwitchSwitch,
      @NonNull RelativeLayout languageLayout, @NonNull SwitchMaterial notificationsSwitch,
      @NonNull RelativeLayout resetImportantNoticeLayout,
      @NonNull RelativeLayout routingModeLayout, @NonNull RelativeLayout securitySettingsLayout,
      @NonNull SwitchMaterial smartServerSwitch, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.appIconLink = appIconLink;
    this.appObfuscationSwitch = appObfuscationSwitch;
    this.autoConnectSwitch = autoConnectSwitch;
    this.darkModeSwitch = darkModeSwitch;
    this.dnsSettingsLayout = dnsSettingsLayout;
    this.helpLayout = helpLayout;
    this.killSwitchSwitch = killSwitchSwitch;
    this.languageLayout = languageLayout;
    this.notificationsSwitch = notificationsSwitch;
    this.resetImportantNoticeLayout = resetImportantNoticeLayout;
    this.routingModeLayout = routingModeLayout;
    this.securitySettingsLayout = securitySettingsLayout;
    this.smartServerSwitch = smartServerSwitch;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means root layout attributes in the layout are not applied as layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater. The parent only supplies layout params, and adding
    // the view is done explicitly below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // A true flag with a null parent fails at addView, so callers that attach must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so the returned root is already in the parent if one was
    // requested.
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id first, so the break leaves the failing id in it. For example, if both
    // appIconLink and versionText were missing, only appIconLink would be reported, because it is
    // checked first.
    missingId: {
      id = R.id.appIconLink;
      TextView appIconLink = ViewBindings.findChildViewById(rootView, id);
      if (appIconLink == null) {
        break missingId;
      }

      id = R.id.appObfuscationSwitch;
      SwitchMaterial appObfuscationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (appObfuscationSwitch == null) {
        break missingId;
      }

      id = R.id.autoConnectSwitch;
      SwitchMaterial autoConnectSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoConnectSwitch == null) {
        break missingId;
      }

      id = R.id.darkModeSwitch;
      SwitchMaterial darkModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (darkModeSwitch == null) {
        break missingId;
      }

      id = R.id.dnsSettingsLayout;
      RelativeLayout dnsSettingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (dnsSettingsLayout == null) {
        break missingId;
      }

      id = R.id.helpLayout;
      RelativeLayout helpLayout = ViewBindings.findChildViewById(rootView, id);
      if (helpLayout == null) {
        break missingId;
      }

      id = R.id.killSwitchSwitch;
      SwitchMaterial killSwitchSwitch = ViewBindings.findChildViewById(rootView, id);
      if (killSwitchSwitch == null) {
        break missingId;
      }

      id = R.id.languageLayout;
      RelativeLayout languageLayout = ViewBindings.findChildViewById(rootView, id);
      if (languageLayout == null) {
        break missingId;
      }

      id = R.id.notificationsSwitch;
      SwitchMaterial notificationsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notificationsSwitch == null) {
        break missingId;
      }

      id = R.id.resetImportantNoticeLayout;
      RelativeLayout resetImportantNoticeLayout = ViewBindings.findChildViewById(rootView, id);
      if (resetImportantNoticeLayout == null) {
        break missingId;
      }

      id = R.id.routingModeLayout;
      RelativeLayout routingModeLayout = ViewBindings.findChildViewById(rootView, id);
      if (routingModeLayout == null) {
        break missingId;
      }

      id = R.id.securitySettingsLayout;
      RelativeLayout securitySettingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (securitySettingsLayout == null) {
        break missingId;
      }

      id = R.id.smartServerSwitch;
      SwitchMaterial smartServerSwitch = ViewBindings.findChildViewById(rootView, id);
      if (smartServerSwitch == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // All fourteen lookups succeeded when this line runs. The cast assumes the root is a
      // ScrollView and throws ClassCastException otherwise.
      return new FragmentSettingsBinding((ScrollView) rootView, appIconLink, appObfuscationSwitch,
          autoConnectSwitch, darkModeSwitch, dnsSettingsLayout, helpLayout, killSwitchSwitch,
          languageLayout, notificationsSwitch, resetImportantNoticeLayout, routingModeLayout,
          securitySettingsLayout, smartServerSwitch, versionText);
    }
    // getResourceName needs the id to be known to the root's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
