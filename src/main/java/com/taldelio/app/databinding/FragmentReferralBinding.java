/*
 * Binds the referral screen's layout to typed view references. The inflate overloads build the
 * tree from R.layout.fragment_referral and pass its root to bind, which finds each child by ID and
 * constructs the instance only when none is missing. The root is a FrameLayout, while the
 * scrolling container is a separate bound ScrollView, referralScroll, so scrolling goes through
 * that field rather than getRoot. A missing ID aborts with a NullPointerException naming it, so a
 * returned binding never has a null field.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.taldelio.app.R;

public final class FragmentReferralBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts its argument to that class; a root of any other type
   * fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView balanceText;

  @NonNull
  public final MaterialButton copyCodeButton;

  @NonNull
  public final MaterialButton copyMessageButton;

  @NonNull
  public final LinearLayout historyContainer;

  @NonNull
  public final TextView historyEmptyText;

  @NonNull
  public final TextView pendingText;

  @NonNull
  public final TextView referralCodeText;

  @NonNull
  public final LinearLayout referralErrorLayout;

  @NonNull
  public final TextView referralErrorText;

  @NonNull
  public final ProgressBar referralProgress;

  @NonNull
  public final MaterialButton referralRetryButton;

  /**
   * A descendant of the root, not the root itself. Scroll position and scrolling calls go through
   * this view.
   */
  @NonNull
  public final ScrollView referralScroll;

  @NonNull
  public final TextView rulesText;

  @NonNull
  public final MaterialButton withdrawButton;

  @NonNull
  public final TextView withdrawNoteText;

  /**
   * Private and reached only from bind after all lookups pass. The parameter order must stay in
   * step with the call that ends bind.
   */
  private FragmentReferralBinding(@NonNull FrameLayout rootView, @NonNull TextView balanceText,
      @NonNull MaterialButton copyCodeButton, @NonNull MaterialButton copyMessageButton,
      @NonNull LinearLayout historyContainer, @NonNull TextView historyEmptyText,
      @NonNull TextView pendingText, @NonNull TextView referralCodeText,
      @NonNull LinearLayout referralErrorLayout, @NonNull TextView referralErrorText,
      @NonNull ProgressBar referralProgress, @NonNull MaterialButton referralRetryButton,
      @NonNull ScrollView referralScroll, @NonNull TextView rulesText,
      @NonNull MaterialButton withdrawButton, @NonNull TextView withdrawNoteText) {
    this.rootView = rootView;
    this.balanceText = balanceText;
    this.copyCodeButton = copyCodeButton;
    this.copyMessageButton = copyMessageButton;
    this.historyContainer = historyContainer;
    this.historyEmptyText = historyEmptyText;
    this.pendingText = pendingText;
    this.referralCodeText = referralCodeText;
    this.referralErrorLayout = referralErrorLayout;
    this.referralErrorText = referralErrorText;
    this.referralProgress = referralProgress;
    this.referralRetryButton = referralRetryButton;
    this.referralScroll = referralScroll;
    this.rulesText = rulesText;
    this.withdrawButton = withdrawButton;
    this.withdrawNoteText = withdrawNoteText;
  }

  /**
   * Returns the FrameLayout itself, narrowed from the View return type of ViewBinding.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passing no parent leaves the root's layout attributes with no container to resolve against and
   * attaches nothing.
   */
  @NonNull
  public static FragmentReferralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReferralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the inflater returns the layout root. Attaching happens
    // below, and attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_referral, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a failure leaves the root attached to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentReferralBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // Lookups run in the listed order and break at the first null, leaving id set to that view's
    // ID. For example, if only rulesText is absent, the twelve lookups before it succeed and id
    // ends as R.id.rulesText.
    missingId: {
      id = R.id.balanceText;
      TextView balanceText = ViewBindings.findChildViewById(rootView, id);
      if (balanceText == null) {
        break missingId;
      }

      id = R.id.copyCodeButton;
      MaterialButton copyCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (copyCodeButton == null) {
        break missingId;
      }

      id = R.id.copyMessageButton;
      MaterialButton copyMessageButton = ViewBindings.findChildViewById(rootView, id);
      if (copyMessageButton == null) {
        break missingId;
      }

      id = R.id.historyContainer;
      LinearLayout historyContainer = ViewBindings.findChildViewById(rootView, id);
      if (historyContainer == null) {
        break missingId;
      }

      id = R.id.historyEmptyText;
      TextView historyEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (historyEmptyText == null) {
        break missingId;
      }

      id = R.id.pendingText;
      TextView pendingText = ViewBindings.findChildViewById(rootView, id);
      if (pendingText == null) {
        break missingId;
      }

      id = R.id.referralCodeText;
      TextView referralCodeText = ViewBindings.findChildViewById(rootView, id);
      if (referralCodeText == null) {
        break missingId;
      }

      id = R.id.referralErrorLayout;
      LinearLayout referralErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (referralErrorLayout == null) {
        break missingId;
      }

      id = R.id.referralErrorText;
      TextView referralErrorText = ViewBindings.findChildViewById(rootView, id);
      if (referralErrorText == null) {
        break missingId;
      }

      id = R.id.referralProgress;
      ProgressBar referralProgress = ViewBindings.findChildViewById(rootView, id);
      if (referralProgress == null) {
        break missingId;
      }

      id = R.id.referralRetryButton;
      MaterialButton referralRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (referralRetryButton == null) {
        break missingId;
      }

      id = R.id.referralScroll;
      ScrollView referralScroll = ViewBindings.findChildViewById(rootView, id);
      if (referralScroll == null) {
        break missingId;
      }

      id = R.id.rulesText;
      TextView rulesText = ViewBindings.findChildViewById(rootView, id);
      if (rulesText == null) {
        break missingId;
      }

      id = R.id.withdrawButton;
      MaterialButton withdrawButton = ViewBindings.findChildViewById(rootView, id);
      if (withdrawButton == null) {
        break missingId;
      }

      id = R.id.withdrawNoteText;
      TextView withdrawNoteText = ViewBindings.findChildViewById(rootView, id);
      if (withdrawNoteText == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after all children were found, so a wrong root type
      // shows up as ClassCastException rather than as the missing-ID message.
      return new FragmentReferralBinding((FrameLayout) rootView, balanceText, copyCodeButton,
          copyMessageButton, historyContainer, historyEmptyText, pendingText, referralCodeText,
          referralErrorLayout, referralErrorText, referralProgress, referralRetryButton,
          referralScroll, rulesText, withdrawButton, withdrawNoteText);
    }
    // Converts the integer ID into its resource name, e.g. com.taldelio.app:id/rulesText, for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
