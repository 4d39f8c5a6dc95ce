/*
 * Turns the English plan names, durations and feature labels it knows into localized strings by
 * looking up a string resource id for each one. A text with no entry is returned unchanged, so
 * callers always get something to show. Matching is by exact, case-sensitive `HashMap` key.
 */
package com.taldelio.app.utils;

import android.content.Context;

import com.taldelio.app.R;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionLocalizationHelper {

    // Map plan names to string resources
    private static final Map<String, Integer> PLAN_NAME_MAP = new HashMap<>();
    static {
        // Each key joins a tier and a period, such as `Premium Yearly`. A name outside these six
        // is shown as given.
        PLAN_NAME_MAP.put("Basic Monthly", R.string.plan_basic_monthly);
        PLAN_NAME_MAP.put("Basic Yearly", R.string.plan_basic_yearly);
        PLAN_NAME_MAP.put("Premium Monthly", R.string.plan_premium_monthly);
        PLAN_NAME_MAP.put("Premium Yearly", R.string.plan_premium_yearly);
        PLAN_NAME_MAP.put("Enterprise Monthly", R.string.plan_enterprise_monthly);
        PLAN_NAME_MAP.put("Enterprise Yearly", R.string.plan_enterprise_yearly);
    }

    // Map durations to string resources
    private static final Map<String, Integer> DURATION_MAP = new HashMap<>();
    static {
        // The keys are lower case, so `Monthly` finds no entry and is returned as is.
        DURATION_MAP.put("monthly", R.string.duration_monthly);
        DURATION_MAP.put("yearly", R.string.duration_yearly);
    }

    // Map features to string resources
    private static final Map<String, Integer> FEATURE_MAP = new HashMap<>();
    static {
        // The keys must match the English feature text character for character, including digits
        // and spacing, such as `24/7 support`.
        FEATURE_MAP.put("5 GB data", R.string.feature_5gb_data);
        FEATURE_MAP.put("50 GB data", R.string.feature_50gb_data);
        FEATURE_MAP.put("Unlimited data", R.string.feature_unlimited_data);
        FEATURE_MAP.put("Basic support", R.string.feature_basic_support);
        FEATURE_MAP.put("Priority support", R.string.feature_priority_support);
        FEATURE_MAP.put("24/7 support", R.string.feature_24_7_support);
        FEATURE_MAP.put("1 device", R.string.feature_1_device);
        FEATURE_MAP.put("5 devices", R.string.feature_5_devices);
        FEATURE_MAP.put("Unlimited devices", R.string.feature_unlimited_devices);
        FEATURE_MAP.put("Standard servers", R.string.feature_standard_servers);
        FEATURE_MAP.put("Premium servers", R.string.feature_premium_servers);
        FEATURE_MAP.put("All servers", R.string.feature_all_servers);
        FEATURE_MAP.put("No ads", R.string.feature_no_ads);
        FEATURE_MAP.put("Priority bandwidth", R.string.feature_priority_bandwidth);
        FEATURE_MAP.put("Custom configurations", R.string.feature_custom_configurations);
        FEATURE_MAP.put("2 months free", R.string.feature_2_months_free);
    }

    /**
     * Get localized plan name from English key
     */
    public static String getLocalizedPlanName(Context context, String englishPlanName) {
        // A null name finds no entry in the `HashMap`, so null is returned.
        Integer resourceId = PLAN_NAME_MAP.get(englishPlanName);
        if (resourceId != null) {
            // The resource is resolved through the given `Context`, so the result follows that
            // context's locale.
            return context.getString(resourceId);
        }
        return englishPlanName; // Fallback to original if not found
    }

    /**
     * Get localized duration from English key
     */
    public static String getLocalizedDuration(Context context, String englishDuration) {
        Integer resourceId = DURATION_MAP.get(englishDuration);
        if (resourceId != null) {
            return context.getString(resourceId);
        }
        return englishDuration; // Fallback to original
    }

    /**
     * Get localized feature from English key
     */
    public static String getLocalizedFeature(Context context, String englishFeature) {
        Integer resourceId = FEATURE_MAP.get(englishFeature);
        if (resourceId != null) {
            return context.getString(resourceId);
        }
        return englishFeature; // Fallback to original
    }

    /**
     * Get localized feature array
     */
    public static String[] getLocalizedFeatures(Context context, String[] englishFeatures) {
        // The output has the same length and order as the input. Each entry is translated on its
        // own, with unknown ones copied through. A null array throws when its length is read.
        String[] localizedFeatures = new String[englishFeatures.length];
        for (int i = 0; i < englishFeatures.length; i++) {
            localizedFeatures[i] = getLocalizedFeature(context, englishFeatures[i]);
        }
        return localizedFeatures;
    }
}
