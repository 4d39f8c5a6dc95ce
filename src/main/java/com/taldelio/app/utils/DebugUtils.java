/*
 * Writes one debug line built from the UserManager singleton's state: the login flag, the user id
 * and group, and whether a bearer token is present.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.util.Log;

import com.taldelio.app.managers.UserManager;

/**
 * Debug logging of the signed-in user's session. The token itself is never logged.
 */
public class DebugUtils {
    private static final String TAG = "DebugUtils";

    public static void logUserSessionInfo(Context context) {
        UserManager userManager = UserManager.getInstance(context);
        String token = userManager.getBearerToken();
        Log.d(TAG, "Session: loggedIn=" + userManager.isLoggedIn()
                + ", userId=" + userManager.getUserId()
                + ", group=" + userManager.getUserGroup()
                + ", hasToken=" + (token != null && !token.isEmpty()));
    }
}
