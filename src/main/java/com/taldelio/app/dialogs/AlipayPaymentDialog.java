/*
 * Shows a QR-code payment dialog for one order that already exists, and polls a backend until the
 * order is reported paid, the time limit passes, or the dialog closes. onCreate wires things up in
 * order: it finds the views, attaches the click and dismiss handlers, fills in the amounts, order
 * number and QR image from orderData, and starts polling. Polling is a Runnable on a main-looper
 * Handler that fires every three seconds and sends one asynchronous query per tick. The isChecking
 * flag and the handler's queued callbacks are the state it shares with stopStatusChecking. The
 * close button, the dismiss listener, the success path and the timeout all call
 * stopStatusChecking.
 */
package com.taldelio.app.dialogs;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taldelio.app.R;
import com.taldelio.app.api.ApiClient;
import com.taldelio.app.models.DalipayOrderResponse;
import com.taldelio.app.models.DalipayQueryRequest;
import com.taldelio.app.models.DalipayQueryResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlipayPaymentDialog extends Dialog {
    
    /**
     * Supplies everything displayed plus the out trade number sent with each status query; it is
     * assigned only in the constructor.
     */
    private DalipayOrderResponse.DalipayOrderData orderData;
    /**
     * Passed unchanged as the first argument of every queryDalipayOrder call.
     */
    private String token;
    private PaymentStatusListener listener;
    /**
     * Bound to the main looper, so the polling runnable and the delayed success callback run on
     * the UI thread and may touch views directly.
     */
    private Handler handler;
    private Runnable statusCheckRunnable;
    /**
     * Cleared by stopStatusChecking; the next scheduled run then sees false and does not
     * reschedule.
     */
    private boolean isChecking = false;
    /**
     * Counts queries sent, not answers received, since it is incremented right after each query is
     * enqueued.
     */
    private int checkCount = 0;
    private static final int MAX_CHECKS = 60; // Poll for up to 3 minutes (60 * 3 seconds)
    
    // Payment type (alipay or wechat)
    private String paymentType = "alipay";

    // UI Components
    private TextView dialogTitleTextView;
    private ImageView qrCodeImageView;
    private TextView amountTextView;
    private TextView orderIdTextView;
    private TextView statusTextView;
    private TextView testModeTextView;
    private TextView scanQrTextView;
    private ProgressBar progressBar;
    private MaterialButton openAlipayButton;
    private MaterialButton copyLinkButton;
    private MaterialButton closeButton;
    private View originalAmountLayout;
    private View discountAmountLayout;
    private View pricingDivider;
    private TextView originalAmountTextView;
    private TextView discountAmountTextView;
    
    /**
     * onPaymentSuccess is reached from the handler after the paid delay, and onPaymentCancelled
     * from the close button; each is skipped when no listener was given.
     */
    public interface PaymentStatusListener {
        void onPaymentSuccess();
        void onPaymentFailed(String reason);
        void onPaymentCancelled();
    }
    
    public AlipayPaymentDialog(@NonNull Context context, DalipayOrderResponse.DalipayOrderData orderData,
                               String token, String paymentType, PaymentStatusListener listener) {
        super(context);
        this.orderData = orderData;
        this.token = token;
        // A null type falls back to alipay; any value other than "wechat" gets the Alipay title in
        // initializeViews.
        this.paymentType = paymentType != null ? paymentType : "alipay";
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alipay_payment);
        
        // Must run after setContentView, since its lookups search that layout; displayPaymentInfo
        // and startStatusChecking then use the views it found.
        initializeViews();
        setupListeners();
        displayPaymentInfo();
        startStatusChecking();
    }
    
    private void initializeViews() {
        dialogTitleTextView = findViewById(R.id.dialogTitleTextView);
        qrCodeImageView = findViewById(R.id.qrCodeImageView);
        amountTextView = findViewById(R.id.amountTextView);
        orderIdTextView = findViewById(R.id.orderIdTextView);
        statusTextView = findViewById(R.id.statusTextView);
        testModeTextView = findViewById(R.id.testModeTextView);
        scanQrTextView = findViewById(R.id.scanQrTextView);
        progressBar = findViewById(R.id.progressBar);
        openAlipayButton = findViewById(R.id.openAlipayButton);
        copyLinkButton = findViewById(R.id.copyLinkButton);
        closeButton = findViewById(R.id.closeButton);
        originalAmountLayout = findViewById(R.id.originalAmountLayout);
        discountAmountLayout = findViewById(R.id.discountAmountLayout);
        pricingDivider = findViewById(R.id.pricingDivider);
        originalAmountTextView = findViewById(R.id.originalAmountTextView);
        discountAmountTextView = findViewById(R.id.discountAmountTextView);

        // Update UI based on payment type
        if ("wechat".equals(paymentType)) {
            dialogTitleTextView.setText(R.string.dalipay_payment_title_wechat);
        } else {
            dialogTitleTextView.setText(R.string.dalipay_payment_title_alipay);
        }
        scanQrTextView.setText(R.string.scan_qr_with_payment_app);
        openAlipayButton.setText(R.string.open_payment_app);
        copyLinkButton.setText(R.string.copy_payment_link);
    }
    
    private void setupListeners() {
        openAlipayButton.setOnClickListener(v -> openAlipayApp());
        
        copyLinkButton.setOnClickListener(v -> copyPaymentLink());
        
        // Stops polling before notifying, so no further query starts. dismiss then fires the
        // dismiss listener, which calls stopStatusChecking a second time; removing the callbacks
        // again has no further effect.
        closeButton.setOnClickListener(v -> {
            stopStatusChecking();
            if (listener != null) {
                listener.onPaymentCancelled();
            }
            dismiss();
        });
        
        // Set dismiss listener to stop checking when dialog is dismissed
        setOnDismissListener(dialog -> stopStatusChecking());
    }
    
    private void displayPaymentInfo() {
        // Display pricing breakdown if discount applied
        if (orderData.getDiscountAmount() > 0) {
            originalAmountLayout.setVisibility(View.VISIBLE);
            originalAmountTextView.setText(String.format("$%.2f", orderData.getOriginalAmount()));
            
            discountAmountLayout.setVisibility(View.VISIBLE);
            discountAmountTextView.setText(String.format("-$%.2f", orderData.getDiscountAmount()));
            
            pricingDivider.setVisibility(View.VISIBLE);
        } else {
            originalAmountLayout.setVisibility(View.GONE);
            discountAmountLayout.setVisibility(View.GONE);
            pricingDivider.setVisibility(View.GONE);
        }
        
        // Display final amount in CNY
        amountTextView.setText(String.format("¥%.2f CNY", orderData.getAmountCny()));
        orderIdTextView.setText(orderData.getOutTradeNo());
        
        // Show test mode warning if applicable
        if (orderData.isTestMode()) {
            testModeTextView.setVisibility(View.VISIBLE);
        } else {
            testModeTextView.setVisibility(View.GONE);
        }
        
        // Generate and display QR code
        if (orderData.getQrCode() != null && !orderData.getQrCode().isEmpty()) {
            // qrCode is preferred over payUrl as the image content; when both are null or empty no
            // bitmap is set and the image view keeps whatever the layout gives it.
            generateQRCode(orderData.getQrCode());
        } else if (orderData.getPayUrl() != null && !orderData.getPayUrl().isEmpty()) {
            generateQRCode(orderData.getPayUrl());
        }
        
        // Enable/disable buttons based on availability
        if (orderData.getPayUrl() != null && !orderData.getPayUrl().isEmpty()) {
            // Both buttons depend on payUrl alone, even when the QR image came from qrCode; their
            // click handlers recheck payUrl as well.
            openAlipayButton.setEnabled(true);
            copyLinkButton.setEnabled(true);
        } else {
            openAlipayButton.setEnabled(false);
            copyLinkButton.setEnabled(false);
        }
    }
    
    private void generateQRCode(String text) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            // Requested at 512 by 512; the bitmap below takes its size from the matrix rather than
            // from these constants.
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 512, 512);
            
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, which is enough for a pure black-and-white image.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Writes every pixel separately, 262,144 calls for a 512-by-512 matrix; set
                    // modules become opaque black and the rest opaque white.
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            
            qrCodeImageView.setImageBitmap(bitmap);
            
        } catch (WriterException e) {
            e.printStackTrace();
            // On an encoding failure the image is left unset and only a short toast is shown; the
            // dialog stays open and polling continues.
            Toast.makeText(getContext(), R.string.payment_qr_failed, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void openAlipayApp() {
        if (orderData.getPayUrl() != null && !orderData.getPayUrl().isEmpty()) {
            try {
                // Hands the pay URL to any activity that can view it; if none can, or the launch
                // fails in another way, the exception text is shown in a toast.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(orderData.getPayUrl()));
                getContext().startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getContext(), getContext().getString(R.string.payment_open_alipay_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.payment_url_not_available, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void copyPaymentLink() {
        if (orderData.getPayUrl() != null && !orderData.getPayUrl().isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Payment URL", orderData.getPayUrl());
            clipboard.setPrimaryClip(clip);
            // The confirmation is the copy-link label with " copied" appended.
            Toast.makeText(getContext(), getContext().getString(R.string.copy_payment_link) + " copied", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.payment_url_not_available, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void startStatusChecking() {
        // Resets the counter so each start gets the full MAX_CHECKS queries.
        isChecking = true;
        checkCount = 0;
        statusTextView.setText(R.string.payment_waiting);
        progressBar.setVisibility(View.VISIBLE);
        
        statusCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // The first run is at 3 s and each run reschedules itself 3 s later, so queries go
                // out at 3, 6, ... 180 s, sixty in all. The run at 183 s finds checkCount at 60
                // and takes the timeout branch. If isChecking is false with fewer checks done, the
                // run does nothing and the loop ends.
                if (isChecking && checkCount < MAX_CHECKS) {
                    checkPaymentStatus();
                    checkCount++;
                    // Rescheduling does not wait for the previous query's answer, so with a slow
                    // server several queries can be in flight at once.
                    handler.postDelayed(this, 3000); // Check every 3 seconds
                } else if (checkCount >= MAX_CHECKS) {
                    // Timeout
                    stopStatusChecking();
                    statusTextView.setText(R.string.payment_timeout);
                }
            }
        };
        
        // Delayed rather than immediate, so the first query leaves three seconds after the dialog
        // is created.
        handler.postDelayed(statusCheckRunnable, 3000);
    }
    
    private void stopStatusChecking() {
        isChecking = false;
        if (statusCheckRunnable != null) {
            // Removes only a pending run; a query already enqueued still completes and its
            // callback still runs.
            handler.removeCallbacks(statusCheckRunnable);
        }
        progressBar.setVisibility(View.GONE);
    }
    
    private void checkPaymentStatus() {
        DalipayQueryRequest request = new DalipayQueryRequest(orderData.getOutTradeNo());
        ApiClient.getApiService().queryDalipayOrder(token, request)
            .enqueue(new Callback<DalipayQueryResponse>() {
                @Override
                public void onResponse(Call<DalipayQueryResponse> call, Response<DalipayQueryResponse> response) {
                    // A failed HTTP status, an empty body or a body not reporting success leaves
                    // the status text unchanged; polling goes on because the runnable reschedules
                    // on its own.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        DalipayQueryResponse queryResponse = response.body();
                        // Once paid, polling stops first so no later tick sends another query. The
                        // success text then stays up for 1.5 s before the listener is told and the
                        // dialog is dismissed.
                        if (queryResponse.getData().isPaid()) {
                            // Payment successful!
                            stopStatusChecking();
                            statusTextView.setText(R.string.payment_successful);
                            statusTextView.setTextColor(getContext().getColor(android.R.color.holo_green_dark));
                            
                            // Wait a moment before closing
                            handler.postDelayed(() -> {
                                if (listener != null) {
                                    listener.onPaymentSuccess();
                                }
                                dismiss();
                            }, 1500);
                        } else {
                            // Still waiting
                            statusTextView.setText(getContext().getString(R.string.payment_waiting_with_count, checkCount, MAX_CHECKS));
                        }
                    }
                }
                
                // A network failure only changes the status text; the runnable keeps polling until
                // isChecking is cleared or the count runs out.
                @Override
                public void onFailure(Call<DalipayQueryResponse> call, Throwable t) {
                    // Continue checking on failure
                    statusTextView.setText(R.string.payment_checking_status);
                }
            });
    }
}
