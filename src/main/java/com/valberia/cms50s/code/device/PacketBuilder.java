/*
 * Builds the byte arrays sent to the device; each starts with an opcode byte whose top bit is set,
 * followed by parameter bytes, some masked to 7 bits. Most builders end with checksum, the 7-bit
 * sum of the preceding bytes, and the fixed reset, heartbeat and sound-off arrays already satisfy
 * that rule. Numbers wider than 7 bits are split into a low 7-bit byte and then the next 7 bits.
 * Every method is static and returns a new array, so callers may change the result freely.
 */
package com.valberia.cms50s.code.device;

import java.util.Calendar;

public class PacketBuilder {

    public static byte[] getResetCommand() {
        return new byte[]{(byte)0x80, (byte)0x00};
    }

    public static byte[] getTimeSyncCommand() {
        byte[] data = new byte[10];
        data[0] = (byte)0x83;

        // Every field is read from the same instant.
        Calendar now = Calendar.getInstance();
        // The year goes out as an offset from 2000 in 7 bits, covering offsets 0 to 127.
        int year = now.get(Calendar.YEAR) - 2000;
        // Calendar months count from 0, so adding 1 sends 1 to 12, which fits the 4-bit mask.
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        // Milliseconds 0 to 999 need 10 bits, so they take two 7-bit bytes: 999 gives 999 & 0x7F =
        // 103 and 999 >> 7 = 7.
        int millisecond = now.get(Calendar.MILLISECOND);

        data[1] = (byte)(year & 0x7F);

        data[2] = (byte)(month & 0x0F);

        data[3] = (byte)(day & 0x1F);

        // An hour of 0 to 23 fits 5 bits, and a minute or second of 0 to 59 fits the 6-bit masks
        // below.
        data[4] = (byte)(hour & 0x1F);

        data[5] = (byte)(minute & 0x3F);

        data[6] = (byte)(second & 0x3F);

        data[7] = (byte)(millisecond & 0x7F);

        data[8] = (byte)((millisecond >> 7) & 0x7F);

        data[9] = (byte) checksum(data);

        return data;
    }

    // Sum of all bytes except the last one, kept to 7 bits
    private static short checksum(byte[] send) {
        // Example for getStartCommand: 0x81 is 129, and 129 & 0x7F is 1, giving {0x81, 0x01}; the
        // short cannot overflow, since ten bytes sum to at most 2550.
        short sum = 0;
        for (int i=0; i<send.length-1; i++) {
            sum += send[i] & 0x00FF;
        }
        return (short)(sum & 0x007F);
    }

    public static byte[] getHeartbeatCommand() {
        // Equals getSetIntervalCommand(0), because 0x90 is 144 and 144 & 0x7F is 0x10.
        return new byte[]{(byte)0x90, (byte)0x00, (byte)0x10};
    }

    public static byte[] getSetAddressCommand(int address) {
        byte[] data = new byte[3];
        data[0] = (byte)0x91;

        // The int is cut to its low 8 bits with no 7-bit mask; only the checksum byte is masked.
        data[1] = (byte)address;

        data[2] = (byte) checksum(data);

        return data;
    }

    public static byte[] getRealtimeCommand(int mode) {
        byte[] data = new byte[3];
        data[0] = (byte)0x9B;

        data[1] = (byte)mode;

        data[2] = (byte) checksum(data);

        return data;
    }

    public static byte[] getSoundOffCommand() {
        return new byte[]{(byte)0x9A, (byte)0x1A};
    }

    public static byte[] getSetIntervalCommand(int second) {
        byte[] data = new byte[3];
        data[0] = (byte)0x90;

        data[1] = (byte)second;

        data[2] = (byte) checksum(data);

        return data;
    }

    public static byte[] getDataBlockCommand(int index) {
        byte[] data = new byte[3];
        data[0] = (byte)0xA0;

        data[1] = (byte)index;

        data[2] = (byte) checksum(data);

        return data;
    }

    public static byte[] getPrDataCommand(int index, int page) {
        byte[] data = new byte[5];
        data[0] = (byte)0xA2;

        data[1] = (byte)index;

        // The page is split into two 7-bit bytes, so 300 becomes 44 then 2, and pages above 16383
        // lose their upper bits.
        data[2] = (byte)(page & 0x07F);

        data[3] = (byte)((page >> 7) & 0x7F);

        data[4] = (byte) checksum(data);

        return data;
    }

    public static byte[] getSpo2DataCommand(int index, int page) {
        byte[] data = new byte[5];
        data[0] = (byte)0xA3;

        data[1] = (byte)index;

        data[2] = (byte)(page & 0x07F);

        data[3] = (byte)((page >> 7) & 0x7F);

        data[4] = (byte) checksum(data);

        return data;
    }

    public static byte[] getSetBrightnessCommand(int brightness) {
        byte[] data = new byte[3];
        data[0] = (byte)0x9C;

        data[1] = (byte)brightness;

        data[2] = (byte) checksum(data);

        return data;
    }

    public static byte[] getSetProfileCommand(int range, int alarm, int spo2, int pr, int speed) {
        byte[] data = new byte[8];
        data[0] = (byte)0x9D;

        data[1] = (byte)range;

        data[2] = (byte)alarm;

        data[3] = (byte)spo2;

        data[4] = (byte)pr;

        // Speed is split the same way as page numbers, low 7 bits first.
        data[5] = (byte)(speed & 0x07F);
        data[6] = (byte)((speed >> 7) & 0x7F);

        data[7] = (byte) checksum(data);

        return data;
    }

    public static byte[] getStartCommand() {
        byte[] data = new byte[2];
        data[0] = (byte)0x81;

        data[1] = (byte) checksum(data);

        return data;
    }

    public static byte[] getDataStatusCommand() {
        byte[] data = new byte[2];
        data[0] = (byte)0x9F;

        data[1] = (byte) checksum(data);

        return data;
    }

    public static byte[] getDeleteDataCommand(int step) {
        byte[] data = new byte[3];
        data[0] = (byte)0xA1;

        data[1] = (byte)step;

        data[2] = (byte) checksum(data);

        return data;
    }

    public static byte[] getDefaultSettingCommand() {
        byte[] data = new byte[8];
        data[0] = (byte)0x9D;

        // Uses the 0x9D opcode of getSetProfileCommand with every single-byte field at 0x7F and
        // speed 0; its checksum is (157 + 4 × 127) & 0x7F = 665 & 0x7F = 25.
        data[1] = (byte)0x7F;

        data[2] = (byte)0x7F;

        data[3] = (byte)0x7F;

        data[4] = (byte)0x7F;

        data[5] = (byte)0x00;
        data[6] = (byte)0x00;

        data[7] = (byte) checksum(data);

        return data;
    }

    public static byte[] getCancelConnectCommand() {
        byte[] data = new byte[4];
        data[0] = (byte)0x8F;

        // Shares opcode 0x8F with getReadHistoryCommand; only this byte differs, 4 here and 8
        // there, giving checksums 19 and 23.
        data[1] = (byte)4;

        data[2] = (byte)0x00;

        data[3] = (byte) checksum(data);

        return data;
    }

    public static byte[] getDeviceStatusCommand() {
        byte[] data = new byte[3];
        data[0] = (byte)0x8E;

        data[1] = (byte)5;

        data[2] = (byte) checksum(data);

        return data;
    }

    public static byte[] getDeviceTimeCommand() {
        byte[] data = new byte[2];
        data[0] = (byte)0x89;

        data[1] = (byte) checksum(data);

        return data;
    }

    public static byte[] getBatteryCommand() {
        byte[] data = new byte[2];
        data[0] = (byte)0x86;

        data[1] = (byte) checksum(data);

        return data;
    }

    public static byte[] getFirmwareVersionCommand() {
        byte[] data = new byte[2];
        data[0] = (byte)0x82;

        data[1] = (byte) checksum(data);

        return data;
    }

    /**
     * The code array needs at least 8 bytes or this throws ArrayIndexOutOfBoundsException. Bytes
     * after the eighth are ignored, and each copied byte loses its top bit.
     */
    public static byte[] getVerifyCommand(byte[] code) {
        byte[] data = new byte[10];
        data[0] = (byte)0xBF;

        data[1] = (byte)(code[0] & 0x7F);
        data[2] = (byte)(code[1] & 0x7F);
        data[3] = (byte)(code[2] & 0x7F);
        data[4] = (byte)(code[3] & 0x7F);
        data[5] = (byte)(code[4] & 0x7F);
        data[6] = (byte)(code[5] & 0x7F);
        data[7] = (byte)(code[6] & 0x7F);
        data[8] = (byte)(code[7] & 0x7F);

        data[9] = (byte) checksum(data);

        return data;
    }

    public static byte[] getReadHistoryCommand() {
        byte[] data = new byte[4];
        data[0] = (byte)0x8F;

        data[1] = (byte)8;

        data[2] = (byte)0x00;

        data[3] = (byte) checksum(data);

        return data;
    }
}
