package com.taldelio.app.interfaces;

import com.taldelio.app.models.Server;

/**
 * Interface for handling favorite server click events
 */
public interface OnFavoriteClickListener {
    /**
     * Called when a favorite server is clicked
     * @param server The server that was clicked
     */
    void onFavoriteClick(Server server);
}
