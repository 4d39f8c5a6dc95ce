/*
 * Sorts the current mobile network into one of three carrier groups by its operator code and picks
 * an MTU value from the match. Each group check reads the network operator code from
 * TelephonyManager and tests it against that group's code list, and getRecommendedMtu tries the
 * groups in turn and returns the value for the first match.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Holds no state; every method is static and each call queries TelephonyManager again.
 */
public class CarrierDetector {
    private static final String TAG = "CarrierDetector";

    /**
     * Operator codes are the MCC followed by the MNC; every listed entry starts with 460.
     */
    private static final String[] CHINA_MOBILE_CODES = {"46000", "46002", "46007", "46008", "46020"};
    private static final String[] CHINA_UNICOM_CODES = {"46001", "46006", "46009"};
    private static final String[] CHINA_TELECOM_CODES = {"46003", "46005", "46011"};

    public static boolean isChinaMobile(Context context) {
        String operatorCode = getOperatorCode(context);
        if (operatorCode == null) return false;

        for (String code : CHINA_MOBILE_CODES) {
            // Prefix match, so a longer operator string that begins with a listed code still
            // counts.
            if (operatorCode.startsWith(code)) {
                Log.d(TAG, "Detected China Mobile: " + operatorCode);
                return true;
            }
        }
        return false;
    }

    public static boolean isChinaUnicom(Context context) {
        String operatorCode = getOperatorCode(context);
        if (operatorCode == null) return false;

        for (String code : CHINA_UNICOM_CODES) {
            if (operatorCode.startsWith(code)) {
                Log.d(TAG, "Detected China Unicom: " + operatorCode);
                return true;
            }
        }
        return false;
    }

    public static boolean isChinaTelecom(Context context) {
        String operatorCode = getOperatorCode(context);
        if (operatorCode == null) return false;

        for (String code : CHINA_TELECOM_CODES) {
            if (operatorCode.startsWith(code)) {
                Log.d(TAG, "Detected China Telecom: " + operatorCode);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a missing service, a null or empty operator string, or any exception, and
     * every caller treats null as no match.
     */
    private static String getOperatorCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String operator = tm.getNetworkOperator();
                if (operator != null && !operator.isEmpty()) {
                    return operator;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting operator code: " + e.getMessage());
        }
        return null;
    }

    public static String getCarrierName(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String carrierName = tm.getNetworkOperatorName();
                if (carrierName != null && !carrierName.isEmpty()) {
                    return carrierName;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting carrier name: " + e.getMessage());
        }
        // Fallback when the name is missing or the lookup throws.
        return "Unknown";
    }

    public static int getRecommendedMtu(Context context) {
        // Checks run in this order and each queries the operator again; only a match in
        // CHINA_MOBILE_CODES lowers the value to 1280.
        if (isChinaMobile(context)) {
            Log.d(TAG, "Using MTU 1280 for China Mobile");
            return 1280;
        } else if (isChinaUnicom(context) || isChinaTelecom(context)) {
            Log.d(TAG, "Using MTU 1360 for China Unicom/Telecom");
            return 1360;
        } else {
            // Unmatched or unreadable networks get the same 1360 as the branch above.
            Log.d(TAG, "Using default MTU 1360");
            return 1360;
        }
    }
}
