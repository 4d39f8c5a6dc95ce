/*
 * Declares an empty final class with no fields or methods.
 */
package com.taldelio.app.network;

public final class SplitTunnelManager$$ExternalSyntheticBackport0 {
}
