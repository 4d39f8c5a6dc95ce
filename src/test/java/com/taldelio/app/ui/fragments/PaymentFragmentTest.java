/*
 * Pays for the monthly plan from the plans screen. The setup signs in, opens the plans list, taps
 * the second plan's subscribe button and waits for the $9.99 price. Each test then uses one
 * payment path: voucher validation, an Alipay order that the dialog polls until the backend marks
 * it paid, a USDT receipt with a voucher, or Stripe. Backend state is read through backendGet,
 * where the latest order is the first entry of the payment history.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldelio.app.R;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * Paying for the monthly plan (9.99) from the plans screen: voucher codes, an Alipay order polled
 * by its dialog, a USDT receipt with a voucher (then shown as pending on the plans screen), the
 * Stripe sheet; orders stay unpaid on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {

    private AppDriver app;

    @Before
    public void openMonthlyPlanPayment() {
        app = AppDriver.newSignedInDevice("pay");
        app.drawer("nav_subscription");
        RecyclerView list = app.view("plansList");
        // Needs at least two rows, because the monthly plan is at position 1.
        app.settleUntil(() -> list.getChildCount() > 1, 10_000);
        // The trial is not listed: Basic, then Premium Monthly.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.subscribeButton).performClick();
        app.settle(300);
        TextView price = app.view("originalAmountText");
        // The payment screen fills the price asynchronously, so the test waits for it before any
        // test runs.
        assertTrue(app.settleUntil(() -> "$9.99".equals(price.getText().toString()), 10_000));
    }

    @Test
    public void voucherCodeIsValidatedByTheBackendAndItsDiscountShown() {
        TextInputLayout layout = app.view("voucherInputLayout");
        app.click("applyVoucherButton");
        // An empty code is refused in the app with an input error, before any request.
        assertEquals(string(R.string.error_enter_voucher_code), String.valueOf(layout.getError()));

        app.type("voucherInput", "OLD10").click("applyVoucherButton");
        // The expiry message comes from the backend's reply and is shown as the layout's error.
        assertTrue(app.settleUntil(() -> "Voucher has expired".equals(String.valueOf(layout.getError())), 5_000));

        app.type("voucherInput", "SAVE20").click("applyVoucherButton");
        TextView discount = app.view("discountAmountText");
        // SAVE20 takes $2.00 off, so 9.99 - 2.00 = 7.99 is the final amount.
        assertTrue(app.settleUntil(() -> "-$2.00".equals(discount.getText().toString()), 5_000));
        assertEquals("$7.99", ((TextView) app.view("finalAmountText")).getText().toString());
    }

    @Test
    public void alipayOrderStaysUnpaidWhileTheDialogPollsUntilTheBackendMarksItPaid() {
        app.click("submitPaymentButton").settle(1000);
        TextView status = app.view("statusTextView");
        // Records the order id shown in the dialog, which the backend is later told to mark paid.
        String orderId = ((TextView) app.view("orderIdTextView")).getText().toString();

        pollOnce();
        // After one poll the dialog shows attempt 1 of 60, and the order is still pending on the
        // backend.
        assertEquals(app.current().getString(R.string.payment_waiting_with_count, 1, 60), status.getText().toString());
        assertEquals("pending", latestOrder().get("status").getAsString());

        // Marking the order paid on the backend is what lets the next poll report success.
        assertTrue(AppDriver.backend().markOrderPaid(orderId, null));
        pollOnce();
        assertEquals(string(R.string.payment_successful), status.getText().toString());
        // Success navigates to ProfileFragment only after a delay, so the main looper is advanced
        // by 1.5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        app.settle(300);
        assertTrue(app.fragment() instanceof ProfileFragment);
    }

    @Test
    public void usdtReceiptIsSubmittedAsPendingWithItsVoucherAppliedThenProfileShows() throws Exception {
        // The voucher is applied before switching methods, to check that it carries over to the
        // USDT order.
        app.type("voucherInput", "SAVE20").click("applyVoucherButton").settle(1000);
        ((AutoCompleteTextView) app.view("paymentMethodSpinner")).setText(string(R.string.payment_method_usdt), false);
        app.settle(500);
        // USDT submission stays disabled until a receipt image is chosen.
        assertFalse(app.view("submitPaymentButton").isEnabled());

        // The gallery answers the pick with an image, as the system would.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.current().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        app.click("selectReceiptButton");
        Intent pick = shadowOf(app.current()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picked URI as the result of the ACTION_PICK request that the app started.
        shadowOf(app.current()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        app.settle(300);

        app.click("submitPaymentButton");
        assertTrue(app.settleUntil(() -> app.fragment() instanceof ProfileFragment, 10_000));
        JsonObject order = latestOrder();
        assertEquals("USDT", order.get("payment_method").getAsString());
        assertEquals("pending", order.get("status").getAsString());
        // The submitted order carries the discounted 7.99, within 0.001.
        assertEquals(7.99, order.get("final_amount").getAsDouble(), 0.001);
        JsonArray vouchers = app.backendGet("voucher_api/history").getAsJsonArray("data");
        assertEquals("SAVE20", vouchers.get(0).getAsJsonObject().get("voucher_code").getAsString());
        // A pending receipt does not make the account premium.
        assertFalse(app.backendGet("api/user/subscription").getAsJsonObject("data").get("is_premium").getAsBoolean());

        // The plans screen reads the payment history and tells of the receipt under review.
        app.drawer("nav_subscription");
        // Reopening the plans screen shows the pending card while the receipt is under review.
        assertTrue(app.settleUntil(() -> app.view("pendingPaymentCard").getVisibility() == View.VISIBLE, 5_000));
    }

    @Test
    public void stripeSheetAnswersCanceledAndNothingIsPaid() {
        ((AutoCompleteTextView) app.view("paymentMethodSpinner")).setText(string(R.string.payment_method_stripe), false);
        app.click("submitPaymentButton").settle(1000);

        // The Stripe sheet answers canceled, so the app shows the canceled toast and enables the
        // button again for another try.
        assertEquals(string(R.string.toast_payment_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(app.view("submitPaymentButton").isEnabled());
        // The order created for Stripe stays pending, and premium is not granted.
        assertEquals("pending", latestOrder().get("status").getAsString());
        assertFalse(app.backendGet("api/user/subscription").getAsJsonObject("data").get("is_premium").getAsBoolean());
    }

    /** Lets the dialog's 3-second poll run and its reply arrive. */
    private void pollOnce() {
        // Advances the main looper by three seconds, so the dialog's next poll runs; settle then
        // lets the reply arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        app.settle(1000);
    }

    private String string(int id) {
        return app.current().getString(id);
    }

    private JsonObject latestOrder() {
        // Assumes the history lists the newest order first.
        return app.backendGet("payment_api/history").getAsJsonArray("data").get(0).getAsJsonObject();
    }
}
