/*
 * Opens the plans screen on a signed-in device, reads plan names from the adapter's current list,
 * and follows one plan's subscribe button into PaymentFragment. Names come from the adapter rather
 * than from child views, because only laid-out rows are children.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.models.SubscriptionPlan;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The plans screen from the drawer, against the stand-in backend's plans. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFragmentTest {

    private AppDriver app;

    @Before
    public void signIn() {
        app = AppDriver.newSignedInDevice("plans");
    }

    @Test
    public void plansAreListedWithoutTheTrialAndOneOpensItsPayment() {
        app.drawer("nav_subscription");
        RecyclerView list = app.view("plansList");
        assertTrue(app.settleUntil(() -> list.getChildCount() > 0, 10_000));

        List<String> names = new ArrayList<>();
        // getCurrentList holds every plan the adapter was given, including rows not yet laid out.
        for (Object plan : ((ListAdapter<?, ?>) list.getAdapter()).getCurrentList()) {
            names.add(((SubscriptionPlan) plan).getName());
        }
        assertFalse(names.toString(), names.contains("Basic Trial"));
        assertTrue(names.toString(), names.contains("Premium Monthly"));

        int monthly = names.indexOf("Premium Monthly");
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, hence
        // the scroll and the settle before it.
        list.scrollToPosition(monthly);
        app.settle(200);
        list.findViewHolderForAdapterPosition(monthly).itemView.findViewById(R.id.subscribeButton).performClick();
        app.settle(300);

        assertTrue(app.fragment() instanceof PaymentFragment);
        TextView price = app.view("originalAmountText");
        // The payment screen loads its price after opening, so the test waits up to 10 seconds for
        // $9.99.
        assertTrue(app.settleUntil(() -> "$9.99".equals(price.getText().toString()), 10_000));
    }
}
