/*
 * Single-button screen that toggles a VPN connection by sending ACTION_CONNECT or
 * ACTION_DISCONNECT intents to TaldeLioService. onCreate takes the service singleton, initializes
 * it and sets the default server. A connect click first asks for VPN permission, and
 * onActivityResult then sends the connect intent carrying that server. isConnected reflects only
 * what this screen last sent, not the service's actual state.
 */
package com.taldelio.app.ui;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taldelio.app.R;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.ServerConfig;
import com.taldelio.app.vpn.TaldeLioService;

/**
 * Minimal screen that starts and stops TaldeLioService against the default server from
 * ServerConfig.
 */
public class TestVPNActivity extends AppCompatActivity {
    private Button connectButton;
    private TextView statusText;
    private boolean isConnected = false;
    /**
     * Singleton from getInstance that holds the chosen server, which is read back later for the
     * connect intent.
     */
    private TaldeLioService vpnService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_vpn);

        // Initialize views
        connectButton = findViewById(R.id.connectButton);
        statusText = findViewById(R.id.statusText);

        // Get VPN service instance
        vpnService = TaldeLioService.getInstance();
        vpnService.initialize(this);

        // Set up server
        Server server = ServerConfig.getDefaultServer();
        vpnService.setServer(server);

        // Set up connect button
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnected) {
                    // prepare returns an Intent when the user has not yet approved this app as a
                    // VPN and null when approval already exists. In the null case the result path
                    // is entered directly, as if the user had approved.
                    Intent intent = VpnService.prepare(TestVPNActivity.this);
                    if (intent != null) {
                        startActivityForResult(intent, 0);
                    } else {
                        onActivityResult(0, RESULT_OK, null);
                    }
                } else {
                    startService(new Intent(TestVPNActivity.this, TaldeLioService.class)
                            .setAction(TaldeLioService.ACTION_DISCONNECT));
                    // The label flips at once, without waiting for the service to confirm the
                    // disconnect.
                    updateUI(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused permission dialog returns RESULT_CANCELED, which leaves the button in its
        // Connect state; the request code is not checked.
        if (resultCode == RESULT_OK) {
            // The service runs its commands once the system has created it; the instance from
            // getInstance() may be a plain object without a context.
            startService(new Intent(this, TaldeLioService.class)
                    .setAction(TaldeLioService.ACTION_CONNECT)
                    .putExtra("server", vpnService.getCurrentServer()));
            updateUI(true);
        }
    }

    private void updateUI(boolean connected) {
        isConnected = connected;
        connectButton.setText(connected ? "Disconnect" : "Connect");
        statusText.setText(connected ? "Connected to VPN" : "Disconnected");
    }
}
