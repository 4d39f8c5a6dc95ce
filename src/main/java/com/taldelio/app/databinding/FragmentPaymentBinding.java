/*
 * Binds the payment screen's layout to typed, non-null view references, so callers reach each
 * widget through a field instead of repeated ID lookups. Either inflate overload builds the tree
 * from R.layout.fragment_payment and hands its root to bind. bind resolves every child ID in a
 * fixed order and only then calls the private constructor. Callers that already hold an inflated
 * view can call bind directly. A returned binding therefore has every field set, and a layout
 * lacking any expected ID fails with a NullPointerException naming the first absent one.
 */
package com.taldelio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.taldelio.app.R;

/**
 * Holds one final reference per bound widget plus the root. Instances come only from bind, because
 * the constructor is private, so no instance can exist with a null field.
 */
public final class FragmentPaymentBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, kept private and exposed through getRoot. It is the same
   * object passed to bind, cast to ScrollView there, so a root of any other type fails with
   * ClassCastException before this field is ever set.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every view field is public and final: callers may change a widget's state but cannot replace
   * which widget a field refers to.
   */
  @NonNull
  public final MaterialButton applyReferralButton;

  @NonNull
  public final MaterialButton applyVoucherButton;

  @NonNull
  public final TextView balanceDeductionText;

  @NonNull
  public final LinearLayout balanceLayout;

  @NonNull
  public final MaterialButton copyWalletAddressButton;

  @NonNull
  public final TextView discountAmountText;

  @NonNull
  public final LinearLayout discountLayout;

  @NonNull
  public final TextView finalAmountText;

  @NonNull
  public final TextView largerDiscountNote;

  @NonNull
  public final TextInputEditText notesInput;

  @NonNull
  public final TextInputLayout notesLayout;

  @NonNull
  public final TextView originalAmountText;

  @NonNull
  public final TextInputLayout paymentMethodLayout;

  /**
   * Despite the name, this is an AutoCompleteTextView, not a Spinner. Choices are supplied through
   * an adapter on a text field, and the chosen value is read as text rather than through a
   * Spinner's selection methods.
   */
  @NonNull
  public final AutoCompleteTextView paymentMethodSpinner;

  @NonNull
  public final MaterialCardView paymentSummaryCard;

  @NonNull
  public final ImageView receiptImageView;

  @NonNull
  public final TextView receiptStatusText;

  @NonNull
  public final MaterialCardView receiptUploadCard;

  @NonNull
  public final TextInputEditText referralInput;

  @NonNull
  public final TextInputLayout referralInputLayout;

  @NonNull
  public final MaterialButton selectReceiptButton;

  @NonNull
  public final MaterialButton submitPaymentButton;

  @NonNull
  public final MaterialButton takePhotoButton;

  @NonNull
  public final TextInputEditText transactionReferenceInput;

  @NonNull
  public final TextInputLayout transactionReferenceLayout;

  @NonNull
  public final TextView usdtAmountText;

  @NonNull
  public final MaterialCardView usdtInfoCard;

  @NonNull
  public final TextView usdtInstructionsText;

  @NonNull
  public final TextView usdtNetworkText;

  @NonNull
  public final ProgressBar usdtProgressBar;

  @NonNull
  public final ImageView usdtQrCodeImageView;

  @NonNull
  public final TextView usdtWalletAddressText;

  @NonNull
  public final CheckBox useBalanceCheck;

  @NonNull
  public final TextInputEditText voucherInput;

  @NonNull
  public final MaterialCardView voucherInputCard;

  @NonNull
  public final TextInputLayout voucherInputLayout;

  private FragmentPaymentBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton applyReferralButton, @NonNull MaterialButton applyVoucherButton,
      @NonNull TextView balanceDeductionText, @NonNull LinearLayout balanceLayout,
      @NonNull MaterialButton copyWalletAddressButton, @NonNull TextView discountAmountText,
      @NonNull LinearLayout discountLayout, @NonNull TextView finalAmountText,
      @NonNull TextView largerDiscountNote, @NonNull TextInputEditText notesInput,
      @NonNull TextInputLayout notesLayout, @NonNull TextView originalAmountText,
      @NonNull TextInputLayout paymentMethodLayout,
      @NonNull AutoCompleteTextView paymentMethodSpinner,
      @NonNull MaterialCardView paymentSummaryCard, @NonNull ImageView receiptImageView,
      @NonNull TextView receiptStatusText, @NonNull MaterialCardView receiptUploadCard,
      @NonNull TextInputEditText referralInput, @NonNull TextInputLayout referralInputLayout,
      @NonNull MaterialButton selectReceiptButton, @NonNull MaterialButton submitPaymentButton,
      @NonNull MaterialButton takePhotoButton,
      @NonNull TextInputEditText transactionReferenceInput,
      @NonNull TextInputLayout transactionReferenceLayout, @NonNull TextView usdtAmountText,
      @NonNull MaterialCardView usdtInfoCard, @NonNull TextView usdtInstructionsText,
      @NonNull TextView usdtNetworkText, @NonNull ProgressBar usdtProgressBar,
      @NonNull ImageView usdtQrCodeImageView, @NonNull TextView usdtWalletAddressText,
      @NonNull CheckBox useBalanceCheck, @NonNull TextInputEditText voucherInput,
      @NonNull MaterialCardView voucherInputCard, @NonNull TextInputLayout voucherInputLayout) {
    this.rootView = rootView;
    this.applyReferralButton = applyReferralButton;
    this.applyVoucherButton = applyVoucherButton;
    this.balanceDeductionText = balanceDeductionText;
    this.balanceLayout = balanceLayout;
    this.copyWalletAddressButton = copyWalletAddressButton;
    this.discountAmountText = discountAmountText;
    this.discountLayout = discountLayout;
    this.finalAmountText = finalAmountText;
    this.largerDiscountNote = largerDiscountNote;
    this.notesInput = notesInput;
    this.notesLayout = notesLayout;
    this.originalAmountText = originalAmountText;
    this.paymentMethodLayout = paymentMethodLayout;
    this.paymentMethodSpinner = paymentMethodSpinner;
    this.paymentSummaryCard = paymentSummaryCard;
    this.receiptImageView = receiptImageView;
    this.receiptStatusText = receiptStatusText;
    this.receiptUploadCard = receiptUploadCard;
    this.referralInput = referralInput;
    this.referralInputLayout = referralInputLayout;
    this.selectReceiptButton = selectReceiptButton;
    this.submitPaymentButton = submitPaymentButton;
    this.takePhotoButton = takePhotoButton;
    this.transactionReferenceInput = transactionReferenceInput;
    this.transactionReferenceLayout = transactionReferenceLayout;
    this.usdtAmountText = usdtAmountText;
    this.usdtInfoCard = usdtInfoCard;
    this.usdtInstructionsText = usdtInstructionsText;
    this.usdtNetworkText = usdtNetworkText;
    this.usdtProgressBar = usdtProgressBar;
    this.usdtQrCodeImageView = usdtQrCodeImageView;
    this.usdtWalletAddressText = usdtWalletAddressText;
    this.useBalanceCheck = useBalanceCheck;
    this.voucherInput = voucherInput;
    this.voucherInputCard = voucherInputCard;
    this.voucherInputLayout = voucherInputLayout;
  }

  /**
   * Returns the ScrollView itself, narrowed from the View return type of ViewBinding, so callers
   * get ScrollView methods without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes have no container to resolve against
   * and the view is not attached anywhere. The caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FragmentPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false, so LayoutInflater returns the layout's own root
   * rather than the parent; the parent, when given, only supplies layout parameters. Attaching is
   * then done by hand with addView, which requires a non-null parent whenever attachToParent is
   * true; otherwise a NullPointerException is thrown there.
   */
  @NonNull
  public static FragmentPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Example: inflate(inflater, container, false) yields a root whose LayoutParams come from
    // container, but it stays detached from it.
    View root = inflater.inflate(R.layout.fragment_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing ID throws while the root is already added to the
    // parent.
    return bind(root);
  }

  /**
   * Works on any view whose subtree contains all the IDs below and whose root is a ScrollView, so
   * it can wrap a view that was inflated elsewhere.
   */
  @NonNull
  public static FragmentPaymentBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // The labeled block lets each failed lookup jump past the constructor call straight to the
    // error path. id is assigned before every lookup, so when control leaves the block it still
    // holds the ID that came back null. Example: if both notesInput and voucherInput were absent,
    // the break at notesInput fires first and id keeps R.id.notesInput, so voucherInput is never
    // searched for.
    missingId: {
      id = R.id.applyReferralButton;
      // findChildViewById returns null rather than throwing when the ID is absent, and the null
      // check turns that into a break. Its generic return type is inferred from the variable, so a
      // view with this ID but of a different class fails with ClassCastException here rather than
      // reporting a missing ID.
      MaterialButton applyReferralButton = ViewBindings.findChildViewById(rootView, id);
      if (applyReferralButton == null) {
        break missingId;
      }

      id = R.id.applyVoucherButton;
      MaterialButton applyVoucherButton = ViewBindings.findChildViewById(rootView, id);
      if (applyVoucherButton == null) {
        break missingId;
      }

      id = R.id.balanceDeductionText;
      TextView balanceDeductionText = ViewBindings.findChildViewById(rootView, id);
      if (balanceDeductionText == null) {
        break missingId;
      }

      id = R.id.balanceLayout;
      LinearLayout balanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (balanceLayout == null) {
        break missingId;
      }

      id = R.id.copyWalletAddressButton;
      MaterialButton copyWalletAddressButton = ViewBindings.findChildViewById(rootView, id);
      if (copyWalletAddressButton == null) {
        break missingId;
      }

      id = R.id.discountAmountText;
      TextView discountAmountText = ViewBindings.findChildViewById(rootView, id);
      if (discountAmountText == null) {
        break missingId;
      }

      id = R.id.discountLayout;
      LinearLayout discountLayout = ViewBindings.findChildViewById(rootView, id);
      if (discountLayout == null) {
        break missingId;
      }

      id = R.id.finalAmountText;
      TextView finalAmountText = ViewBindings.findChildViewById(rootView, id);
      if (finalAmountText == null) {
        break missingId;
      }

      id = R.id.largerDiscountNote;
      TextView largerDiscountNote = ViewBindings.findChildViewById(rootView, id);
      if (largerDiscountNote == null) {
        break missingId;
      }

      id = R.id.notesInput;
      TextInputEditText notesInput = ViewBindings.findChildViewById(rootView, id);
      if (notesInput == null) {
        break missingId;
      }

      id = R.id.notesLayout;
      TextInputLayout notesLayout = ViewBindings.findChildViewById(rootView, id);
      if (notesLayout == null) {
        break missingId;
      }

      id = R.id.originalAmountText;
      TextView originalAmountText = ViewBindings.findChildViewById(rootView, id);
      if (originalAmountText == null) {
        break missingId;
      }

      id = R.id.paymentMethodLayout;
      TextInputLayout paymentMethodLayout = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethodLayout == null) {
        break missingId;
      }

      id = R.id.paymentMethodSpinner;
      AutoCompleteTextView paymentMethodSpinner = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethodSpinner == null) {
        break missingId;
      }

      id = R.id.paymentSummaryCard;
      MaterialCardView paymentSummaryCard = ViewBindings.findChildViewById(rootView, id);
      if (paymentSummaryCard == null) {
        break missingId;
      }

      id = R.id.receiptImageView;
      ImageView receiptImageView = ViewBindings.findChildViewById(rootView, id);
      if (receiptImageView == null) {
        break missingId;
      }

      id = R.id.receiptStatusText;
      TextView receiptStatusText = ViewBindings.findChildViewById(rootView, id);
      if (receiptStatusText == null) {
        break missingId;
      }

      id = R.id.receiptUploadCard;
      MaterialCardView receiptUploadCard = ViewBindings.findChildViewById(rootView, id);
      if (receiptUploadCard == null) {
        break missingId;
      }

      id = R.id.referralInput;
      TextInputEditText referralInput = ViewBindings.findChildViewById(rootView, id);
      if (referralInput == null) {
        break missingId;
      }

      id = R.id.referralInputLayout;
      TextInputLayout referralInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (referralInputLayout == null) {
        break missingId;
      }

      id = R.id.selectReceiptButton;
      MaterialButton selectReceiptButton = ViewBindings.findChildViewById(rootView, id);
      if (selectReceiptButton == null) {
        break missingId;
      }

      id = R.id.submitPaymentButton;
      MaterialButton submitPaymentButton = ViewBindings.findChildViewById(rootView, id);
      if (submitPaymentButton == null) {
        break missingId;
      }

      id = R.id.takePhotoButton;
      MaterialButton takePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (takePhotoButton == null) {
        break missingId;
      }

      id = R.id.transactionReferenceInput;
      TextInputEditText transactionReferenceInput = ViewBindings.findChildViewById(rootView, id);
      if (transactionReferenceInput == null) {
        break missingId;
      }

      id = R.id.transactionReferenceLayout;
      TextInputLayout transactionReferenceLayout = ViewBindings.findChildViewById(rootView, id);
      if (transactionReferenceLayout == null) {
        break missingId;
      }

      id = R.id.usdtAmountText;
      TextView usdtAmountText = ViewBindings.findChildViewById(rootView, id);
      if (usdtAmountText == null) {
        break missingId;
      }

      id = R.id.usdtInfoCard;
      MaterialCardView usdtInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (usdtInfoCard == null) {
        break missingId;
      }

      id = R.id.usdtInstructionsText;
      TextView usdtInstructionsText = ViewBindings.findChildViewById(rootView, id);
      if (usdtInstructionsText == null) {
        break missingId;
      }

      id = R.id.usdtNetworkText;
      TextView usdtNetworkText = ViewBindings.findChildViewById(rootView, id);
      if (usdtNetworkText == null) {
        break missingId;
      }

      id = R.id.usdtProgressBar;
      ProgressBar usdtProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (usdtProgressBar == null) {
        break missingId;
      }

      id = R.id.usdtQrCodeImageView;
      ImageView usdtQrCodeImageView = ViewBindings.findChildViewById(rootView, id);
      if (usdtQrCodeImageView == null) {
        break missingId;
      }

      id = R.id.usdtWalletAddressText;
      TextView usdtWalletAddressText = ViewBindings.findChildViewById(rootView, id);
      if (usdtWalletAddressText == null) {
        break missingId;
      }

      id = R.id.useBalanceCheck;
      CheckBox useBalanceCheck = ViewBindings.findChildViewById(rootView, id);
      if (useBalanceCheck == null) {
        break missingId;
      }

      id = R.id.voucherInput;
      TextInputEditText voucherInput = ViewBindings.findChildViewById(rootView, id);
      if (voucherInput == null) {
        break missingId;
      }

      id = R.id.voucherInputCard;
      MaterialCardView voucherInputCard = ViewBindings.findChildViewById(rootView, id);
      if (voucherInputCard == null) {
        break missingId;
      }

      id = R.id.voucherInputLayout;
      TextInputLayout voucherInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (voucherInputLayout == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded, so each argument is non-null. The cast
      // still throws ClassCastException if the bound root is not a ScrollView, even though all its
      // children were found.
      return new FragmentPaymentBinding((ScrollView) rootView, applyReferralButton,
          applyVoucherButton, balanceDeductionText, balanceLayout, copyWalletAddressButton,
          discountAmountText, discountLayout, finalAmountText, largerDiscountNote, notesInput,
          notesLayout, originalAmountText, paymentMethodLayout, paymentMethodSpinner,
          paymentSummaryCard, receiptImageView, receiptStatusText, receiptUploadCard, referralInput,
          referralInputLayout, selectReceiptButton, submitPaymentButton, takePhotoButton,
          transactionReferenceInput, transactionReferenceLayout, usdtAmountText, usdtInfoCard,
          usdtInstructionsText, usdtNetworkText, usdtProgressBar, usdtQrCodeImageView,
          usdtWalletAddressText, useBalanceCheck, voucherInput, voucherInputCard,
          voucherInputLayout);
    }
    // getResourceName gives the package:type/entry form, e.g. com.taldelio.app:id/notesInput, so
    // the message names the layout ID rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never check the result. The exception
    // passes out of both inflate overloads unchanged.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
