/*
 * Callback contract for reacting when the user selects a server.
 */
package com.taldelio.app.interfaces;

import com.taldelio.app.models.Server;

public interface OnServerClickListener {
    void onServerClick(Server server);
}
