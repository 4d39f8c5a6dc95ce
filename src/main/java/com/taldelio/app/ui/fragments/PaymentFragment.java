/*
 * Runs the checkout screen for one subscription plan. It loads the plan price and the user's
 * reward balance, lets the user validate a promo voucher and a referral code, and sends the
 * payment through one of four methods picked in a dropdown. The money state lives in shared
 * fields: promoDiscount and referralDiscount feed recomputeDiscount, which keeps discountAmount
 * and finalAmount, while computeBalanceUsed and payableAmount take the optional reward balance off
 * that and updatePaymentSummary shows the result. submitPayment branches on the dropdown text:
 * processDalipayPayment creates an order and shows a status dialog; the card option presents the
 * Stripe PaymentSheet and records a receipt once it completes; the USDT option uploads a receipt
 * image as Base64. Views must be bound by initializeViews before setupListeners and before any
 * network callback touches them.
 */
package com.taldelio.app.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.dialogs.AlipayPaymentDialog;
import com.taldelio.app.dialogs.UsdtPaymentDialog;
import com.taldelio.app.managers.UserManager;
import com.taldelio.app.models.DalipayOrderRequest;
import com.taldelio.app.models.DalipayOrderResponse;
import com.taldelio.app.models.PaymentIntentRequest;
import com.taldelio.app.models.PaymentIntentResponse;
import com.taldelio.app.models.PaymentReceiptRequest;
import com.taldelio.app.models.PaymentReceiptResponse;
import com.taldelio.app.models.ReferralInfoResponse;
import com.taldelio.app.models.SubscriptionPlan;
import com.taldelio.app.models.UsdtSettingsResponse;
import com.taldelio.app.models.VoucherApplyRequest;
import com.taldelio.app.models.VoucherApplyResponse;
import com.taldelio.app.models.VoucherValidationRequest;
import com.taldelio.app.models.VoucherValidationResponse;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that holds all checkout state in instance fields, so every network callback reads and
 * writes the same amounts and codes. Callbacks check isAdded() before touching views, because a
 * response can arrive after the fragment has been detached.
 */
public class PaymentFragment extends Fragment {

    /**
     * Request codes that tell the two activity results apart in onActivityResult;
     * REQUEST_CAMERA_PERMISSION is matched separately in onRequestPermissionsResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_PICK = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 100;

    /**
     * Read from the "plan_id" argument in onViewCreated. While it is null, loadPlanDetails returns
     * at once, originalAmount stays 0, and updateSubmitButtonState keeps the submit button
     * disabled.
     */
    private String selectedPlanId;
    /**
     * Set from the payment-intent response in processStripePayment and read again in
     * submitPaymentReceiptToBackend to derive the id sent with the receipt.
     */
    private String clientSecret;
    private String publishableKey;
    /**
     * Created in onViewCreated with onPaymentSheetResult as its result callback;
     * processStripePayment presents it.
     */
    private PaymentSheet paymentSheet;
    
    // UI Elements
    private TextInputLayout voucherInputLayout;
    private TextInputEditText voucherInput;
    private MaterialButton applyVoucherButton;

    // Referral / reward balance
    private TextInputLayout referralInputLayout;
    private TextInputEditText referralInput;
    private MaterialButton applyReferralButton;
    private TextView largerDiscountNote;
    private CheckBox useBalanceCheck;
    /**
     * Stays null until loadReferralInfo succeeds, and is reset to null on failure;
     * computeBalanceUsed returns 0 while it is null.
     */
    private ReferralInfoResponse.Data referralInfo;

    // Final amount = originalAmount - discountAmount
    private double promoDiscount = 0.0;      // from the promo voucher
    /**
     * Each discount is kept apart so that clearing one code (through its text watcher) lets the
     * other take effect again without a new server call.
     */
    private double referralDiscount = 0.0;   // from the referral code
    /**
     * Non-null only after the server accepted exactly the text now in the field; the text watchers
     * reset it, and the discount with it, on any edit.
     */
    private String validatedPromoCode = null;
    private String validatedReferralCode = null;
    private TextInputLayout paymentMethodLayout;
    private AutoCompleteTextView paymentMethodSpinner;
    private TextInputLayout transactionReferenceLayout;
    private TextInputEditText transactionReferenceInput;
    private TextInputLayout notesLayout;
    private TextInputEditText notesInput;
    
    // USDT-specific UI Elements
    private MaterialCardView usdtInfoCard;
    private TextView usdtAmountText;
    private TextView usdtNetworkText;
    private ImageView usdtQrCodeImageView;
    private TextView usdtWalletAddressText;
    private MaterialButton copyWalletAddressButton;
    private TextView usdtInstructionsText;
    private ProgressBar usdtProgressBar;
    private ImageView receiptImageView;
    private MaterialButton selectReceiptButton;
    private MaterialButton takePhotoButton;
    private TextView receiptStatusText;
    private MaterialCardView receiptUploadCard;
    
    private MaterialCardView paymentSummaryCard;
    private TextView originalAmountText;
    private TextView discountAmountText;
    private TextView finalAmountText;
    private MaterialButton submitPaymentButton;
    
    // USDT-specific fields
    private String usdtWalletAddress;
    private String usdtQrCodeUrl;
    private String usdtNetwork = "TRC20";
    /**
     * Set only on the gallery path; the camera path fills receiptBitmap alone.
     */
    private Uri selectedReceiptUri;
    /**
     * Gate for the USDT submit button in updateSubmitButtonState; it is set true once either image
     * source produces a bitmap.
     */
    private boolean hasReceiptImage = false;
    /**
     * Bitmap that convertImageToBase64 encodes when the USDT receipt is submitted; it is replaced
     * each time a new image is chosen.
     */
    private Bitmap receiptBitmap = null;
    
    // Payment data
    private double originalAmount = 0.0;
    /**
     * Always capped at originalAmount by recomputeDiscount, so the discount shown can never exceed
     * the price.
     */
    private double discountAmount = 0.0;
    /**
     * Price after the winning discount only; the reward balance is taken off later, in
     * payableAmount, and is never stored here.
     */
    private double finalAmount = 0.0;

    /**
     * Stores the plan id under "plan_id" in the argument bundle, which onViewCreated reads back.
     * Arguments set this way are restored by the framework when the fragment is recreated.
     */
    public static PaymentFragment newInstance(String planId) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle args = new Bundle();
        args.putString("plan_id", planId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments selectedPlanId stays null and the screen never loads a price.
        if (getArguments() != null) {
            selectedPlanId = getArguments().getString("plan_id");
        }

        // initializeViews must run first: setupListeners dereferences the buttons and inputs it
        // assigns. setupPaymentMethods runs inside initializeViews, so its default text is set
        // before the dropdown's text watcher exists and does not trigger
        // handlePaymentMethodSelection.
        initializeViews(view);
        setupListeners();

        // Initialize Stripe PaymentSheet
        paymentSheet = new PaymentSheet(this, this::onPaymentSheetResult);

        // Load plan details (to get actual price)
        loadPlanDetails();

        // Load the user's reward balance for the summary
        loadReferralInfo();
    }

    // ================================================================
    // REFERRAL / REWARD BALANCE
    // ================================================================

    private void loadReferralInfo() {
        // Without a login token the reward-balance checkbox is never revealed, so
        // computeBalanceUsed keeps returning 0.
        String bearer = UserManager.getInstance(requireContext()).getBearerToken();
        if (bearer == null || bearer.isEmpty()) return;
        try {
            ApiClient.getApiService().getReferralInfo(bearer).enqueue(new Callback<ReferralInfoResponse>() {
                @Override
                public void onResponse(@NonNull Call<ReferralInfoResponse> call,
                                       @NonNull Response<ReferralInfoResponse> response) {
                    // The view check as well as isAdded() matters here, because the callback
                    // touches the checkbox and the summary, which belong to the view.
                    if (!isAdded() || getView() == null) return;
                    ReferralInfoResponse body = response.body();
                    if (response.isSuccessful() && body != null && body.isSuccess()
                            && body.getData() != null) {
                        // Stored even when the balance is 0; the checkbox only becomes visible for
                        // a positive balance, and computeBalanceUsed ignores it while it is not
                        // visible.
                        referralInfo = body.getData();
                        // Reveal the "use reward balance" checkbox once we know a balance
                        if (referralInfo.getBalance() > 0 && useBalanceCheck != null) {
                            useBalanceCheck.setText(getString(R.string.use_reward_balance_fmt,
                                    String.format(Locale.US, "%.2f", referralInfo.getBalance())));
                            useBalanceCheck.setVisibility(View.VISIBLE);
                        }
                        // Re-renders the summary so that a checkbox already ticked, or a minimum
                        // payable amount, is reflected at once.
                        updatePaymentSummary();
                    }
                }
                @Override
                public void onFailure(@NonNull Call<ReferralInfoResponse> call, @NonNull Throwable t) {
                    // A failure only clears the field and touches no views, so it needs no
                    // isAdded() guard.
                    referralInfo = null; // feature silently absent
                }
            });
        } catch (Exception ignored) {
            referralInfo = null;
        }
    }

    // ================================================================
    // UNIFIED DISCOUNT / FINAL-AMOUNT MATH ("larger discount wins")
    //
    // A discount = originalAmount - finalAmount. The promo voucher and the
    // referral code are mutually exclusive — only the one giving the
    // larger discount applies. The reward balance is deducted on top of that.
    // ================================================================

    /** Effective voucher/discount portion = the larger of the applied promo and
     *  the applied referral discount (never both). */
    private double effectiveDiscount() {
        // Example: promo 15 and referral 20 give 20; the two are never added together.
        return Math.max(promoDiscount, referralDiscount);
    }

    /** The promo code to send as the voucher — only set when the promo is the winner. */
    private String appliedPromoCode() {
        // Returns null when the referral code wins, so callers then send no voucher code and no
        // post-payment voucher redemption happens.
        return promoWins() ? validatedPromoCode : null;
    }

    /**
     * Single place that turns the two discounts into discountAmount and finalAmount; both text
     * watchers, code validation and clearVoucherData call it after changing a discount.
     */
    private void recomputeDiscount() {
        double d = effectiveDiscount();
        // Example: originalAmount 100, promo 15, referral 20 gives discountAmount 20 and
        // finalAmount 80. A discount of 120 is capped to 100, giving finalAmount 0.
        discountAmount = Math.min(d, originalAmount);
        finalAmount = Math.max(0, originalAmount - discountAmount);
        // Explain to the user that only the larger discount applies.
        if (largerDiscountNote != null) {
            // The note shows whenever both codes are validated, whichever one wins, and hides as
            // soon as either is cleared.
            boolean both = validatedPromoCode != null && validatedReferralCode != null;
            largerDiscountNote.setVisibility(both ? View.VISIBLE : View.GONE);
        }
        // The watchers can fire while the view is gone, so the UI refresh is skipped then; the
        // amount fields above are updated in any case.
        if (isAdded() && getView() != null) {
            updatePaymentSummary();
            refreshUsdtAmountIfShown();
        }
    }

    /** Price after the winning discount, before the reward balance is deducted. */
    private double priceAfterVoucher() {
        // Computed from the discounts directly rather than read from finalAmount, so it is correct
        // even before recomputeDiscount has run after the plan price loads.
        double voucher = Math.min(effectiveDiscount(), originalAmount);
        return Math.max(0, originalAmount - voucher);
    }

    /** Dollars of reward balance to spend on the paying order (0 if unchecked). */
    private double computeBalanceUsed() {
        // Any of these conditions makes the balance count for nothing, so the summary, the USDT
        // amount and the submitted rewardUsed all agree at 0.
        if (referralInfo == null || useBalanceCheck == null
                || !useBalanceCheck.isChecked() || useBalanceCheck.getVisibility() != View.VISIBLE) {
            return 0;
        }
        double minPayable = referralInfo.getMinPayable();
        // Keeps at least minPayable left to pay. Example: price 80, minPayable 1, balance 50 gives
        // 50; with a balance of 100 it gives 79. If the price is at or below minPayable, the
        // result is 0 or less and nothing is spent.
        double maxSpend = Math.min(referralInfo.getBalance(), priceAfterVoucher() - minPayable);
        if (maxSpend <= 0) return 0;
        // floor to 2dp so we never deduct fractionally more than is payable
        return Math.floor(maxSpend * 100 + 1e-9) / 100.0;
    }

    /** What's charged on the paying order = price after voucher − reward balance. */
    private double payableAmount() {
        // Example: price after voucher 80 and balance used 50 give 30. The max(0, …) guards
        // against a negative value that floating-point rounding could produce.
        return Math.max(0, priceAfterVoucher() - computeBalanceUsed());
    }

    /** Best-effort user-facing message from a failed Retrofit response body. */
    private String serverMessage(Response<?> response, String fallback) {
        // Any exception, from reading the body, parsing non-JSON text or a missing body, falls
        // through to the fallback.
        try {
            if (response != null && response.errorBody() != null) {
                // An OkHttp response body can be read only once, so this method must be the only
                // reader of the error body it is given.
                String raw = response.errorBody().string();
                String msg = new JSONObject(raw).optString("message", "");
                if (!msg.isEmpty()) return msg;
            }
        } catch (Exception ignored) { }
        return fallback;
    }

    /** Re-render the on-screen USDT amount if the USDT panel is currently showing. */
    private void refreshUsdtAmountIfShown() {
        // The panel counts as "shown" only after displayUsdtPaymentInfo has run: loadUsdtSettings
        // shows the progress bar and hides the QR image, and a failed load hides the bar but never
        // reveals the QR image, so no amount is drawn over an error state.
        if (usdtInfoCard != null && usdtInfoCard.getVisibility() == View.VISIBLE
                && usdtProgressBar != null && usdtProgressBar.getVisibility() != View.VISIBLE
                && usdtQrCodeImageView != null && usdtQrCodeImageView.getVisibility() == View.VISIBLE) {
            displayUsdtPaymentInfo();
        }
    }
    
    private void loadPlanDetails() {
        // Without a plan id there is nothing to match, and originalAmount stays 0.
        if (selectedPlanId == null) {
            return;
        }

        // Load real plan details from API
        ApiClient.getInstance(requireContext()).getSubscriptionPlans(new ApiClient.ApiCallback<List<SubscriptionPlan>>() {
            @Override
            public void onSuccess(List<SubscriptionPlan> plans) {
                if (!isAdded()) return; // Fragment no longer attached
                
                if (plans != null) {
                    // Find the selected plan
                    for (SubscriptionPlan plan : plans) {
                        // The plan id is compared as text, so the argument must match
                        // String.valueOf(plan.getId()) exactly. If no plan matches, nothing
                        // changes and submit stays disabled.
                        if (String.valueOf(plan.getId()).equals(selectedPlanId)) {
                            originalAmount = plan.getPrice();
                            // Discounts are not reapplied here; codes can only be validated once
                            // originalAmount is positive (see verifyAndApplyCode), so none can be
                            // pending at this point.
                            finalAmount = originalAmount; // Initially same as original
                            updatePaymentSummary();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return; // Fragment no longer attached
                
                // An error only shows a toast, so the price stays 0 and both code validation and
                // submit remain blocked.
                Toast.makeText(requireContext(), getString(R.string.toast_failed_load_plan, error),
                    Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Binds every view field once per view creation; later methods assume these fields are
     * non-null, apart from the views they null-check explicitly.
     */
    private void initializeViews(View view) {
        // Voucher views
        voucherInputLayout = view.findViewById(R.id.voucherInputLayout);
        voucherInput = view.findViewById(R.id.voucherInput);
        applyVoucherButton = view.findViewById(R.id.applyVoucherButton);

        // Referral / reward-balance views
        referralInputLayout = view.findViewById(R.id.referralInputLayout);
        referralInput = view.findViewById(R.id.referralInput);
        applyReferralButton = view.findViewById(R.id.applyReferralButton);
        largerDiscountNote = view.findViewById(R.id.largerDiscountNote);

        paymentMethodLayout = view.findViewById(R.id.paymentMethodLayout);
        paymentMethodSpinner = view.findViewById(R.id.paymentMethodSpinner);
        transactionReferenceLayout = view.findViewById(R.id.transactionReferenceLayout);
        transactionReferenceInput = view.findViewById(R.id.transactionReferenceInput);
        notesLayout = view.findViewById(R.id.notesLayout);
        notesInput = view.findViewById(R.id.notesInput);
        
        // USDT-specific views
        usdtInfoCard = view.findViewById(R.id.usdtInfoCard);
        usdtAmountText = view.findViewById(R.id.usdtAmountText);
        usdtNetworkText = view.findViewById(R.id.usdtNetworkText);
        usdtQrCodeImageView = view.findViewById(R.id.usdtQrCodeImageView);
        usdtWalletAddressText = view.findViewById(R.id.usdtWalletAddressText);
        copyWalletAddressButton = view.findViewById(R.id.copyWalletAddressButton);
        usdtInstructionsText = view.findViewById(R.id.usdtInstructionsText);
        usdtProgressBar = view.findViewById(R.id.usdtProgressBar);
        receiptImageView = view.findViewById(R.id.receiptImageView);
        selectReceiptButton = view.findViewById(R.id.selectReceiptButton);
        takePhotoButton = view.findViewById(R.id.takePhotoButton);
        receiptStatusText = view.findViewById(R.id.receiptStatusText);
        receiptUploadCard = view.findViewById(R.id.receiptUploadCard);
        
        paymentSummaryCard = view.findViewById(R.id.paymentSummaryCard);
        // The checkbox is null-checked here and in computeBalanceUsed, so a layout without it
        // simply disables the reward-balance feature.
        useBalanceCheck = view.findViewById(R.id.useBalanceCheck);
        if (useBalanceCheck != null) {
            // Toggling the checkbox only re-renders; the balance to use is recomputed from its
            // checked state each time computeBalanceUsed runs.
            useBalanceCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isAdded() && getView() != null) {
                    updatePaymentSummary();
                    refreshUsdtAmountIfShown();
                }
            });
        }

        originalAmountText = view.findViewById(R.id.originalAmountText);
        discountAmountText = view.findViewById(R.id.discountAmountText);
        finalAmountText = view.findViewById(R.id.finalAmountText);
        submitPaymentButton = view.findViewById(R.id.submitPaymentButton);
        
        // Setup payment methods dropdown
        setupPaymentMethods();
        
        // Initially hide USDT-specific UI
        usdtInfoCard.setVisibility(View.GONE);
        // Both USDT cards start hidden until handlePaymentMethodSelection sees the USDT option.
        receiptUploadCard.setVisibility(View.GONE);
    }
    
    /**
     * Wires every control to its handler; it needs the fields assigned by initializeViews.
     */
    private void setupListeners() {
        applyVoucherButton.setOnClickListener(v -> {
            // Trimmed, so a code made only of spaces counts as empty and shows the error.
            String code = voucherInput.getText().toString().trim();
            if (!code.isEmpty()) {
                verifyAndApplyVoucher(code);
            } else {
                voucherInputLayout.setError(getString(R.string.error_enter_voucher_code));
            }
        });

        applyReferralButton.setOnClickListener(v -> {
            // getText() can be null for an EditText, so it is guarded before the code is trimmed.
            String code = referralInput.getText() != null
                    ? referralInput.getText().toString().trim() : "";
            if (!code.isEmpty()) {
                verifyAndApplyCode(code, true);
            } else {
                referralInputLayout.setError(getString(R.string.error_enter_referral_code));
            }
        });

        // Editing a field invalidates that applied discount — the math then
        // unwinds and the user can re-apply (only the larger one ever counts).
        voucherInput.addTextChangedListener(new SimpleWatcher(() -> {
            // Runs after any edit, including clearVoucherData's setText(""). Only an applied promo
            // is reset, so typing a new code before applying it costs no recompute.
            if (validatedPromoCode != null) {
                validatedPromoCode = null;
                promoDiscount = 0.0;
                recomputeDiscount();
            }
        }));
        referralInput.addTextChangedListener(new SimpleWatcher(() -> {
            // Unlike the voucher watcher, this one also clears the referral field's error on each
            // edit.
            referralInputLayout.setError(null);
            if (validatedReferralCode != null) {
                validatedReferralCode = null;
                referralDiscount = 0.0;
                recomputeDiscount();
            }
        }));
        
        selectReceiptButton.setOnClickListener(v -> selectImageFromGallery());
        // This button opens a chooser between camera and gallery, while selectReceiptButton goes
        // straight to the gallery.
        takePhotoButton.setOnClickListener(v -> showImageSourceDialog());
        
        submitPaymentButton.setOnClickListener(v -> submitPayment());
        copyWalletAddressButton.setOnClickListener(v -> copyUsdtWalletAddress());
        
        // Update UI based on payment method selection
        paymentMethodSpinner.setOnItemClickListener((parent, view, position, id) -> {
            // Both this listener and the text watcher below fire when an item is picked, since
            // picking also sets the text; selecting USDT can therefore call loadUsdtSettings
            // twice.
            handlePaymentMethodSelection(paymentMethodSpinner.getText().toString());
            updateSubmitButtonState();
        });
        
        // Reacts to the text itself, so any change to the field's text, not only a list pick,
        // switches the USDT panels.
        paymentMethodSpinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handlePaymentMethodSelection(s.toString());
                updateSubmitButtonState();
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    
    /**
     * Promo path of verifyAndApplyCode; the result is stored in promoDiscount and
     * validatedPromoCode.
     */
    private void verifyAndApplyVoucher(String code) {
        verifyAndApplyCode(code, false);
    }

    /**
     * Validates a promo voucher (isReferral=false: stored as promo) or a referral
     * code (isReferral=true: stored as referral). Each one's discount is
     * tracked separately and the larger one applies.
     */
    private void verifyAndApplyCode(String code, boolean isReferral) {
        // The input field, button and labels are chosen once here, so both code types share one
        // request and error-handling path.
        TextInputLayout inputLayout = isReferral ? referralInputLayout : voucherInputLayout;
        MaterialButton actionButton = isReferral ? applyReferralButton : applyVoucherButton;
        String applyLabel = getString(isReferral ? R.string.apply_referral_code : R.string.button_apply_voucher);

        // Check if user is logged in
        String bearer = UserManager.getInstance(requireContext()).getBearerToken();
        // Only a null token is rejected here; the request is then sent with whatever token
        // UserManager returned.
        if (bearer == null) {
            Toast.makeText(requireContext(), getString(R.string.toast_please_login_apply_voucher),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Compared later with the field text to detect a stale response, so it must be the trimmed
        // form, matching what the button listeners read.
        final String enteredCode = code.trim();
        if (enteredCode.isEmpty()) {
            inputLayout.setError(getString(isReferral ? R.string.error_enter_referral_code
                    : R.string.error_enter_voucher_code));
            return;
        }
        inputLayout.setError(null);

        // The button is disabled before the price check so that repeated taps cannot start a
        // second validation; the price check below re-enables it.
        actionButton.setEnabled(false);
        actionButton.setText(getString(R.string.status_validating));

        // The server validates against the plan price, so codes cannot be checked until
        // loadPlanDetails has set a positive originalAmount.
        if (originalAmount <= 0) {
            inputLayout.setError(getString(R.string.error_wait_plan_details));
            actionButton.setEnabled(true);
            actionButton.setText(applyLabel);
            return;
        }

        // Always validated against the full price, not the already-discounted one, so the promo
        // and referral discounts are comparable.
        VoucherValidationRequest request = new VoucherValidationRequest(enteredCode, originalAmount);

        ApiClient.getApiService().validateVoucher(bearer, request)
            .enqueue(new Callback<VoucherValidationResponse>() {
                @Override
                public void onResponse(@NonNull Call<VoucherValidationResponse> call,
                                       @NonNull Response<VoucherValidationResponse> response) {
                    // The button is restored before the stale check, so it is usable again even
                    // when this response is then ignored.
                    if (!isAdded()) return;
                    actionButton.setEnabled(true);
                    actionButton.setText(applyLabel);

                    // Ignore a stale response if the user changed the code since.
                    String now = (isReferral ? referralInput : voucherInput).getText() != null
                            ? (isReferral ? referralInput : voucherInput).getText().toString().trim() : "";
                    // If the user edited the code while the request was in flight, the watcher has
                    // already reset that discount, and this response no longer matches the field,
                    // so it is dropped.
                    if (!now.equals(enteredCode)) return;

                    if (response.isSuccessful() && response.body() != null) {
                        VoucherValidationResponse r = response.body();
                        if (r.isSuccess() && r.isValid()) {
                            // A negative discount from the server is clamped to 0 so it cannot
                            // raise the price.
                            double disc = Math.max(0, r.getDiscountAmount());
                            if (isReferral) {
                                referralDiscount = disc;
                                validatedReferralCode = enteredCode;
                            } else {
                                promoDiscount = disc;
                                validatedPromoCode = enteredCode;
                            }
                            recomputeDiscount();  // larger discount wins; shows the note if both
                            // Shows the effective discount after the larger-wins rule, not the
                            // amount for this code. Example: promo 15 already applied and referral
                            // 10 validated shows 15 off.
                            String msg = String.format(getString(R.string.voucher_valid_message),
                                    discountAmount, finalAmount);
                            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
                            updateSubmitButtonState();
                        } else {
                            // A valid HTTP reply that rejects the code keeps any previously
                            // applied discount of the other type.
                            inputLayout.setError(r.getMessage());
                        }
                    } else {
                        // The generic message is replaced by the HTTP status and raw body text
                        // when a body can be read.
                        String errorMessage = getString(R.string.error_validate_voucher);
                        if (response.errorBody() != null) {
                            try {
                                String errorBody = response.errorBody().string();
                                errorMessage = "Error " + response.code() + ": " + errorBody;
                                Log.e("PaymentFragment", "Voucher validation error: " + errorMessage);
                            } catch (Exception e) {
                                Log.e("PaymentFragment", "Error reading error body", e);
                            }
                        } else {
                            Log.e("PaymentFragment", "Voucher validation failed with code: " + response.code());
                        }
                        inputLayout.setError(errorMessage);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<VoucherValidationResponse> call, @NonNull Throwable t) {
                    if (!isAdded()) return;
                    actionButton.setEnabled(true);
                    actionButton.setText(applyLabel);
                    // The network error text falls back to "Unknown error" when the throwable has
                    // no message.
                    String errorMessage = getString(R.string.error_network,
                            t.getMessage() != null ? t.getMessage() : "Unknown error");
                    inputLayout.setError(errorMessage);
                }
            });
    }
    
    /**
     * The order of this array decides the default: index 0 is selected below. submitPayment
     * matches by the same localized strings.
     */
    private void setupPaymentMethods() {
        String[] paymentMethods = {
            getString(R.string.payment_method_alipay_dalipay),
            getString(R.string.payment_method_wechat_dalipay),
            getString(R.string.payment_method_stripe),
            getString(R.string.payment_method_usdt)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
            android.R.layout.simple_dropdown_item_1line, paymentMethods);
        paymentMethodSpinner.setAdapter(adapter);
        
        // Default to first option (Alipay via Dalipay)
        paymentMethodSpinner.setText(paymentMethods[0], false);
    }
    
    /**
     * Item order matters: index 0 is the camera and index 1 the gallery.
     */
    private void showImageSourceDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.payment_select_image_source);
        builder.setItems(new CharSequence[]{getString(R.string.payment_take_photo), getString(R.string.payment_choose_gallery)}, (dialog, which) -> {
            if (which == 0) {
                // Take Photo
                takePhoto();
            } else if (which == 1) {
                // Choose from Gallery
                selectImageFromGallery();
            }
        });
        builder.show();
    }
    
    private void selectImageFromGallery() {
        // The result comes back to onActivityResult under REQUEST_IMAGE_PICK.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_IMAGE_PICK);
    }
    
    /**
     * The camera path first checks the permission; after a grant, onRequestPermissionsResult calls
     * this method again.
     */
    private void takePhoto() {
        // Check camera permission
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) 
                != PackageManager.PERMISSION_GRANTED) {
            // Returns right after asking; the camera intent is only started once the permission
            // has been granted.
            ActivityCompat.requestPermissions(requireActivity(),
                new String[]{Manifest.permission.CAMERA},
                REQUEST_CAMERA_PERMISSION);
            return;
        }
        
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The intent is started only if some activity can handle it; otherwise the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled pick or capture leaves the previous receipt, and hasReceiptImage, unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE && data != null && data.getExtras() != null) {
                // Photo taken with camera
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                // Without an output URI, the capture intent returns a small preview bitmap in the
                // "data" extra, and that preview is what gets uploaded.
                receiptBitmap = photo;  // Store for later conversion
                receiptImageView.setImageBitmap(photo);
                receiptImageView.setVisibility(View.VISIBLE);
                receiptStatusText.setText(getString(R.string.status_photo_captured));
                hasReceiptImage = true;
                updateSubmitButtonState();
            } else if (requestCode == REQUEST_IMAGE_PICK && data != null && data.getData() != null) {
                // Image selected from gallery
                selectedReceiptUri = data.getData();
                try {
                    // The whole image is decoded on the main thread; a failure to read it leaves
                    // hasReceiptImage as it was and only shows a toast.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), selectedReceiptUri);
                    receiptBitmap = bitmap;  // Store for later conversion
                    receiptImageView.setImageBitmap(bitmap);
                    receiptImageView.setVisibility(View.VISIBLE);
                    receiptStatusText.setText(getString(R.string.status_receipt_selected));
                    hasReceiptImage = true;
                    updateSubmitButtonState();
                } catch (IOException e) {
                    Toast.makeText(requireContext(), getString(R.string.toast_failed_load_image), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grant array means the request was interrupted, which is treated the same as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission granted, open camera
                takePhoto();
            } else {
                Toast.makeText(requireContext(), getString(R.string.toast_camera_permission_required), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Renders the whole summary from the current fields and then re-evaluates the submit button,
     * so every change to the amounts ends up updating both.
     */
    private void updatePaymentSummary() {
        originalAmountText.setText(String.format("$%.2f", originalAmount));
        discountAmountText.setText(String.format("-$%.2f", discountAmount));

        // Reward-balance deduction line
        double balanceUsed = computeBalanceUsed();
        // The balance views are looked up on each call and null-checked, so a layout without them
        // only loses the deduction line.
        View balanceLayout = getView() != null ? getView().findViewById(R.id.balanceLayout) : null;
        TextView balanceDeductionText = getView() != null ? getView().findViewById(R.id.balanceDeductionText) : null;

        // With a balance in use the total is the payable amount; otherwise it is the price after
        // voucher. Example: 80 after voucher and 30 of balance show 50.
        if (balanceUsed > 0) {
            finalAmountText.setText(String.format("$%.2f", payableAmount()));
            if (balanceLayout != null) balanceLayout.setVisibility(View.VISIBLE);
            if (balanceDeductionText != null) {
                balanceDeductionText.setText(getString(R.string.reward_balance_deduction_value_fmt,
                        String.format(Locale.US, "%.2f", balanceUsed)));
            }
        } else {
            finalAmountText.setText(String.format("$%.2f", priceAfterVoucher()));
            if (balanceLayout != null) balanceLayout.setVisibility(View.GONE);
        }

        // The summary card is made visible on the first render, including when the price is still
        // 0.
        paymentSummaryCard.setVisibility(View.VISIBLE);
        View discountLayout = getView() != null ? getView().findViewById(R.id.discountLayout) : null;
        if (discountLayout != null) {
            // The discount row is hidden while no discount applies.
            discountLayout.setVisibility(discountAmount > 0 ? View.VISIBLE : View.GONE);
        }
        updateSubmitButtonState();
    }
    
    /**
     * Compares with the localized label, so it stays in step with setupPaymentMethods and
     * updateSubmitButtonState.
     */
    private void handlePaymentMethodSelection(String method) {
        if (method.equals(getString(R.string.payment_method_usdt))) {
            // Show USDT-specific UI
            usdtInfoCard.setVisibility(View.VISIBLE);
            receiptUploadCard.setVisibility(View.VISIBLE);
            // Settings are fetched again every time USDT is chosen, and each fetch overwrites the
            // wallet fields.
            loadUsdtSettings();
        } else {
            // Hide USDT-specific UI
            usdtInfoCard.setVisibility(View.GONE);
            receiptUploadCard.setVisibility(View.GONE);
        }
    }
    
    /**
     * The button needs a chosen method and a loaded price; USDT also needs a receipt image.
     */
    private void updateSubmitButtonState() {
        boolean paymentMethodSelected = !paymentMethodSpinner.getText().toString().trim().isEmpty();
        boolean planLoaded = originalAmount > 0;

        // For USDT, also require receipt image
        if (paymentMethodSpinner.getText().toString().equals(getString(R.string.payment_method_usdt))) {
            // Example: USDT with a loaded price but no image leaves the button disabled until
            // onActivityResult sets hasReceiptImage.
            submitPaymentButton.setEnabled(paymentMethodSelected && planLoaded && hasReceiptImage);
        } else {
            submitPaymentButton.setEnabled(paymentMethodSelected && planLoaded);
        }
    }
    
    private void onPaymentSheetResult(@NonNull PaymentSheetResult paymentSheetResult) {
        // Only completion continues to the backend receipt; the button stays disabled until that
        // request answers.
        if (paymentSheetResult instanceof PaymentSheetResult.Completed) {
            // Payment successful - now record it in our backend
            submitPaymentReceiptToBackend();
        } else if (paymentSheetResult instanceof PaymentSheetResult.Canceled) {
            // Payment was canceled
            Toast.makeText(requireContext(), getString(R.string.toast_payment_canceled), Toast.LENGTH_SHORT).show();
            // Cancel and failure restore the submit button so the user can try again.
            submitPaymentButton.setEnabled(true);
            submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
        } else if (paymentSheetResult instanceof PaymentSheetResult.Failed) {
            // Payment failed
            Toast.makeText(requireContext(), 
                getString(R.string.toast_payment_failed, ((PaymentSheetResult.Failed) paymentSheetResult).getError().getLocalizedMessage()),
                Toast.LENGTH_SHORT).show();
            submitPaymentButton.setEnabled(true);
            submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
        }
    }
    
    /**
     * Entry point for the submit button: disables it, works out the amounts, and sends them to the
     * method-specific flow.
     */
    private void submitPayment() {
        String bearer = UserManager.getInstance(requireContext()).getBearerToken();
        if (bearer == null) {
            Toast.makeText(requireContext(), getString(R.string.toast_please_login_submit_payment), Toast.LENGTH_SHORT).show();
            return;
        }

        String paymentMethod = paymentMethodSpinner.getText().toString();
        // Each flow's error and completion paths re-enable the button; the two Stripe and
        // wallet-dialog success paths leave the screen instead.
        submitPaymentButton.setEnabled(false);
        submitPaymentButton.setText(getString(R.string.processing_payment));

        // paying amount = what the user actually pays (origin − voucher − rewards).
        double rewardUsed = computeBalanceUsed();
        // A finalAmount of 0 falls back to the full price, and so does a plan that has not loaded
        // yet. Example: final 80 and reward 30 give an effectiveAmount of 50.
        double base = (finalAmount > 0) ? finalAmount : originalAmount;
        double effectiveAmount = base - rewardUsed;

        if (paymentMethod.equals(getString(R.string.payment_method_alipay_dalipay))) {
            // This flow gets the full price, with the discount and the balance used passed as
            // separate fields of the order request.
            processDalipayPayment(bearer, originalAmount, "alipay", rewardUsed);
        } else if (paymentMethod.equals(getString(R.string.payment_method_wechat_dalipay))) {
            processDalipayPayment(bearer, originalAmount, "wechat", rewardUsed);
        } else if (paymentMethod.equals(getString(R.string.payment_method_usdt))) {
            // USDT shows the same payable value (minus the rewards the user chose to use).
            processUsdtPayment(bearer, effectiveAmount, rewardUsed);
        } else {
            // Default to Stripe
            processStripePayment(bearer, effectiveAmount, rewardUsed);
        }
    }
    
    private void processStripePayment(String bearer, double effectiveAmount, double balanceUsed) {
        // The request carries the amount after both voucher and reward balance, plus the balance
        // and the referral code as separate fields.
        PaymentIntentRequest request = new PaymentIntentRequest(effectiveAmount, "");
        request.setBalanceUsed(balanceUsed);
        request.setReferralCode(validatedReferralCode);

        // The request is sent with the login token; the response supplies the client secret and
        // publishable key used below.
        ApiClient.getApiService().createPaymentIntent(bearer, request)
            .enqueue(new Callback<PaymentIntentResponse>() {
                @Override
                public void onResponse(@NonNull Call<PaymentIntentResponse> call, @NonNull Response<PaymentIntentResponse> response) {
                    if (!isAdded()) return;
                    
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        // getData() is used without a null check, on the assumption that a
                        // successful body always carries data.
                        clientSecret = response.body().getData().getClientSecret();
                        publishableKey = response.body().getData().getPublishableKey();
                        
                        // Initialize Stripe
                        PaymentConfiguration.init(requireContext(), publishableKey);
                        
                        // Present payment sheet
                        paymentSheet.presentWithPaymentIntent(
                            clientSecret,
                            new PaymentSheet.Configuration("TaldeLio")
                        );
                    } else {
                        // A body that says failure gives its own message; with no body, the error
                        // body's JSON "message" is used if present.
                        String errorMsg = response.body() != null ? response.body().getMessage() : serverMessage(response, "Failed to create payment intent");
                        Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        submitPaymentButton.setEnabled(true);
                        submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<PaymentIntentResponse> call, @NonNull Throwable t) {
                    if (!isAdded()) return; // Fragment no longer attached
                    
                    Toast.makeText(requireContext(), getString(R.string.toast_network_error_generic, t.getMessage()), Toast.LENGTH_SHORT).show();
                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                }
            });
    }
    
    /**
     * The effectiveAmount parameter holds whatever submitPayment passes, which is the full price
     * for both wallet types.
     */
    private void processDalipayPayment(String bearer, double effectiveAmount, String paymentType, double rewardUsed) {
        // discountAmount is the larger of the applied voucher / referral code.
        String voucherCode = appliedPromoCode();
        // This is the winning discount even when the referral code wins; in that case voucherCode
        // is null and the referral code is sent below.
        double discountToSend = discountAmount;
        
        DalipayOrderRequest request = new DalipayOrderRequest(
            selectedPlanId, effectiveAmount, voucherCode, discountToSend, paymentType);
        // The balance and the referral code are sent as extra fields, so the order request carries
        // price, discount and balance separately.
        request.setBalanceUsed(rewardUsed);
        request.setReferralCode(validatedReferralCode);
        
        ApiClient.getApiService().createDalipayOrder(bearer, request)
            .enqueue(new Callback<DalipayOrderResponse>() {
                @Override
                public void onResponse(@NonNull Call<DalipayOrderResponse> call, @NonNull Response<DalipayOrderResponse> response) {
                    if (!isAdded()) return;
                    
                    // On success the order data goes to the dialog, which reports the outcome
                    // through its listener.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        DalipayOrderResponse.DalipayOrderData data = response.body().getData();
                        // Show payment dialog
                        showAlipayPaymentDialog(bearer, data, paymentType);
                    } else {
                        String errorMsg = response.body() != null ? response.body().getMessage() : serverMessage(response, "Failed to create payment order");
                        Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        submitPaymentButton.setEnabled(true);
                        submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                    }
                }
                
                @Override
                public void onFailure(@NonNull Call<DalipayOrderResponse> call, @NonNull Throwable t) {
                    if (!isAdded()) return; // Fragment no longer attached
                    
                    Toast.makeText(requireContext(), getString(R.string.toast_network_error_generic, t.getMessage()), Toast.LENGTH_SHORT).show();
                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                }
            });
    }
    
    /**
     * There is no gateway step for USDT; the user pays outside the app and this flow only records
     * the receipt.
     */
    private void processUsdtPayment(String bearer, double effectiveAmount, double rewardUsed) {
        // For USDT, submit the payment receipt directly
        submitUsdtPaymentReceipt(bearer, effectiveAmount, rewardUsed);
    }
    
    /**
     * Sends the full price, the amount after balance, the winning discount and the image in one
     * receipt request.
     */
    private void submitUsdtPaymentReceipt(String bearer, double effectiveAmount, double rewardUsed) {
        // discountAmount is the larger of the applied voucher / referral code.
        String voucherCode = appliedPromoCode();

        // The reference is always sent empty and the notes are trimmed.
        String paymentReference = "";
        String notes = notesInput.getText().toString().trim();

        // Convert receipt image to Base64 if present
        String receiptImageBase64 = convertImageToBase64();

        // Validate receipt image is present for USDT
        if (receiptImageBase64.isEmpty()) {
            // An empty string from convertImageToBase64 covers both "no bitmap" and "encoding
            // failed", and either one stops the submit here.
            Toast.makeText(requireContext(), getString(R.string.toast_upload_payment_receipt),
                Toast.LENGTH_SHORT).show();
            submitPaymentButton.setEnabled(true);
            submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
            return;
        }

        // Argument order matters: the full price comes first, then the payable amount, then the
        // promo code (null if the referral code won) and the winning discount.
        PaymentReceiptRequest request = new PaymentReceiptRequest(
            selectedPlanId,
            originalAmount,
            effectiveAmount,
            voucherCode,
            discountAmount,
            "USDT",
            receiptImageBase64,
            notes,
            paymentReference
        );
        // The balance and the referral code are attached after construction because they are not
        // part of the constructor.
        request.setBalanceUsed(rewardUsed);
        request.setReferralCode(validatedReferralCode);
        
        ApiClient.getApiService().submitPaymentReceipt(bearer, request)
            .enqueue(new Callback<PaymentReceiptResponse>() {
                @Override
                public void onResponse(@NonNull Call<PaymentReceiptResponse> call,
                                       @NonNull Response<PaymentReceiptResponse> response) {
                    if (!isAdded()) return;

                    // The button is restored before the outcome is checked, so it is usable on
                    // failure; on success the screen is about to be left.
                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));

                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        // voucherCode was captured before the call, so redemption follows the
                        // winner at submit time. effectiveAmount + rewardUsed recovers the price
                        // before balance: 50 + 30 gives 80.
                        if (voucherCode != null && !voucherCode.trim().isEmpty()) {
                            // 使用优惠券时应用折扣
                            applyVoucherAfterPayment(voucherCode, effectiveAmount + rewardUsed, response.body().getPaymentId());
                        } else {
                            // 没有使用优惠券时直接跳转
                            Toast.makeText(requireContext(), getString(R.string.toast_payment_receipt_success), Toast.LENGTH_LONG).show();
                            if (getActivity() instanceof com.taldelio.app.MainActivity) {
                                ((com.taldelio.app.MainActivity) getActivity()).navigateToProfile();
                            } else {
                                requireActivity().onBackPressed();
                            }
                        }
                    } else {
                        // The server's own error message is preferred, with the localized text as
                        // the fallback.
                        Toast.makeText(requireContext(),
                            serverMessage(response, getString(R.string.toast_payment_recorded_error)),
                            Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<PaymentReceiptResponse> call, @NonNull Throwable t) {
                    if (!isAdded()) return;

                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                    Toast.makeText(requireContext(), getString(R.string.toast_network_error_recording, t.getMessage()),
                        Toast.LENGTH_SHORT).show();
                }
            });
    }
    
    /**
     * Shows the spinner and hides the QR image until the settings arrive; refreshUsdtAmountIfShown
     * relies on these states.
     */
    private void loadUsdtSettings() {
        usdtProgressBar.setVisibility(View.VISIBLE);
        usdtQrCodeImageView.setVisibility(View.GONE);
        
        ApiClient.getApiService().getUsdtSettings()
            .enqueue(new Callback<UsdtSettingsResponse>() {
                @Override
                public void onResponse(@NonNull Call<UsdtSettingsResponse> call, @NonNull Response<UsdtSettingsResponse> response) {
                    if (!isAdded()) return;
                    
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        // The three settings are stored before display, so a later refresh can
                        // redraw without fetching again.
                        UsdtSettingsResponse.UsdtSettings settings = response.body().getData();
                        
                        // Store settings
                        usdtWalletAddress = settings.getWalletAddress();
                        usdtQrCodeUrl = settings.getQrCodeUrl();
                        usdtNetwork = settings.getNetwork();
                        
                        // Update UI
                        displayUsdtPaymentInfo();
                        
                    } else {
                        // On an error the QR image stays hidden, so refreshUsdtAmountIfShown will
                        // not redraw this panel.
                        usdtProgressBar.setVisibility(View.GONE);
                        String errorMsg = response.body() != null ? response.body().getMessage() : "Failed to load USDT settings";
                        Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        
                        // Show wallet address as unavailable
                        usdtWalletAddressText.setText(getString(R.string.wallet_address_not_available));
                        copyWalletAddressButton.setEnabled(false);
                    }
                }
                
                @Override
                public void onFailure(@NonNull Call<UsdtSettingsResponse> call, @NonNull Throwable t) {
                    if (!isAdded()) return; // Fragment no longer attached
                    
                    usdtProgressBar.setVisibility(View.GONE);
                    Toast.makeText(requireContext(), getString(R.string.payment_network_error, t.getMessage()), Toast.LENGTH_SHORT).show();
                    
                    // Show wallet address as unavailable
                    usdtWalletAddressText.setText(getString(R.string.wallet_address_not_available));
                    copyWalletAddressButton.setEnabled(false);
                }
            });
    }
    
    /**
     * Draws the USDT panel from the stored settings and the current payableAmount, so it must be
     * called again whenever the discounts or the balance change.
     */
    private void displayUsdtPaymentInfo() {
        usdtProgressBar.setVisibility(View.GONE);
        usdtQrCodeImageView.setVisibility(View.VISIBLE);
        
        // Update amount and network — both show the same effective payable value
        double effectiveAmount = payableAmount();
        // Shows the same payable figure as the summary total when a balance is in use.
        usdtAmountText.setText(String.format("%.2f USDT", effectiveAmount));
        usdtNetworkText.setText(getString(R.string.payment_network_label, usdtNetwork));
        
        // Update wallet address
        if (usdtWalletAddress != null && !usdtWalletAddress.isEmpty()) {
            usdtWalletAddressText.setText(usdtWalletAddress);
            copyWalletAddressButton.setEnabled(true);
        } else {
            usdtWalletAddressText.setText(getString(R.string.wallet_address_not_available));
            copyWalletAddressButton.setEnabled(false);
        }
        
        // Load QR code using Glide
        if (usdtQrCodeUrl != null && !usdtQrCodeUrl.isEmpty()) {
            // Glide loads the image asynchronously into the view; with no URL the image view keeps
            // its previous content.
            Glide.with(requireContext())
                .load(usdtQrCodeUrl)
                .into(usdtQrCodeImageView);
        }
        
        // Update instructions (translatable format)
        String instructions = String.format(getString(R.string.usdt_instructions),
            String.format("%.2f", effectiveAmount), usdtNetwork);
        // The localized template receives the amount to two decimals and the network name, in that
        // order.
        usdtInstructionsText.setText(instructions);
    }
    
    private void copyUsdtWalletAddress() {
        // Copies only when settings supplied an address; otherwise it tells the user none is
        // available.
        if (usdtWalletAddress != null && !usdtWalletAddress.isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("USDT Wallet Address", usdtWalletAddress);
            clipboard.setPrimaryClip(clip);
            
            Toast.makeText(requireContext(), getString(R.string.wallet_address_copied), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), getString(R.string.wallet_address_not_available), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Called only after the PaymentSheet completes. It records the card payment for approval and
     * then redeems the promo voucher if it won.
     */
    private void submitPaymentReceiptToBackend() {
        String bearer = UserManager.getInstance(requireContext()).getBearerToken();
        // Without a token, nothing is recorded and the submit button stays disabled.
        if (bearer == null) return;
        
        // discountAmount is the larger of the applied voucher / referral code.
        String voucherCode = appliedPromoCode();

        String paymentMethod = "Stripe"; // Fallback when no payment intent id can be derived
        String notes = notesInput.getText().toString().trim();
        
        // Derive the payment intent id from the client secret
        if (clientSecret != null && clientSecret.contains("_secret_")) {
            // The id is the text before the first "_secret_" in the client secret; when the marker
            // is missing, the literal "Stripe" is sent instead.
            String[] parts = clientSecret.split("_secret_");
            if (parts.length > 0) {
                paymentMethod = parts[0];
            }
        }
        
        // Submit the payment receipt for approval flow
        PaymentReceiptRequest request = new PaymentReceiptRequest(
            selectedPlanId, 
            originalAmount,  // originalPrice
            payableAmount(),  // finalAmount
            voucherCode,     // voucherCode
            discountAmount,  // discountAmount
            "Stripe",        // paymentMethod
            "",              // receiptImageUrl
            notes,           // notes
            paymentMethod    // paymentIntentId
        );
        // Only the referral code is added here; no reward balance is set on this request.
        request.setReferralCode(validatedReferralCode);

        ApiClient.getApiService().submitPaymentReceipt(bearer, request)
            .enqueue(new Callback<PaymentReceiptResponse>() {
                @Override
                public void onResponse(@NonNull Call<PaymentReceiptResponse> call, @NonNull Response<PaymentReceiptResponse> response) {
                    if (!isAdded()) return;

                    // The button is restored before the result is checked, mirroring the USDT
                    // receipt path.
                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));

                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        if (voucherCode != null && !voucherCode.trim().isEmpty()) {
                            // 使用优惠券时应用折扣
                            double finalAmountToPay = finalAmount > 0 ? finalAmount : originalAmount;
                            // The amount is the stored finalAmount, which excludes the reward
                            // balance, falling back to the full price when it is 0.
                            applyVoucherAfterPayment(voucherCode, finalAmountToPay, response.body().getPaymentId());
                        } else {
                            // 没有使用优惠券时直接跳转
                            Toast.makeText(requireContext(), getString(R.string.toast_payment_successful), Toast.LENGTH_LONG).show();
                            if (getActivity() instanceof com.taldelio.app.MainActivity) {
                                ((com.taldelio.app.MainActivity) getActivity()).navigateToProfile();
                            } else {
                                requireActivity().onBackPressed();
                            }
                        }
                    } else {
                        // Payment successful but failed to record
                        Toast.makeText(requireContext(), getString(R.string.toast_payment_recorded_error),
                            Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<PaymentReceiptResponse> call, @NonNull Throwable t) {
                    if (!isAdded()) return;

                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                    Toast.makeText(requireContext(), getString(R.string.toast_network_error_recording, t.getMessage()),
                        Toast.LENGTH_SHORT).show();
                }
            });
    }

    /**
     * The finalAmount parameter shadows the field of the same name. It tells the server which
     * price the voucher was redeemed against for the recorded payment id.
     */
    private void applyVoucherAfterPayment(String voucherCode, double finalAmount, String paymentId) {
        String bearer = UserManager.getInstance(requireContext()).getBearerToken();
        // The receipt has already been recorded at this point, so a missing token still reports
        // success and leaves the screen.
        if (bearer == null) {
            Toast.makeText(requireContext(), getString(R.string.toast_payment_receipt_success), Toast.LENGTH_LONG).show();
            requireActivity().onBackPressed();
            return;
        }
        
        // Built from the caller's code, amount and the payment id returned by the receipt call.
        VoucherApplyRequest request = new VoucherApplyRequest(voucherCode, finalAmount, paymentId);
        
        ApiClient.getApiService().applyVoucher(bearer, request)
            .enqueue(new Callback<VoucherApplyResponse>() {
                @Override
                public void onResponse(@NonNull Call<VoucherApplyResponse> call, 
                                     @NonNull Response<VoucherApplyResponse> response) {
                    if (!isAdded()) return;
                    
                    if (response.isSuccessful() && response.body() != null) {
                        VoucherApplyResponse applyResponse = response.body();
                        
                        // Local promo state is cleared only when the server confirms the
                        // redemption; the success text is shown either way because the payment is
                        // already recorded.
                        if (applyResponse.isSuccess()) {
                            // 成功应用优惠券，清除当地状态
                            clearVoucherData();
                            Toast.makeText(requireContext(), 
                                getString(R.string.toast_payment_receipt_success) + "\n" + 
                                getString(R.string.voucher_applied_success),
                                Toast.LENGTH_LONG).show();
                        } else {
                            // 应用优惠券失败
                            Toast.makeText(requireContext(), 
                                getString(R.string.toast_payment_receipt_success) + "\n" +
                                getString(R.string.voucher_application_failed, applyResponse.getMessage()),
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // API调用失败
                        Toast.makeText(requireContext(), 
                            getString(R.string.toast_payment_receipt_success) + "\n" +
                            getString(R.string.voucher_application_failed_generic),
                            Toast.LENGTH_LONG).show();
                    }
                    
                    // 无论结果如何都跳转
                    if (getActivity() instanceof com.taldelio.app.MainActivity) {
                        ((com.taldelio.app.MainActivity) getActivity()).navigateToProfile();
                    } else {
                        requireActivity().onBackPressed();
                    }
                }
                
                @Override
                public void onFailure(@NonNull Call<VoucherApplyResponse> call, @NonNull Throwable t) {
                    if (!isAdded()) return;
                    
                    // 网络错误但支付成功
                    Toast.makeText(requireContext(), 
                        getString(R.string.toast_payment_receipt_success) + "\n" +
                        getString(R.string.voucher_application_failed, t.getMessage()),
                        Toast.LENGTH_LONG).show();
                    
                    // 无论结果如何都跳转
                    if (getActivity() instanceof com.taldelio.app.MainActivity) {
                        ((com.taldelio.app.MainActivity) getActivity()).navigateToProfile();
                    } else {
                        requireActivity().onBackPressed();
                    }
                }
            });
    }
    
    /**
     * 清除优惠券相关的当地数据
     */
    private void clearVoucherData() {
        // 清除UI中的优惠券数据
        voucherInput.setText("");
        // setText("") above has already run the voucher watcher, which clears the promo and
        // recomputes; the resets below repeat that work for the case where no promo was validated.
        voucherInputLayout.setError(null);

        // 重置优惠券折扣，重新计算金额
        validatedPromoCode = null;
        promoDiscount = 0.0;
        // recomputeDiscount already refreshes the summary while the view exists; the extra calls
        // below run even when it did not.
        recomputeDiscount();

        // 更新支付摘要显示
        updatePaymentSummary();
        updateSubmitButtonState();
    }
    
    /**
     * Only shows a toast; it changes no state.
     */
    private void updateSubscriptionStatus() {
        Toast.makeText(requireContext(), getString(R.string.toast_subscription_status_updated), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Convert the receipt bitmap to a Base64 string
     */
    private String convertImageToBase64() {
        // A null bitmap returns "", which the USDT path reads as "no receipt".
        if (receiptBitmap == null) {
            Log.e("PaymentFragment", "Receipt bitmap is null");
            return "";
        }
        
        try {
            // The image is compressed as JPEG at quality 80 into memory; larger images give longer
            // strings in the request body.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Compress the bitmap with reduced quality for smaller size
            receiptBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            // NO_WRAP keeps the Base64 output on a single line with no inserted newlines.
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            
            // Convert to Base64 string
            String base64Image = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            Log.d("PaymentFragment", "Successfully converted image to base64, length: " + base64Image.length());
            return base64Image;
        } catch (Exception e) {
            Log.e("PaymentFragment", "Failed to convert image to base64", e);
            e.printStackTrace();
            return "";
        }
    }
    
    private void showAlipayPaymentDialog(String bearerToken, DalipayOrderResponse.DalipayOrderData orderData, String paymentType) {
        // The dialog receives the order data and token, and reports back through the listener,
        // which owns the button state and navigation.
        AlipayPaymentDialog dialog = new AlipayPaymentDialog(
            requireContext(),
            orderData,
            bearerToken,
            paymentType,
            new AlipayPaymentDialog.PaymentStatusListener() {
                // On success it restores the button and leaves to the profile screen, or goes back
                // when the host is not MainActivity.
                @Override
                public void onPaymentSuccess() {
                    // Payment was successful
                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                    Toast.makeText(requireContext(), getString(R.string.toast_payment_successful), Toast.LENGTH_LONG).show();
                    
                    // Navigate to the profile page
                    if (getActivity() instanceof com.taldelio.app.MainActivity) {
                        ((com.taldelio.app.MainActivity) getActivity()).navigateToProfile();
                    } else {
                        requireActivity().onBackPressed();
                    }
                }
                
                @Override
                public void onPaymentFailed(String message) {
                    // Payment failed
                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                }
                
                @Override
                public void onPaymentCancelled() {
                    // Payment was cancelled
                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                }
            }
        );
        dialog.show();
    }
    
    /**
     * Builds a dialog for payableAmount whose two callbacks both only restore the submit button.
     */
    private void showUsdtPaymentDialog() {
        // Unused: USDT receipts are submitted directly
        UsdtPaymentDialog dialog = new UsdtPaymentDialog(
            requireContext(),
            payableAmount(),
            new UsdtPaymentDialog.UsdtPaymentListener() {
                @Override
                public void onPaymentInfoShown() {
                    // Payment information was displayed to user
                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                }
                
                @Override
                public void onDialogClosed() {
                    // Dialog was closed by user
                    submitPaymentButton.setEnabled(true);
                    submitPaymentButton.setText(getString(R.string.button_submit_payment_review));
                }
            }
        );
        dialog.show();
    }

    /** True only when the promo code is the winning (larger or tied) discount. */
    private boolean promoWins() {
        // Ties favour the promo: promo 20 and referral 20 make this true, so the voucher code is
        // sent. A promo of 0 never wins.
        return validatedPromoCode != null && promoDiscount > 0
                && promoDiscount >= referralDiscount;
    }

    /** Lightweight TextWatcher that runs a callback on every text change. */
    private static class SimpleWatcher implements TextWatcher {
        /**
         * The class is static, so it holds no fragment reference of its own; only the Runnable
         * captures the fragment.
         */
        private final Runnable onChange;
        SimpleWatcher(Runnable onChange) { this.onChange = onChange; }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        /**
         * The callback runs after the edit has been applied, once per change, including changes
         * made by setText in code.
         */
        @Override public void afterTextChanged(Editable s) { onChange.run(); }
    }
}
