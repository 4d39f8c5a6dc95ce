/*
 * Plain Dialog that shows how to pay a given amount in USDT: the amount, a wallet address with a
 * copy button, a network label, an optional QR image loaded by Glide, and numbered instructions.
 * onCreate sets the layout, then finds the views, wires the buttons and fills in the payment
 * values. That order matters, because each later step uses fields set by the earlier ones. The
 * listener hears when the info has been shown and when the close button is pressed.
 */
package com.taldelio.app.dialogs;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.taldelio.app.R;

public class UsdtPaymentDialog extends Dialog {

    private ImageView qrCodeImageView;
    private TextView amountTextView;
    private TextView walletAddressTextView;
    private TextView networkTextView;
    private TextView instructionsTextView;
    private ProgressBar progressBar;
    private MaterialButton copyAddressButton;
    private MaterialButton closeButton;

    /**
     * Fixed at construction; formatted to two decimals in both the amount label and the
     * instructions.
     */
    private double amount;
    private String walletAddress;
    private String qrCodeUrl;
    private String network;

    /**
     * May be null; each call site checks it before calling.
     */
    private UsdtPaymentListener listener;

    public interface UsdtPaymentListener {
        void onDialogClosed();
        void onPaymentInfoShown();
    }

    public UsdtPaymentDialog(Context context, double amount, UsdtPaymentListener listener) {
        super(context);
        this.amount = amount;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_usdt_payment);

        initializeViews();
        setupListeners();
        loadUsdtSettings();
    }

    private void initializeViews() {
        qrCodeImageView = findViewById(R.id.qrCodeImageView);
        amountTextView = findViewById(R.id.amountTextView);
        walletAddressTextView = findViewById(R.id.walletAddressTextView);
        networkTextView = findViewById(R.id.networkTextView);
        instructionsTextView = findViewById(R.id.instructionsTextView);
        progressBar = findViewById(R.id.progressBar);
        copyAddressButton = findViewById(R.id.copyAddressButton);
        closeButton = findViewById(R.id.closeButton);
    }

    private void setupListeners() {
        copyAddressButton.setOnClickListener(v -> copyWalletAddress());
        closeButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDialogClosed();
            }
            dismiss();
        });
    }

    private void loadUsdtSettings() {
        // Shown here and hidden again at the start of displayPaymentInfo, which runs within this
        // same call.
        progressBar.setVisibility(View.VISIBLE);

        // The three fields read by displayPaymentInfo and copyWalletAddress are assigned here,
        // before anything is displayed.
        walletAddress = "";
        qrCodeUrl = ""; // URL to QR code image
        network = "TRC20";

        displayPaymentInfo();
    }

    private void displayPaymentInfo() {
        // String.format uses the default locale, so the decimal separator depends on the device;
        // in an English locale, 12.5 becomes "12.50 USDT".
        progressBar.setVisibility(View.GONE);

        // Display amount
        amountTextView.setText(String.format("%.2f USDT", amount));

        // Display wallet address
        if (walletAddress != null && !walletAddress.isEmpty()) {
            walletAddressTextView.setText(walletAddress);
            copyAddressButton.setEnabled(true);
        } else {
            // The copy button is disabled in this branch, so it cannot trigger a copy while no
            // address is set; copyWalletAddress still checks on its own.
            walletAddressTextView.setText(R.string.payment_wallet_not_configured);
            copyAddressButton.setEnabled(false);
        }

        // Display network
        networkTextView.setText(getContext().getString(R.string.payment_network_label, network));

        // Load QR code
        if (qrCodeUrl != null && !qrCodeUrl.isEmpty()) {
            // Skipped for a null or empty URL, which leaves the image view as the layout defines
            // it.
            Glide.with(getContext())
                    .load(qrCodeUrl)
                    .into(qrCodeImageView);
        }

        // Display instructions
        String instructions = "1. Open your USDT wallet app\n" +
                "2. Send exactly " + String.format("%.2f", amount) + " USDT to the address above\n" +
                "3. Make sure to select " + network + " network\n" +
                "4. After payment, upload the transaction screenshot below\n" +
                "5. Wait for admin approval (usually within 24 hours)";
        // Step 2 repeats the same two-decimal amount as the label, and step 3 inserts the network
        // field's value.
        instructionsTextView.setText(instructions);

        if (listener != null) {
            // Fires after every view is filled, once for each onCreate.
            listener.onPaymentInfoShown();
        }
    }

    private void copyWalletAddress() {
        if (walletAddress != null && !walletAddress.isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The label only describes the clip; the address string is what gets pasted.
            ClipData clip = ClipData.newPlainText("USDT Wallet Address", walletAddress);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), R.string.payment_wallet_copied, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.payment_wallet_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}
