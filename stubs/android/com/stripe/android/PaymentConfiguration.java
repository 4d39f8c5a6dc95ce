// Stand-in for the Stripe SDK's PaymentConfiguration (billing is not rebuilt): the stand-in sheet reaches no
// server, so there is nothing to configure.
package com.stripe.android;

import android.content.Context;

public class PaymentConfiguration {
    /**
     * Stores nothing, unlike Stripe's init, which keeps the key for later calls.
     */
    public static void init(Context context, String publishableKey) {
    }
}
