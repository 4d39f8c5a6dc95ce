/*
 * Holds typed references to the views of the item_subscription_plan card layout, whose root is a
 * MaterialCardView. Both inflate overloads build the view tree and then hand its root to bind,
 * which can also be called on a view inflated elsewhere. bind looks up eight child views by id in
 * a fixed order. It calls the private constructor only after every lookup succeeds, so each public
 * field is non-null on any instance that exists. A missing view ends in a NullPointerException
 * naming its id.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;

public final class ItemSubscriptionPlanBinding implements ViewBinding {
  /**
   * Private so callers reach it through getRoot, which returns it already typed as
   * MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout featuresContainer;

  @NonNull
  public final TextView planDuration;

  @NonNull
  public final TextView planName;

  @NonNull
  public final TextView planOriginalPrice;

  @NonNull
  public final TextView planPrice;

  @NonNull
  public final TextView popularBadge;

  @NonNull
  public final TextView savingsText;

  @NonNull
  public final MaterialButton subscribeButton;

  /**
   * Called only from bind, after each child view has been found.
   */
  private ItemSubscriptionPlanBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout featuresContainer, @NonNull TextView planDuration,
      @NonNull TextView planName, @NonNull TextView planOriginalPrice, @NonNull TextView planPrice,
      @NonNull TextView popularBadge, @NonNull TextView savingsText,
      @NonNull MaterialButton subscribeButton) {
    this.rootView = rootView;
    this.featuresContainer = featuresContainer;
    this.planDuration = planDuration;
    this.planName = planName;
    this.planOriginalPrice = planOriginalPrice;
    this.planPrice = planPrice;
    this.popularBadge = popularBadge;
    this.savingsText = savingsText;
    this.subscribeButton = subscribeButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubscriptionPlanBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not turned into LayoutParams
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubscriptionPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root receives LayoutParams from it. Attaching is left to
    // addView below, so root is the layout's own root view rather than the parent that an
    // attaching inflate would return.
    View root = inflater.inflate(R.layout.item_subscription_plan, parent, false);
    // Passing true with a null parent fails here with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubscriptionPlanBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the code after it still knows which lookup failed.
    int id;
    missingId: {
      // Each lookup leaves the block at the first view not found, so only the first absent id is
      // reported; if planPrice and savingsText were both missing, the message would name
      // planPrice.
      id = R.id.featuresContainer;
      LinearLayout featuresContainer = ViewBindings.findChildViewById(rootView, id);
      if (featuresContainer == null) {
        break missingId;
      }

      id = R.id.planDuration;
      TextView planDuration = ViewBindings.findChildViewById(rootView, id);
      if (planDuration == null) {
        break missingId;
      }

      id = R.id.planName;
      TextView planName = ViewBindings.findChildViewById(rootView, id);
      if (planName == null) {
        break missingId;
      }

      id = R.id.planOriginalPrice;
      TextView planOriginalPrice = ViewBindings.findChildViewById(rootView, id);
      if (planOriginalPrice == null) {
        break missingId;
      }

      id = R.id.planPrice;
      TextView planPrice = ViewBindings.findChildViewById(rootView, id);
      if (planPrice == null) {
        break missingId;
      }

      id = R.id.popularBadge;
      TextView popularBadge = ViewBindings.findChildViewById(rootView, id);
      if (popularBadge == null) {
        break missingId;
      }

      id = R.id.savingsText;
      TextView savingsText = ViewBindings.findChildViewById(rootView, id);
      if (savingsText == null) {
        break missingId;
      }

      id = R.id.subscribeButton;
      MaterialButton subscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButton == null) {
        break missingId;
      }

      // The cast requires the root to be a MaterialCardView; any other root type throws
      // ClassCastException here.
      return new ItemSubscriptionPlanBinding((MaterialCardView) rootView, featuresContainer,
          planDuration, planName, planOriginalPrice, planPrice, popularBadge, savingsText,
          subscribeButton);
    }
    // Reached only by a break out of the block above. The message carries the full resource name,
    // for example com.taldelio.app:id/planName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
