/*
 * Quick Settings tile that shows and toggles the VPN state through the TaldeLioService singleton.
 * A click sends a disconnect intent when connected. When VPN permission is missing or no server is
 * saved, the click opens the main activity instead. Otherwise it rebuilds the saved server from
 * preferences and sends a connect intent. The tile's look is refreshed when listening starts and
 * after each click, based only on whether the service instance exists and reports itself
 * connected.
 */
package com.taldelio.app.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.taldelio.app.MainActivity;
import com.taldelio.app.R;
import com.taldelio.app.models.Server;
import com.taldelio.app.utils.AppPreferenceManager;

/**
 * Quick Settings tile for one-tap VPN connect/disconnect.
 */
public class VpnQuickSettingsTile extends TileService {

    private static final String TAG = "VpnQuickSettingsTile";

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Called when the tile becomes visible, so it reflects the current connection state.
        updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();

        // A null instance means the service is not running and is treated as disconnected.
        TaldeLioService service = TaldeLioService.getInstance();
        if (service != null && service.isConnected()) {
            // Currently connected - disconnect
            Log.d(TAG, "Tile clicked: disconnecting VPN");
            Intent intent = new Intent(getApplicationContext(), TaldeLioService.class);
            // The action string must match what TaldeLioService handles, or the click does
            // nothing.
            intent.setAction("com.taldelio.app.DISCONNECT");
            // startService returns before the service handles the intent, so the updateTile at the
            // end of onClick reads the state from before this request.
            startService(intent);
        } else if (VpnService.prepare(getApplicationContext()) != null) {
            // VPN permission not granted - need user interaction to grant it
            // Open the app instead
            Log.d(TAG, "Tile clicked: VPN permission required, opening app");
            // Granting VPN permission needs an activity to show the system dialog; the extra
            // quick_tile_connect is set to true for MainActivity.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Needed because the activity is started from a service context, not from another
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("quick_tile_connect", true);
            // Collapses the Quick Settings panel so the opened activity is visible.
            startActivityAndCollapse(intent);
        } else {
            // VPN permission already granted - connect with saved server
            Log.d(TAG, "Tile clicked: connecting VPN with saved server");
            AppPreferenceManager prefs = AppPreferenceManager.getInstance(getApplicationContext());
            String serverId = prefs.getSelectedServer();
            // A null or empty id means no server has been selected and saved.
            if (serverId != null && !serverId.isEmpty()) {
                // Every server field is read back from preferences by id; the VPN address, prefix
                // and DNS server are fixed here rather than stored.
                Server server = new Server.Builder()
                    .setId(serverId)
                    .setName(prefs.getServerName(serverId))
                    .setHost(prefs.getServerHost(serverId))
                    .setIp(prefs.getServerIp(serverId))
                    .setPort(prefs.getServerPort(serverId))
                    .setCountry(prefs.getServerCountry(serverId))
                    .setProtocol(prefs.getServerProtocol(serverId))
                    .setVpnType(prefs.getServerVpnType(serverId))
                    .setVlessUuid(prefs.getServerVlessUuid(serverId))
                    .setVlessPublicKey(prefs.getServerVlessPublicKey(serverId))
                    .setVlessShortId(prefs.getServerVlessShortId(serverId))
                    .setVlessSni(prefs.getServerVlessSni(serverId))
                    .setVlessFlow(prefs.getServerVlessFlow(serverId))
                    .setVlessUrl(prefs.getServerVlessUrl(serverId))
                    .setVlessTransport(prefs.getServerVlessTransport(serverId))
                    .setVlessWsPath(prefs.getServerVlessWsPath(serverId))
                    .setVlessWsHost(prefs.getServerVlessWsHost(serverId))
                    .setDefaultSpeedLimit(prefs.getServerDefaultSpeedLimit(serverId))
                    .setReducedSpeedLimit(prefs.getServerReducedSpeedLimit(serverId))
                    .setSpeedLimitThresholdGb(prefs.getServerSpeedLimitThresholdGb(serverId))
                    .setVpnAddress("10.8.0.2")
                    .setVpnPrefix(24)
                    .setDnsServer("8.8.8.8")
                    .build();

                Intent intent = new Intent(getApplicationContext(), TaldeLioService.class);
                intent.setAction("com.taldelio.app.CONNECT");
                intent.putExtra("server", server);
                startService(intent);
            } else {
                // No saved server - open app so user can select one
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(intent);
            }
        }

        updateTile();
    }

    private void updateTile() {
        Tile tile = getQsTile();
        // getQsTile returns null when the tile is not bound, leaving nothing to update.
        if (tile == null) return;

        TaldeLioService service = TaldeLioService.getInstance();
        if (service != null && service.isConnected()) {
            tile.setState(Tile.STATE_ACTIVE);
            // The label is the same in both states; only the state and content description differ.
            tile.setLabel(getString(R.string.app_name));
            tile.setContentDescription(getString(R.string.tile_connected));
        } else {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setLabel(getString(R.string.app_name));
            tile.setContentDescription(getString(R.string.tile_disconnected));
        }
        // Pushes the changed state, label and description to the system UI; the setters alone do
        // not redraw the tile.
        tile.updateTile();
    }
}
