// Stand-in for FastBle's HexUtil: bytes as a lower-case hex string.
package com.clj.fastble.utils;

public class HexUtil {
    public static String formatHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b & 0xFF));
        }
        return text.toString();
    }
}
