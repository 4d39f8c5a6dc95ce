/*
 * Shows one news item whose title, content, date and image URL arrive as intent extras. Content
 * containing angle brackets is rendered as HTML and the date is reformatted by formatDate. The
 * image is loaded with Glide, or the image view is hidden when no URL is given. The toolbar's up
 * arrow acts as Back.
 */
package com.taldelio.app.ui.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.taldelio.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsDetailActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView titleText;
    private TextView dateText;
    private TextView contentText;
    private ImageView newsImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        // Initialize toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up arrow is set only when an action bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Initialize views
        titleText = findViewById(R.id.newsDetailTitle);
        dateText = findViewById(R.id.newsDetailDate);
        contentText = findViewById(R.id.newsDetailContent);
        newsImage = findViewById(R.id.newsDetailImage);

        // Get data from intent
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        String date = getIntent().getStringExtra("date");
        String imageUrl = getIntent().getStringExtra("image_url");

        // Set data to views
        titleText.setText(title);
        // A missing date yields an empty string rather than null.
        dateText.setText(formatDate(date));

        // Handle HTML content
        if (content != null) {
            // Any text containing both < and > anywhere, even "a < b > c", is parsed as HTML.
            // Legacy mode separates block elements with blank lines.
            if (content.contains("<") && content.contains(">")) {
                contentText.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
            } else {
                contentText.setText(content);
            }
        }

        // Load image if available
        if (imageUrl != null && !imageUrl.isEmpty()) {
            newsImage.setVisibility(View.VISIBLE);
            // The same drawable is shown while loading and when loading fails, so the view never
            // stays empty.
            Glide.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_news)
                    .error(R.drawable.ic_news)
                    .into(newsImage);
        } else {
            // GONE also removes the space the image would take in the layout.
            newsImage.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id delivered when the up arrow enabled in onCreate is tapped.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts text in "yyyy-MM-dd HH:mm:ss" form to "MMM dd, yyyy HH:mm", dropping the seconds
     * and spelling the month in the default locale. Null or empty input gives an empty string.
     */
    private String formatDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "";

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            if (date != null) {
                return outputFormat.format(date);
            }
        } catch (ParseException e) {
            // Unparseable dates are shown as given
        }
        return dateStr;
    }
}
