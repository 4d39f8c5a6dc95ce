/*
 * Binds the fragment_vouchers layout, a ConstraintLayout root with two text views, a circular
 * progress indicator and a RecyclerView, to typed fields. Both inflate overloads end in bind. bind
 * checks the four ids in field order and throws a NullPointerException naming the first one
 * absent, so any returned binding has all four views.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.taldelio.app.R;

/**
 * bind is the only caller of the private constructor, and each field is final, so the binding
 * holds the same views for its whole life.
 */
public final class FragmentVouchersBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final CircularProgressIndicator loadingIndicator;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final RecyclerView voucherList;

  private FragmentVouchersBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView descriptionText, @NonNull CircularProgressIndicator loadingIndicator,
      @NonNull TextView titleText, @NonNull RecyclerView voucherList) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.loadingIndicator = loadingIndicator;
    this.titleText = titleText;
    this.voucherList = voucherList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVouchersBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left detached and its layout attributes are not turned into
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVouchersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, while attachment stays manual below, so the
    // view is added to the parent no more than once.
    View root = inflater.inflate(R.layout.fragment_vouchers, parent, false);
    // A true flag needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVouchersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id holds the current lookup's id before each search, so the break carries out the id that
    // failed. If descriptionText and voucherList are both missing, descriptionText is the one
    // reported.
    missingId: {
      id = R.id.descriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      CircularProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.voucherList;
      RecyclerView voucherList = ViewBindings.findChildViewById(rootView, id);
      if (voucherList == null) {
        break missingId;
      }

      // Runs only after all four lookups succeed. The cast needs a ConstraintLayout root and
      // throws ClassCastException otherwise.
      return new FragmentVouchersBinding((ConstraintLayout) rootView, descriptionText,
          loadingIndicator, titleText, voucherList);
    }
    // E.g. a missing titleText gives "Missing required view with ID:
    // com.taldelio.app:id/titleText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
