package com.valberia.cms50s.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valberia.cms50s.code.bean.ResultData;
import com.valberia.cms50s.code.callback.BluetoothSearchCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.DeviceStateCallback;
import com.valberia.cms50s.code.callback.GetDeviceBatteryCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.GetFirmwareVersionCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;
import com.valberia.cms50s.code.connect.ValberiaSdk;
import com.valberia.cms50s.stubs.StandInOximeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with ValberiaSdk, run under Robolectric against the stand-in oximeter
 * (stubs/), which holds one record. Each step prints what its callback receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ValberiaSdkExample {

    /** Each step's answer; a step waits for it before the next starts. */
    private CompletableFuture<Object> answer;

    /**
     * Gives every listed callback a default so that each step overrides only the method its
     * request answers with. A failure prints and so completes answer, which means a failing
     * request unblocks await at once instead of waiting out its 10 seconds.
     */
    private abstract class Step implements CommunicateCallback, DeleteDataCallback, DeviceStateCallback,
            GetDeviceBatteryCallback, GetDeviceTimeCallback, GetFirmwareVersionCallback, QueryDataStatusCallback,
            SetDeviceTimeCallback {
        public void onFail(int errCode) {
            print("failed with code " + errCode);
        }

        public void onSuccess(ResultData data) {
        }

        public void onSuccess(int value) {
        }

        public void onSuccess(String value) {
        }

        public void onDeviceStatus(int electronicQuantity, int charging, int probe, int storage) {
        }
    }

    /**
     * Calling complete on a future that is already completed is ignored, so a second line printed
     * before await resets the future does not replace the first.
     */
    private void print(Object line) {
        System.out.println("example: " + line);
        answer.complete(line);
    }

    /**
     * get throws a TimeoutException after 10 seconds, which ends the run. The fresh future has to
     * be in place before the next request is made, so the reset comes right after the wait.
     */
    private void await() throws Exception {
        answer.get(10, TimeUnit.SECONDS);
        answer = new CompletableFuture<>();
    }

    @Test
    public void run() throws Exception {
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        StandInOximeter oximeter = new StandInOximeter("00:11:22:33:44:55", "SpO211_0001");
        // Sets the stored record's start time and 30 PR and 30 SpO2 samples; the download later
        // compares what arrives with these two arrays.
        oximeter.recordStart = new GregorianCalendar(2026, Calendar.DECEMBER, 15, 22, 30, 0);
        oximeter.prRecord = new int[]{72, 74, 75, 73, 71, 70, 72, 76, 78, 77, 75, 74, 73, 72, 71, 70, 69, 70, 71,
                72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 80};
        oximeter.spo2Record = new int[]{97, 97, 98, 98, 97, 96, 96, 97, 98, 99, 98, 97, 97, 96, 95, 96, 97, 98, 98,
                97, 97, 96, 96, 97, 98, 98, 97, 97, 96, 96};
        ValberiaSdk sdk = new ValberiaSdk(RuntimeEnvironment.getApplication());
        // Has to exist before the first print, since print completes it.
        answer = new CompletableFuture<>();

        CompletableFuture<BluetoothDevice> found = new CompletableFuture<>();
        // Every device found completes found, which hands the device to connect below; the search
        // still reports its own end separately.
        sdk.startBluetoothSearch(new BluetoothSearchCallback() {
            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
                System.out.println("example: found " + device.getName() + " " + device.getAddress() + " rssi " + rssi);
                found.complete(device);
            }

            public void onSearchError(int errCode) {
                System.out.println("example: search error " + errCode);
            }

            public void onSearchComplete() {
                System.out.println("example: search complete");
            }
        }, 500);
        // Advertises only after the search has started, so the running scan sees it.
        oximeter.advertise(-58, new byte[]{2, 1, 6});

        CompletableFuture<Integer> ready = new CompletableFuture<>();
        // found.get() has no time limit. Only NOTIFY_SUCCESS lets requests start. A cancel report
        // goes to answer, because cancelConnect's own callback below hears only of a refusal.
        sdk.connect(found.get(), status -> {
            System.out.println("example: connect status " + status);
            if (status == ValberiaSdk.NOTIFY_SUCCESS) {
                ready.complete(status);
            } else if (status == ValberiaSdk.STATE_CANCEL_CONNECT) {
                answer.complete(status);
            }
        });
        // Requests must wait for this, because before discovery BluetoothConnection.send drops
        // data silently.
        ready.get(10, TimeUnit.SECONDS);

        sdk.getSdkVersion(version -> print("SDK version " + version));
        await();
        sdk.getFirmwareVersion(new Step() {
            public void onSuccess(String value) {
                print("firmware " + value);
            }
        });
        await();
        sdk.getDeviceBattery(new Step() {
            public void onSuccess(int value) {
                print("battery " + value);
            }
        });
        await();
        sdk.queryDeviceState(new Step() {
            public void onDeviceStatus(int electronicQuantity, int charging, int probe, int storage) {
                print("state " + electronicQuantity + " " + charging + " " + probe + " " + storage);
            }
        });
        await();
        sdk.setDeviceTime(new Step() {
            public void onSuccess(int value) {
                print("set time " + (value == 0 ? "done" : "failed"));
            }
        });
        await();
        sdk.getDeviceTime(new Step() {
            public void onSuccess(String value) {
                print("device time " + value);
            }
        });
        await();
        // Kept in a variable so the same step reports data status before and after deleteData; 0
        // means a record is stored.
        Step dataStatus = new Step() {
            public void onSuccess(int value) {
                print("data status " + value + (value == 0 ? " (a record is stored)" : " (nothing stored)"));
            }
        };
        sdk.queryDataStatus(dataStatus);
        await();
        // The final true shows that every PR and SpO2 sample came through unchanged.
        sdk.communicate(new Step() {
            public void onSuccess(ResultData data) {
                print("record from " + data.getStartTime() + ", " + data.getLength() + " samples, check code "
                        + data.getCheckCode() + "\nexample:   PR   " + Arrays.toString(data.getPrData())
                        + "\nexample:   SpO2 " + Arrays.toString(data.getSpo2Data())
                        + "\nexample:   equal to the stored ones: "
                        + (Arrays.equals(data.getPrData(), oximeter.prRecord)
                        && Arrays.equals(data.getSpo2Data(), oximeter.spo2Record)));
            }
        });
        await();

        // Wave and SpO2 lines keep coming, so they print without completing answer; only the
        // realtime end or a failure completes it.
        sdk.startRealtime(new RealtimeCallback() {
            public void onRealtimeEnd() {
                print("realtime ended");
            }

            public void onRealtimeWaveData(int barStrength, int prSound, int wave, int pr, int devState) {
                System.out.println("example: wave " + wave + ", bar strength " + barStrength);
            }

            public void onSpo2Data(int spo2, int pr, int state, int pi) {
                System.out.println("example: SpO2 " + spo2 + " PR " + pr + " state " + state + " PI " + pi);
            }

            public void onFail(int errCode) {
                print("realtime failed with code " + errCode);
            }
        });
        Thread.sleep(2000);
        sdk.stopRealtime();
        await();

        sdk.deleteData(new Step() {
            public void onSuccess(int value) {
                print("delete " + (value == 0 ? "done" : "refused"));
            }
        });
        await();
        sdk.queryDataStatus(dataStatus);
        await();

        // An accepted cancel arrives through the connect callback above as STATE_CANCEL_CONNECT,
        // and that completes answer.
        sdk.cancelConnect(errCode -> print("cancel connect failed with code " + errCode));
        await();
        sdk.disconnect();
        // With the link gone, the default onFail prints a failure; no await follows, so the run
        // does not wait for it.
        sdk.getDeviceBattery(new Step() {
        });
        oximeter.shutdown();
    }
}
