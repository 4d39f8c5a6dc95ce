/*
 * Covers the news screen: the list loads, one unread item is opened in NewsDetailActivity, the
 * backend marks it read, and a refresh then shows it as read. The backend keeps reads for the
 * whole run, so the test picks whichever of the two items is still unread. unreadOnBackend queries
 * the news API directly. refreshListener reaches into SwipeRefreshLayout so the test can fire a
 * pull refresh without a gesture.
 */
package com.taldelio.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.ui.activities.NewsDetailActivity;
import com.taldelio.stubs.AppDriver;
import com.taldelio.stubs.backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The news screen from the drawer: the first page in the app's language (zh), an item opened in
 * NewsDetailActivity and marked read on the stand-in, which a pull to refresh then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void listsOpensAndMarksAnItemReadThenRefreshShowsItRead() throws Exception {
        AppDriver app = AppDriver.newSignedInDevice("news");
        app.drawer("nav_news");
        RecyclerView list = app.view("newsRecyclerView");
        assertTrue(app.describe(), app.settleUntil(() -> list.getChildCount() > 0, 10_000));
        // backend-data.json: two zh items, newest first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("新服务器上线", title(list, 0));
        assertEquals("欢迎", title(list, 1));

        // If the newest item was already read by an earlier test, the older one is used instead.
        int row = unread(list.getChildAt(0)) ? 0 : 1; // the stand-in keeps reads for the whole run
        assertTrue("an unread item to open", unread(list.getChildAt(row)));
        // The ids follow the newest-first order: row 0 is n5 and row 1 is n4.
        String id = row == 0 ? "n5" : "n4";
        String title = title(list, row);

        list.getChildAt(row).performClick();
        app.settle(500);
        assertTrue(app.current() instanceof NewsDetailActivity);
        // The detail screen shows the same title as the tapped row.
        assertEquals(title, ((TextView) app.current().findViewById(R.id.newsDetailTitle)).getText().toString());
        // The read is recorded asynchronously, so the backend is polled until the item's unread
        // flag is false.
        assertTrue("read on the stand-in", app.settleUntil(() -> !unreadOnBackend(id), 5_000));

        app.current().finish();
        // Finishing the detail activity returns to MainActivity, where the news list is still
        // present.
        app.settleUntil(() -> app.current() instanceof MainActivity, 5_000);
        SwipeRefreshLayout swipe = app.view("swipeRefreshLayout");
        swipe.setRefreshing(true); // as the pull gesture does, before it calls the listener
        refreshListener(swipe).onRefresh();
        // Waits until the fragment has cleared the refreshing state and rebound both rows, so the
        // check below sees the refreshed data.
        assertTrue(app.settleUntil(() -> !swipe.isRefreshing() && list.getChildCount() == 2, 10_000));
        assertEquals(title, title(list, row));
        // The refreshed row no longer shows the unread indicator.
        assertFalse(unread(list.getChildAt(row)));
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.titleText)).getText().toString();
    }

    private static boolean unread(View row) {
        // A row counts as unread only while its indicator is VISIBLE; GONE and INVISIBLE both
        // count as read.
        return row.findViewById(R.id.unreadIndicator).getVisibility() == View.VISIBLE;
    }

    private static boolean unreadOnBackend(String id) {
        try {
            // Wraps checked exceptions so the method can be used inside a settleUntil lambda.
            return unreadOnBackendOrThrow(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean unreadOnBackendOrThrow(String id) throws Exception {
        // Reads the same zh page the app shows, so the ids match the rows.
        URL url = new URL(AppDriver.backend().baseUrl() + StandInBackend.BASE + "api/news?lang=zh");
        JsonObject page = JsonParser.parseString(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement item : page.getAsJsonArray("news")) {
            if (id.equals(item.getAsJsonObject().get("id").getAsString())) {
                return item.getAsJsonObject().get("unread").getAsBoolean();
            }
        }
        // A missing id fails the test rather than counting as read.
        throw new AssertionError("no news item " + id);
    }

    /** The pull gesture's end: SwipeRefreshLayout calls its listener, which the fragment set. */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws Exception {
        // The listener sits in SwipeRefreshLayout's private mListener field, so it is read by
        // reflection.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);
    }
}
