package com.valberia.cms50s.code.tools;

/**
 * Reads the fields of the device's reply frames. Each frame is passed whole, header byte first.
 */
public class DataParser {

    private DataParser() {
    }

    /**
     * The 27 samples of a 0xD2 or 0xD3 packet, one unsigned byte each, from frame[1] on.
     */
    public static short[] parseSamples(byte[] frame) {
        short[] samples = new short[27];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (frame[i + 1] & 0xff);
        }
        return samples;
    }

    /**
     * At least two digits, zero-padded: 5 gives "05", 2026 gives "2026".
     */
    public static String formatTimeField(int value) {
        return String.format("%02d", value);
    }

    /**
     * The 0xF9 time, laid out as the time sync command, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String parseDeviceTime(byte[] frame) {
        return formatTimeField((frame[1] & 0x7f) + 2000) + "-" + formatTimeField(frame[2] & 0x0f) + "-"
                + formatTimeField(frame[3] & 0x1f) + " " + formatTimeField(frame[4] & 0x1f) + ":"
                + formatTimeField(frame[5] & 0x3f) + ":" + formatTimeField(frame[6] & 0x3f);
    }

    /**
     * The 0xF2 version name: bytes 1 to 6 as ASCII characters, zero bytes left out.
     */
    public static String parseFirmwareVersion(byte[] frame) {
        StringBuilder name = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            if (frame[i] != 0) {
                name.append((char) (frame[i] & 0x7f));
            }
        }
        return name.toString();
    }
}
