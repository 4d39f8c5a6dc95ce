/*
 * Wraps a context in a copy of its configuration with the chosen locale, so resources resolve in
 * that language while the original context keeps its own configuration.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the app language stored by AppPreferenceManager ("zh" or "en") to a context.
 */
public class LocaleHelper {

    /**
     * Returns a context whose resources use the given language, for attachBaseContext.
     */
    public static Context setLocale(Context context, String language) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Only a language is set, so the resulting locale carries no country or script.
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
