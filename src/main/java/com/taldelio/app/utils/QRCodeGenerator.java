package com.taldelio.app.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Simple QR Code Generator
 * Generates a basic QR-like pattern from the given data
 * Note: This is a simplified version for demo purposes
 */
public class QRCodeGenerator {
    
    /**
     * Returns null instead of throwing. A size of 0 or less, or null or empty data (modulo by zero
     * below), ends up here.
     */
    public static Bitmap generateQRCode(String data, int size) {
        try {
            // Create a simple QR-like pattern (for demo)
            return createSimpleQR(data, size);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private static Bitmap createSimpleQR(String data, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        
        // Simple pattern generation based on data hash
        int hash = data.hashCode();
        // Integer division. Size 250 gives 10 px modules, 260 leaves a 10 px white band at right
        // and bottom, and sizes under 25 draw no modules at all.
        int moduleSize = size / 25; // 25x25 QR code matrix
        
        // Fill with white background
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }
        
        // Draw black modules based on data pattern (simplified)
        for (int i = 0; i < 25; i++) {
            for (int j = 0; j < 25; j++) {
                // Always draw corners (finder patterns)
                if ((i < 7 && j < 7) || (i < 7 && j >= 18) || (i >= 18 && j < 7)) {
                    if (i == 0 || i == 6 || j == 0 || j == 6 || 
                        i == 18 || i == 24 || j == 18 || j == 24 ||
                        (i >= 2 && i <= 4 && j >= 2 && j <= 4) ||
                        (i >= 2 && i <= 4 && j >= 20 && j <= 22) ||
                        (i >= 20 && i <= 22 && j >= 2 && j <= 4)) {
                        
                        // Draw module as black square
                        for (int px = 0; px < moduleSize; px++) {
                            for (int py = 0; py < moduleSize; py++) {
                                int x = j * moduleSize + px;
                                int y = i * moduleSize + py;
                                if (x < size && y < size) {
                                    bitmap.setPixel(x, y, Color.BLACK);
                                }
                            }
                        }
                    }
                } else {
                    // Generate pseudo-random pattern based on data
                    int pattern = i * 31 + hash + j * 17;
                    boolean dark;
                    if (i > 7 && j > 7) {
                        // Index wraps over the data's characters, so the same string always gives
                        // the same bitmap.
                        dark = (data.charAt((i * 25 + j) % data.length()) + pattern) % 3 == 0;
                    } else if (i != 6 && j != 6) {
                        dark = pattern % 4 == 0;
                    } else {
                        // Alternating timing pattern on row/column 6
                        dark = (i + j) % 2 == 0;
                    }
                    if (dark) {
                        // Draw module as black square
                        for (int px = 0; px < moduleSize; px++) {
                            for (int py = 0; py < moduleSize; py++) {
                                int x = j * moduleSize + px;
                                int y = i * moduleSize + py;
                                if (x < size && y < size) {
                                    bitmap.setPixel(x, y, Color.BLACK);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return bitmap;
    }
}
