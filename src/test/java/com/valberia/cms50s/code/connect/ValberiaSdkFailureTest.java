/*
 * Drives the SDK's refusals and failures: a search with the adapter off, refused or repeated
 * connects, unrequested drops, calls with no link, and devices that refuse or never answer. Most
 * tests read with next(""), so an unexpected earlier callback fails the assert instead of being
 * skipped.
 */
package com.valberia.cms50s.code.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothDevice;

import com.valberia.cms50s.stubs.StandInOximeter;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The branches and error paths that the jobs rest on. */
public class ValberiaSdkFailureTest extends SdkTestCase {

    @Test
    public void searchReportsTheAdapterOffAndLeavesOutDevicesWithoutAName() throws Exception {
        // With Bluetooth off, the start is answered by an error alone.
        adapter.setEnabled(false);
        sdk.startBluetoothSearch(answers, 0);
        assertEquals("search error 1", answers.next(""));

        adapter.setEnabled(true);
        sdk.startBluetoothSearch(answers, 0);
        // The unnamed device advertises first and stronger, yet the first line is the named one at
        // -70, so a device without a name is not reported.
        oximeter("00:11:22:33:44:66", null).advertise(-40, new byte[0]);
        oximeter.advertise(-70, new byte[0]);
        assertEquals("found 00:11:22:33:44:55 -70", answers.next(""));

        // Switched off mid-scan: the stop reports it, and the next start still scans and times out.
        adapter.setEnabled(false);
        sdk.stopBluetoothSearch();
        assertEquals("search error 1", answers.next(""));
        adapter.setEnabled(true);
        sdk.startBluetoothSearch(answers, 300);
        assertEquals("search complete", answers.next(""));
    }

    @Test
    public void connectRefusesOtherNamesAndDevicesThatAreNotLe() throws Exception {
        // A name the SDK does not take is refused with 0. The same accepted device, with its type
        // switched to classic, then gives 1.
        sdk.connect(oximeter("00:11:22:33:44:66", "Watch").getDevice(), connection);
        assertEquals("status 0", connection.next(""));

        ((ShadowBluetoothDevice) Shadow.extract(oximeter.getDevice())).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        sdk.connect(oximeter.getDevice(), connection);
        assertEquals("status 1", connection.next(""));
    }

    @Test
    public void connectingAgainWhileConnectingIsReportedThenTheAttemptTimesOut() throws Exception {
        oximeter.switchedOn = false;
        sdk.setConnectTimeout(500);
        sdk.connect(oximeter.getDevice(), connection);
        sdk.connect(oximeter.getDevice(), connection);
        assertEquals("status 10", connection.next(""));
        assertEquals("status 2", connection.next(""));
        sdk.getDeviceBattery(answers);
        assertEquals("fail 0", answers.next(""));
    }

    @Test
    public void connectingAgainWhileConnectedIsReported() throws Exception {
        connect();
        // Connecting again to a device that is already connected gives 11 on the same recorder.
        sdk.connect(oximeter.getDevice(), connection);
        assertEquals("status 11", connection.next(""));
    }

    @Test
    public void aDropNobodyAskedForIsAbnormalAndEndsDataCalls() throws Exception {
        connect();
        oximeter.dropLink();
        assertEquals("status 8", connection.next(""));
        sdk.queryDataStatus(answers);
        assertEquals("fail 0", answers.next(""));
    }

    @Test
    public void everyDataCallFailsWithNoDeviceConnected() throws Exception {
        // Ten calls, none with a device; the loop needs ten failures with 0 and nothing else
        // first.
        sdk.communicate(answers);
        sdk.queryDeviceState(answers);
        sdk.getDeviceTime(answers);
        sdk.setDeviceTime(answers);
        sdk.getDeviceBattery(answers);
        sdk.startRealtime(answers);
        sdk.getFirmwareVersion(answers);
        sdk.queryDataStatus(answers);
        sdk.cancelConnect(answers);
        sdk.deleteData(answers);
        for (int i = 0; i < 10; i++) {
            assertEquals("fail 0", answers.next(""));
        }
    }

    @Test
    public void downloadIsRefusedWithAFingerInTheProbe() throws Exception {
        oximeter.prRecord = new int[]{70};
        oximeter.spo2Record = new int[]{98};
        // The third state value is the probe, in onDeviceStatus order; with 4 there, the download
        // is refused with 16.
        oximeter.state = new int[]{0, 0, 4, 0};
        connect();
        sdk.communicate(answers);
        assertEquals("fail 16", answers.next(""));
    }

    @Test
    public void aDownloadTheDeviceStopsEndsSilentlyAndTheNextOneRuns() throws Exception {
        oximeter.prRecord = new int[]{70};
        oximeter.spo2Record = new int[]{98};
        oximeter.statusStop = true;
        connect();
        sdk.communicate(answers);
        Thread.sleep(1000);
        oximeter.statusStop = false;
        sdk.communicate(answers);
        assertEquals("result", answers.next(""));
        assertEquals(1, answers.result.getLength());
    }

    @Test
    public void withNothingStoredTheDownloadIsEmptyAndDataStatusOne() throws Exception {
        connect();
        sdk.communicate(answers);
        assertEquals("result", answers.next(""));
        assertEquals(0, answers.result.getLength());
        assertNull(answers.result.getPrData());
        sdk.queryDataStatus(answers);
        assertEquals("success 1", answers.next(""));
    }

    @Test
    public void refusedSetTimeDeleteAndCancelConnectAreReported() throws Exception {
        // A refused set time or delete still arrives as success, with 1 instead of 0, while a
        // refused cancel arrives as fail 1.
        oximeter.refuseSetTime = true;
        oximeter.refuseDelete = true;
        oximeter.acceptCancel = false;
        oximeter.prRecord = new int[]{70};
        oximeter.spo2Record = new int[]{98};
        connect();
        sdk.setDeviceTime(answers);
        assertEquals("success 1", answers.next(""));
        sdk.deleteData(answers);
        assertEquals("success 1", answers.next(""));
        sdk.cancelConnect(answers);
        assertEquals("fail 1", answers.next(""));
    }

    @Test
    public void aSilentDeviceFailsEachRequestWithItsCodeAfterTheTimeout() throws Exception {
        // codes[i] is the failure code expected from the i-th request below, in the same order.
        int[] codes = {10, 11, 1, 12, 13, 15, 3, 2, 8, 10};
        ValberiaSdk[] sdks = new ValberiaSdk[codes.length];
        Recorder[] recorders = new Recorder[codes.length];
        for (int i = 0; i < codes.length; i++) {
            StandInOximeter silent = oximeter("00:11:22:33:55:" + (10 + i), "SpO211_" + i);
            silent.silent = true;
            sdks[i] = sdk();
            recorders[i] = new Recorder();
            // Statuses go to a throwaway recorder, because only the answers are checked here.
            connect(sdks[i], silent, new Recorder());
        }
        // Each request on a device of its own, so that the timeouts run side by side.
        sdks[0].queryDeviceState(recorders[0]);
        sdks[1].getDeviceTime(recorders[1]);
        sdks[2].setDeviceTime(recorders[2]);
        sdks[3].getDeviceBattery(recorders[3]);
        sdks[4].startRealtime(recorders[4]);
        sdks[5].getFirmwareVersion(recorders[5]);
        sdks[6].queryDataStatus(recorders[6]);
        sdks[7].cancelConnect(recorders[7]);
        sdks[8].deleteData(recorders[8]);
        sdks[9].communicate(recorders[9]);
        // Each next has its own 10-second limit, counted from when the loop reaches it.
        for (int i = 0; i < codes.length; i++) {
            assertEquals("fail " + codes[i], recorders[i].next(""));
        }
    }
}
