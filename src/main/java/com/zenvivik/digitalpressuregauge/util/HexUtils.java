/*
 * Converts between hex text and bytes, and between 4-byte arrays and ints or floats, using
 * ByteBuffer's default big-endian order.
 */
package com.zenvivik.digitalpressuregauge.util;

import java.nio.ByteBuffer;

/**
 * Hex text and the byte forms of ints and floats, big-endian, as the gauge's frames carry them.
 */
public class HexUtils {

    /**
     * "4350" or "4b0c" gives one byte per pair of hex digits.
     */
    public static byte[] hexToBytes(String hex) {
        // The length is halved rounding down, so an odd last digit is dropped; a non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so "FF" becomes the signed byte -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking stops a negative byte from sign-extending, so -1 prints as "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * ASCII text to hex: "CP" gives "4350".
     */
    public static String stringToHex(String text) {
        return bytesToHex(text.getBytes());
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] floatToBytes(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    public static float bytesToFloat(byte[] bytes, int offset) {
        // The int bits are reinterpreted as a float, so 3F 80 00 00 gives 1.0f.
        return Float.intBitsToFloat(bytesToNumber(bytes, offset));
    }

    /**
     * The four bytes from offset as an int.
     */
    public static int bytesToNumber(byte[] bytes, int offset) {
        // Throws IndexOutOfBoundsException unless offset + 4 fits in the array.
        return ByteBuffer.wrap(bytes).getInt(offset);
    }
}
