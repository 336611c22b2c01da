package com.valberia.cms50s.code.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;

import com.valberia.cms50s.code.bean.ResultData;
import com.valberia.cms50s.code.ble.GattUuids;

import org.junit.Test;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** One test a job, each driving ValberiaSdk as an app does against the stand-in oximeter. */
public class ValberiaSdkTest extends SdkTestCase {

    @Test
    public void searchReportsTheDeviceThenCompletesAtTheTimeout() throws Exception {
        // The found line carries the advertised rssi, and the completion follows once the 300
        // limit runs out.
        sdk.startBluetoothSearch(answers, 300);
        oximeter.advertise(-61, new byte[]{2, 1, 6});
        assertEquals("found 00:11:22:33:44:55 -61", answers.next(""));
        assertEquals("search complete", answers.next(""));
    }

    @Test
    public void connectByDeviceEnablesNotificationsAndMarksTheLink() throws Exception {
        connect();
        // After connect the address is left in GattUuids.lastAddress, and a request made over the
        // link is answered.
        assertEquals("00:11:22:33:44:55", GattUuids.lastAddress);
        sdk.getDeviceBattery(answers);
        assertEquals("success 3", answers.next(""));
    }

    @Test
    public void connectByScanResultConnectsItsDevice() throws Exception {
        // The ScanResult is built from the device with no scan record, rssi -50 and timestamp 0;
        // connecting through it walks the same three stages.
        sdk.connect(new ScanResult(oximeter.getDevice(), null, -50, 0), connection);
        awaitNotifications(connection);
    }

    @Test
    public void disconnectReportsDisconnectedAndEndsDataCalls() throws Exception {
        connect();
        // A requested disconnect gives 2, unlike the drop in ValberiaSdkFailureTest; afterwards
        // calls fail with 0.
        sdk.disconnect();
        assertEquals("status 2", connection.next(""));
        sdk.getDeviceBattery(answers);
        assertEquals("fail 0", answers.next(""));
    }

    @Test
    public void downloadGivesTheStoredRecordAndTheDeviceCheckCode() throws Exception {
        // PR runs 60, 63, … up to 60 + 59 × 3 = 237, which does not fit a signed byte, and SpO2
        // cycles from 90 to 99, so a sign error or a misordered sample would show.
        int[] pr = new int[60];
        int[] spo2 = new int[60];
        for (int i = 0; i < 60; i++) {
            pr[i] = 60 + i * 3;
            spo2[i] = 90 + i % 10;
        }
        oximeter.recordStart = new GregorianCalendar(2026, Calendar.MARCH, 4, 5, 6, 7);
        oximeter.prRecord = pr;
        oximeter.spo2Record = spo2;
        connect();
        sdk.communicate(answers);
        assertEquals("result", answers.next(""));
        ResultData result = answers.result;

        // The expected check code is the MD5 of the SpO2 samples taken as bytes: the first 8
        // digest bytes, each masked to 7 bits and written as two hex digits, 16 characters in all.
        // A digest byte 0xc5, for example, becomes 0x45 and so "45".
        byte[] stored = new byte[60];
        for (int i = 0; i < 60; i++) {
            stored[i] = (byte) spo2[i];
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(stored);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(String.format("%02x", digest[i] & 0x7f));
        }
        // Writes the result to a Parcel and reads it back; the loop checks the original and the
        // copy alike, so every field has to survive.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        for (ResultData each : new ResultData[]{result, ResultData.CREATOR.createFromParcel(parcel)}) {
            assertEquals("2026-03-04 05:06:07", each.getStartTime());
            assertEquals(60, each.getLength());
            assertArrayEquals(pr, each.getPrData());
            assertArrayEquals(spo2, each.getSpo2Data());
            assertEquals(code.toString(), each.getCheckCode());
        }
    }

    @Test
    public void deviceStateGivesTheFourValuesInOrder() throws Exception {
        // 0x7f in the last place comes back as 127.
        oximeter.state = new int[]{1, 2, 3, 0x7f};
        connect();
        sdk.queryDeviceState(answers);
        assertEquals("state 1 2 3 127", answers.next(""));
    }

    @Test
    public void getTimeAfterSetTimeGivesThePhoneTime() throws Exception {
        oximeter.setClock(new GregorianCalendar(2020, Calendar.JANUARY, 1));
        connect();
        sdk.setDeviceTime(answers);
        assertEquals("success 0", answers.next(""));
        sdk.getDeviceTime(answers);
        String time = answers.next("").substring("success ".length());
        long read = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        assertTrue(time, Math.abs(Calendar.getInstance().getTimeInMillis() - read) < 5000);
    }

    @Test
    public void batteryGivesTheLevel() throws Exception {
        oximeter.battery = 87;
        connect();
        sdk.getDeviceBattery(answers);
        assertEquals("success 87", answers.next(""));
    }

    @Test
    public void firmwareVersionGivesTheName() throws Exception {
        oximeter.firmware = "V2.13";
        connect();
        sdk.getFirmwareVersion(answers);
        assertEquals("success V2.13", answers.next(""));
    }

    @Test
    public void sdkVersionIsAnsweredWithoutADevice() throws Exception {
        // No connect: the version is answered without a device.
        sdk.getSdkVersion(answers);
        assertEquals("success 1.6", answers.next(""));
    }

    @Test
    public void dataStatusIsZeroWithARecordStored() throws Exception {
        oximeter.prRecord = new int[]{70};
        oximeter.spo2Record = new int[]{98};
        connect();
        sdk.queryDataStatus(answers);
        assertEquals("success 0", answers.next(""));
    }

    @Test
    public void deleteRemovesTheRecordInTwoStages() throws Exception {
        oximeter.prRecord = new int[]{70};
        oximeter.spo2Record = new int[]{98};
        connect();
        // Delete answers 0, and data status then reads 1, as it does with nothing stored.
        sdk.deleteData(answers);
        assertEquals("success 0", answers.next(""));
        sdk.queryDataStatus(answers);
        assertEquals("success 1", answers.next(""));
    }

    @Test
    public void realtimeGivesValuesAndWavesUntilStopped() throws Exception {
        oximeter.spo2 = 96;
        oximeter.pr = 150;
        oximeter.pi = 400;
        oximeter.barStrength = 3;
        oximeter.wave = 77;
        connect();
        sdk.startRealtime(answers);
        // Value and wave lines arrive interleaved, so each read skips the other kind; after
        // stopRealtime an end line has to follow.
        assertEquals("spo2 96 150 1 400", answers.next("spo2"));
        assertEquals("wave 3 0 77 6 0", answers.next("wave"));
        sdk.stopRealtime();
        answers.next("end");
    }

    @Test
    public void acceptedCancelConnectClosesTheLink() throws Exception {
        connect();
        // An accepted cancel is reported on the connect recorder as 9, not on answers; after it,
        // calls fail with 0.
        sdk.cancelConnect(answers);
        assertEquals("status 9", connection.next(""));
        sdk.getDeviceBattery(answers);
        assertEquals("fail 0", answers.next(""));
    }
}
