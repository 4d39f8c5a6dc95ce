package com.taldelio.app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.ui.activities.NewsDetailActivity;
import com.taldelio.stubs.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The list screens as MainActivity hosts them, signed in to the stand-in backend: a news row opens
 * its detail, a device row's remove button removes the device on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private AppDriver app;

    @Before
    public void signIn() {
        app = AppDriver.newSignedInDevice("lists");
    }

    @Test
    public void newsRowOpensItsDetail() {
        app.drawer("nav_news");
        RecyclerView list = app.view("newsRecyclerView");
        assertTrue(app.settleUntil(() -> list.getChildCount() > 0, 10_000));
        String title = ((TextView) list.getChildAt(0).findViewById(R.id.titleText)).getText().toString();

        list.getChildAt(0).performClick();
        app.settle(500);

        assertTrue(app.current() instanceof NewsDetailActivity);
        assertEquals(title, app.current().getIntent().getStringExtra("title"));
    }

    @Test
    public void deviceRemoveButtonRemovesTheDevice() {
        app.drawer("nav_profile");
        RecyclerView list = app.view("devicesList");
        assertTrue(app.settleUntil(() -> list.getChildCount() > 0, 10_000));
        int before = list.getAdapter().getItemCount();

        list.getChildAt(0).findViewById(R.id.removeButton).performClick();
        app.settle(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(app.settleUntil(() -> list.getAdapter().getItemCount() == before - 1, 10_000));
    }
}
