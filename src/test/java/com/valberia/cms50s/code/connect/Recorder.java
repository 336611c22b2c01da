/*
 * Implements every SDK callback interface and turns each call into a text line on a blocking
 * queue. A test thread can then wait for callbacks that arrive on other threads and compare them
 * as strings. A download's ResultData is kept in result, because a line cannot hold it. Both
 * success overloads write "success", so an int answer and a String answer look alike.
 */
package com.valberia.cms50s.code.connect;

import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothDevice;

import com.valberia.cms50s.code.bean.ResultData;
import com.valberia.cms50s.code.callback.BluetoothSearchCallback;
import com.valberia.cms50s.code.callback.CancelConnectCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.ConnectCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.DeviceStateCallback;
import com.valberia.cms50s.code.callback.GetDeviceBatteryCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.GetFirmwareVersionCallback;
import com.valberia.cms50s.code.callback.GetSdkVersionCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Every SDK callback at once: each call it gets is queued as one line of text. */
class Recorder implements BluetoothSearchCallback, ConnectCallback, CommunicateCallback, CancelConnectCallback,
        DeleteDataCallback, DeviceStateCallback, GetDeviceBatteryCallback, GetDeviceTimeCallback,
        GetFirmwareVersionCallback, GetSdkVersionCallback, QueryDataStatusCallback, RealtimeCallback,
        SetDeviceTimeCallback {
    /**
     * Unbounded, so add never blocks a callback thread.
     */
    final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
    /**
     * Written on a callback thread and read by the test; it is set before "result" is queued, so
     * once next returns that line the field holds that download.
     */
    volatile ResultData result;

    /** The next call whose line starts with prefix; calls before it are passed over. */
    String next(String prefix) throws InterruptedException {
        // One 10-second deadline covers the whole search, so skipped lines do not extend it.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        String call;
        do {
            // Once the deadline has passed, the wait is zero or negative and poll returns at once,
            // giving null if the queue is empty; a null fails the assert. Every line starts with
            // "", so next("") returns whatever was queued first. Skipped lines are removed for
            // good.
            call = calls.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
            assertNotNull("no call starting with " + prefix, call);
        } while (!call.startsWith(prefix));
        return call;
    }

    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        calls.add("found " + device.getAddress() + " " + rssi);
    }

    public void onSearchError(int errCode) {
        calls.add("search error " + errCode);
    }

    public void onSearchComplete() {
        calls.add("search complete");
    }

    public void onConnectStatus(int status) {
        calls.add("status " + status);
    }

    public void onSuccess(ResultData data) {
        result = data;
        calls.add("result");
    }

    public void onSuccess(int value) {
        calls.add("success " + value);
    }

    public void onSuccess(String value) {
        calls.add("success " + value);
    }

    public void onFail(int errCode) {
        calls.add("fail " + errCode);
    }

    public void onDeviceStatus(int electronicQuantity, int charging, int probe, int storage) {
        calls.add("state " + electronicQuantity + " " + charging + " " + probe + " " + storage);
    }

    public void onRealtimeEnd() {
        calls.add("end");
    }

    public void onRealtimeWaveData(int barStrength, int prSound, int wave, int pr, int devState) {
        calls.add("wave " + barStrength + " " + prSound + " " + wave + " " + pr + " " + devState);
    }

    public void onSpo2Data(int spo2, int pr, int state, int pi) {
        calls.add("spo2 " + spo2 + " " + pr + " " + state + " " + pi);
    }
}
