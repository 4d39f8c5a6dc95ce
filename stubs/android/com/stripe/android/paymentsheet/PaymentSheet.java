// Stand-in for the Stripe SDK's PaymentSheet (billing is not rebuilt): it takes no payment and answers
// Canceled, unpaid, through the result callback on the main thread, as the real sheet does when it is closed.
// Only a test's own call to setNextResultForTests makes one presentation answer something else.
package com.stripe.android.paymentsheet;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public class PaymentSheet {
    private static PaymentSheetResult nextResultForTests;

    private final PaymentSheetResultCallback callback;

    /**
     * The fragment is ignored; Stripe's sheet registers its result launcher with it.
     */
    public PaymentSheet(Fragment fragment, PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    /**
     * The secret and configuration are ignored and no sheet shows.
     */
    public void presentWithPaymentIntent(String paymentIntentClientSecret, Configuration configuration) {
        PaymentSheetResult result = nextResultForTests != null ? nextResultForTests : new PaymentSheetResult.Canceled();
        nextResultForTests = null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onPaymentSheetResult(result));
    }

    /** For tests only: the result that the next presentation answers instead of Canceled. */
    public static void setNextResultForTests(PaymentSheetResult result) {
        nextResultForTests = result;
    }

    public interface PaymentSheetResultCallback {
        void onPaymentSheetResult(PaymentSheetResult result);
    }

    public static class Configuration {
        public Configuration(String merchantDisplayName) {
        }
    }
}
