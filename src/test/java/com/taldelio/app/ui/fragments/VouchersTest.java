/*
 * Opens the vouchers screen from the drawer on a signed-in device, waits up to 10 seconds for
 * rows, then checks how many vouchers are listed and their order. It also checks that a row's copy
 * button puts that row's code on the clipboard and shows a toast.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.stubs.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The vouchers screen from the drawer: the stand-in's usable vouchers listed, a code copied. */
@RunWith(RobolectricTestRunner.class)
public class VouchersTest {

    @Test
    public void listsUsableVouchersAndCopiesACode() {
        AppDriver app = AppDriver.newSignedInDevice("vouchers");
        app.drawer("nav_vouchers");
        RecyclerView list = app.view("voucherList");
        assertTrue(app.describe(), app.settleUntil(() -> list.getChildCount() > 0, 10_000));

        // backend-data.json: SAVE20, FIVEOFF and YEARLY30 are usable; OLD10 has expired.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("SAVE20", ((TextView) list.getChildAt(0).findViewById(R.id.voucherCode)).getText().toString());
        assertEquals("FIVEOFF", ((TextView) list.getChildAt(1).findViewById(R.id.voucherCode)).getText().toString());

        // Copying the second row shows the button copies its own row's code and not the first
        // one's.
        list.getChildAt(1).findViewById(R.id.copyButton).performClick();
        app.settle(100);

        ClipboardManager clipboard = (ClipboardManager) app.current().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FIVEOFF", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.current().getString(R.string.toast_voucher_copied), ShadowToast.getTextOfLatestToast());
    }
}
