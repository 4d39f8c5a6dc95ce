/*
 * Debug screen that runs VPNDebug's connection, tunnel and handshake logging calls on a background
 * AsyncTask each time the button is pressed. After each step it appends a progress line to a text
 * view. The target host and port come from optional intent extras.
 */
package com.taldelio.app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taldelio.app.R;
import com.taldelio.app.utils.VPNDebug;

public class VPNDebugActivity extends AppCompatActivity {
    private TextView debugText;
    private Button testButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_debug);

        debugText = findViewById(R.id.debugText);
        testButton = findViewById(R.id.testButton);

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press starts a new task, and output keeps accumulating because lines are
                // appended and never cleared.
                testVPNConnection();
            }
        });
    }

    private void testVPNConnection() {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                publishProgress("Starting VPN connection test...\n");

                try {
                    // Test using the debug class
                    // The probed server comes from the starting intent; without one, the built-in test host.
                    String host = getIntent().getStringExtra("host");
                    VPNDebug.logConnectionAttempt(host != null ? host : "203.0.113.17",
                            getIntent().getIntExtra("port", 8080));
                    publishProgress("Connection test completed. Check logcat for details.\n");

                    // Test tunnel creation
                    VPNDebug.logTunnelCreation();
                    publishProgress("Tunnel creation simulated.\n");

                    // Test handshake
                    VPNDebug.logHandshake("HELLO", "READY");
                    publishProgress("Handshake simulation completed.\n");

                } catch (Exception e) {
                    VPNDebug.logError("Test failed", e);
                    publishProgress("Test failed: " + e.getMessage() + "\n");
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Runs on the UI thread; each publishProgress call passes exactly one string, so
                // only values[0] is read.
                debugText.append(values[0]);
            }
        }.execute();
    }
}
