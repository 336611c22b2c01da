package com.valberia.cms50s.code.tools;

public class Utils {

    private Utils() {
    }

    /**
     * Two lower-case hex digits a byte, no separators: {0x0a, 0x7f} gives "0a7f".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
