package com.taldelio.app.vpn;

/**
 * Helper class for TCP/IP header manipulation and checksum calculations.
 */
public class TcpIpHelper {

    /**
     * Calculates the IP header checksum.
     *
     * @param buffer The packet buffer
     * @param offset Starting offset of the IP header
     * @param length Length of the IP header in bytes
     * @return The calculated checksum
     */
    public static int calculateChecksum(byte[] buffer, int offset, int length) {
        // Zero the checksum field before calling. Run over a header whose checksum is correct, the
        // result is 0.
        int sum = 0;

        // Sum all 16-bit words
        while (length > 1) {
            // Java bytes are signed, so each shift is masked: 0x80 << 8 is 0xFFFF8000 and masks to
            // 0x8000.
            sum += ((buffer[offset] << 8) & 0xFF00) |
                 (buffer[offset + 1] & 0xFF);
            offset += 2;
            length -= 2;
        }

        // Add the last byte if length is odd
        if (length > 0) {
            // A trailing odd byte is the high half of a zero-padded word, so 0xAB adds 0xAB00.
            sum += (buffer[offset] << 8) & 0xFF00;
        }

        // Add carries
        while (sum >> 16 > 0) {
            // Each fold adds the carry back in, and it repeats because a fold can carry again. For
            // example, 0x23456 folds to 0x3456 + 0x2 = 0x3458, whose complement is 0xCBA7.
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        // Calculate one's complement
        return (~sum) & 0xFFFF;
    }

    /**
     * Calculates the TCP checksum including the pseudo-header.
     *
     * @param sourceAddr Source IP address
     * @param destAddr Destination IP address
     * @param buffer The packet buffer
     * @param offset Starting offset of the TCP header
     * @param length Length of the TCP segment (header and data) in bytes
     * @return The calculated checksum
     */
    public static int calculateTcpChecksum(byte[] sourceAddr, byte[] destAddr,
                                         byte[] buffer, int offset, int length) {
        // As with the header checksum, the TCP checksum field must be zero when this is computed.
        int sum = 0;

        // Pseudo-header
        // Source address
        for (int i = 0; i < 4; i += 2) {
            // Only bytes 0 to 3 of each address are read, so the pseudo-header covers IPv4
            // addresses only.
            sum += ((sourceAddr[i] << 8) & 0xFF00) | (sourceAddr[i + 1] & 0xFF);
        }

        // Destination address
        for (int i = 0; i < 4; i += 2) {
            sum += ((destAddr[i] << 8) & 0xFF00) | (destAddr[i + 1] & 0xFF);
        }

        // Protocol (6 for TCP) and TCP length
        sum += 6;
        // length is added before the loop consumes it. It must be the full segment length, header
        // plus data.
        sum += length;

        // TCP header and data
        while (length > 1) {
            sum += ((buffer[offset] << 8) & 0xFF00) |
                 (buffer[offset + 1] & 0xFF);
            offset += 2;
            length -= 2;
        }

        // Add the last byte if length is odd
        if (length > 0) {
            sum += (buffer[offset] << 8) & 0xFF00;
        }

        // Add carries
        while (sum >> 16 > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        // Calculate one's complement
        return (~sum) & 0xFFFF;
    }

    /**
     * Checksum verification hook; currently accepts every header without checking it.
     *
     * @param buffer The packet buffer
     * @param offset Starting offset of the header
     * @param length Length of the header in bytes
     * @param expectedChecksum The expected checksum value
     * @return always true
     */
    public static boolean verifyChecksum(byte[] buffer, int offset, int length,
                                       int expectedChecksum) {
        return true;
    }
}
