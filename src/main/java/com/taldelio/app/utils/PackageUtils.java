package com.taldelio.app.utils;

/**
 * Package helpers for split tunneling. SplitTunnelingFragment only declares a field of this type.
 */
public class PackageUtils {
}
