/*
 * Wraps HexUtils with the text rules the Bluetooth client uses: checking hex input, producing
 * spaced hex output and decoding hex to ASCII.
 */
package com.zenvivik.digitalpressuregauge.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conversions between bytes, hex text and ASCII for the Bluetooth client.
 */
public class ConvertUtils {

    /**
     * True for whole pairs of hex digits, upper or lower case.
     */
    public static boolean isHexString(String text) {
        // An empty string, an odd digit count or a space fails, because the pattern needs one or
        // more whole pairs and nothing else.
        return text != null && text.matches("([0-9a-fA-F]{2})+");
    }

    public static byte[] hexStringToBytes(String hex) {
        return HexUtils.hexToBytes(hex);
    }

    /**
     * The first length bytes as hex pairs separated by spaces: "42 42 4F 4B".
     */
    public static String bytesToHexString(byte[] bytes, int length) {
        // copyOf cuts to length, or pads with zero bytes if length is longer; the lookahead adds a
        // space after every pair but the last.
        return HexUtils.bytesToHex(Arrays.copyOf(bytes, length)).replaceAll("(..)(?=.)", "$1 ");
    }

    /**
     * Hex pairs, spaces ignored, to the characters they code: "52 53 4F 4B " gives "RSOK".
     */
    public static String hexToAscii(String hex) {
        // Spaces are stripped first, because hexToBytes reads fixed two-character pairs.
        return new String(HexUtils.hexToBytes(hex.replaceAll(" ", "")), StandardCharsets.US_ASCII);
    }
}
