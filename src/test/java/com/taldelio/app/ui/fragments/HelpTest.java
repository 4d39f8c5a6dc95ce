/*
 * Covers the help screen opened from the drawer. The first test reads the FAQ questions in
 * Chinese, follows the support button to an ACTION_VIEW intent, switches the app to English and
 * reads the questions again. The second test confirms a log upload and finds the file on
 * AppDriver.backend() by a name derived from the signed-in email. After that it waits for the
 * success toast.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.taldelio.app.R;
import com.taldelio.app.managers.UserManager;
import com.taldelio.stubs.AppDriver;
import com.taldelio.stubs.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The help screen from the drawer: the stand-in's FAQ in the app's language, the support link, and
 * a log report uploaded to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void faqFollowsTheLanguageAndSupportOpensTelegram() {
        AppDriver app = AppDriver.newSignedInDevice("help");
        app.drawer("nav_help");
        // The Chinese list has two questions; the English list below has three, so the count also
        // shows which language was loaded.
        assertEquals(List.of("如何获得免费时长？", "可以使用几台设备？"), questions(app, 2));

        app.view("emailButton").performClick();
        Intent support = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://t.me/+ExampleInvite0", support.getDataString());

        app.drawer("nav_language");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 of the language dialog is English; choosing it restarts MainActivity, so the
        // help screen is opened again afterwards.
        choices.performItemClick(choices.getChildAt(0), 0, 0); // English; MainActivity restarts
        app.settle(500);
        app.drawer("nav_help");
        assertEquals(List.of("How do I get free time?", "How many devices can I use?", "How do I send logs?"),
                questions(app, 3));
    }

    @Test
    public void uploadsTheLogReportToTheStandIn() {
        AppDriver app = AppDriver.newSignedInDevice("logs");
        // The email is read before the upload because both the file name and the report's contents
        // are matched against it.
        String email = UserManager.getInstance(app.current()).getEmail();
        app.drawer("nav_help").click("uploadLogButton");

        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls for up to 60 seconds because the report is collected and uploaded off the main
        // thread; on failure, app.describe() explains the screen state.
        assertTrue(app.describe(), app.settleUntil(() -> uploadOf(email) != null, 60_000));
        StandInBackend.Upload upload = uploadOf(email);
        assertEquals("file", upload.field());
        // The report body must contain an "Email: " line with the account's address, decoded as
        // UTF-8.
        assertTrue(new String(upload.content(), StandardCharsets.UTF_8).contains("Email: " + email));
        // The reply's toast uses the application context, so the app language setting does not apply.
        String uploaded = RuntimeEnvironment.getApplication().getString(R.string.log_upload_success);
        assertTrue(app.describe(), app.settleUntil(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()), 30_000));
    }

    /** The stand-in's upload whose file name carries the email, as LogCollector names it. */
    private static StandInBackend.Upload uploadOf(String email) {
        for (StandInBackend.Upload upload : AppDriver.backend().uploads()) {
            if (upload.fileName().contains(email.replaceAll("[@.]", "_"))) {
                return upload;
            }
        }
        // Returning null rather than failing lets settleUntil keep polling until the upload
        // arrives.
        return null;
    }

    private static List<String> questions(AppDriver app, int expected) {
        RecyclerView list = app.view("faqList");
        // If the count is never reached, the helper returns whatever rows are bound, and the
        // caller's assertEquals reports the difference.
        app.settleUntil(() -> list.getChildCount() == expected, 10_000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads each bound row's questionText in order, so the list comparison also checks the
            // order of the questions.
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.questionText)).getText().toString());
        }
        return texts;
    }
}
