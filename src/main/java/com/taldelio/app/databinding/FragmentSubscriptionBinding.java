/*
 * Binds the fragment_subscription layout, a LinearLayout root with a MaterialCardView and a
 * RecyclerView, to typed fields. The inflate overloads inflate the layout and call bind. bind
 * throws a NullPointerException naming the first of the two ids it cannot find.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.taldelio.app.R;

/**
 * Built only by bind through the private constructor, with both child fields final and non-null.
 */
public final class FragmentSubscriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView pendingPaymentCard;

  @NonNull
  public final RecyclerView plansList;

  private FragmentSubscriptionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView pendingPaymentCard, @NonNull RecyclerView plansList) {
    this.rootView = rootView;
    this.pendingPaymentCard = pendingPaymentCard;
    this.plansList = plansList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes the root's layout params without attaching. Attaching is done below when
    // requested, and then the parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // pendingPaymentCard is looked up first, so when both views are missing the message names it,
    // not plansList.
    missingId: {
      id = R.id.pendingPaymentCard;
      MaterialCardView pendingPaymentCard = ViewBindings.findChildViewById(rootView, id);
      if (pendingPaymentCard == null) {
        break missingId;
      }

      id = R.id.plansList;
      RecyclerView plansList = ViewBindings.findChildViewById(rootView, id);
      if (plansList == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException otherwise.
      return new FragmentSubscriptionBinding((LinearLayout) rootView, pendingPaymentCard,
          plansList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
