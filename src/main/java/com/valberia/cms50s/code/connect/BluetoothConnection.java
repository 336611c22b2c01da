/*
 * Runs one GATT link to an LE device. connect starts a timeout and the GATT connection, and the
 * callbacks then walk from connected, through service discovery, to enabling notifications on the
 * data service. Only a successful descriptor write stops the timer, marks the ValberiaDevice
 * connected and reports NOTIFY_SUCCESS. From then on, notifications go to onDataReceived and send
 * writes to the write characteristic. A timeout, any drop, a missing service and a cancel all end
 * in close, which stops the timer, clears enabled and the device's connect status, and closes the
 * GATT object.
 */
package com.valberia.cms50s.code.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.valberia.cms50s.code.base.CommunicationManager;
import com.valberia.cms50s.code.base.ValberiaDevice;
import com.valberia.cms50s.code.bean.ValberiaSdkProfile;
import com.valberia.cms50s.code.ble.GattUuids;
import com.valberia.cms50s.code.callback.ConnectCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The GATT link to an LE device. Notifications of the data service go to the ValberiaDevice, and
 * the link's progress goes to the ConnectCallback with ValberiaSdkProfile's codes.
 */
public class BluetoothConnection extends CommunicationManager implements ValberiaSdkProfile {
    private String tag = BluetoothConnection.class.getSimpleName();

    private Context context;
    private BluetoothDevice device;
    private ValberiaDevice valberiaDevice;
    private ConnectCallback connectCallback;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set during service discovery; until then send drops every request.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Set by disconnect, so that the drop that follows is not taken for an abnormal one.
     */
    private boolean disconnecting = false;
    /**
     * Ends an attempt that has not reached NOTIFY_SUCCESS within ValberiaSdk.connectOverTime ms.
     */
    private Timer connectTimer;

    public BluetoothConnection(Context context, BluetoothDevice device, ValberiaDevice valberiaDevice) {
        this.context = context;
        this.device = device;
        this.valberiaDevice = valberiaDevice;
    }

    @Override
    public void connect(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
        enabled = true;
        disconnecting = false;
        // Keeps this attempt's address in a static field shared by all connections.
        GattUuids.lastAddress = device.getAddress();
        // The task runs on the Timer's own thread, so a timeout's close and report come from
        // there. If notifications never come on, this timer is what ends the attempt; with a 500
        // ms limit and a switched-off device, the disconnected status arrives after about half a
        // second.
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e(tag, "连接超时");
                close();
                report(STATE_DISCONNECTED);
            }
        }, ValberiaSdk.connectOverTime);
        // autoConnect is false, so this is a direct attempt; the returned object is kept for send,
        // disconnect and close.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    @Override
    public void send(byte[] data) {
        if (bluetoothGatt == null || writeCharacteristic == null) {
            return;
        }
        writeCharacteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    @Override
    public void disconnect() {
        // Set before the GATT disconnect so that the STATE_DISCONNECTED callback reports a
        // requested disconnect rather than an abnormal one; connect clears the flag again.
        disconnecting = true;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * The device has accepted a cancel-connect: the link is closed.
     */
    @Override
    public void cancel() {
        // close runs first, so the device is already marked not connected when the app hears of
        // the cancel.
        close();
        report(STATE_CANCEL_CONNECT);
    }

    /**
     * Stopping the timer here means that a link which is already closed cannot report a timeout
     * later.
     */
    private void close() {
        stopConnectTimer();
        enabled = false;
        valberiaDevice.setConnectStatus(false);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    private void stopConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    private void report(int status) {
        if (connectCallback != null) {
            connectCallback.onConnectStatus(status);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                report(STATE_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closes before reporting, so a caller reacting to the report already finds the
                // device marked disconnected.
                close();
                report(disconnecting ? STATE_DISCONNECTED : STATE_ABNORMAL_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(GattUuids.dataServiceUuid);
            BluetoothGattCharacteristic notifyCharacteristic = null;
            if (service != null) {
                writeCharacteristic = service.getCharacteristic(GattUuids.writeCharUuid);
                notifyCharacteristic = service.getCharacteristic(GattUuids.notifyCharUuid);
            }
            // A missing service leaves notifyCharacteristic null, so that case takes this branch
            // too.
            if (writeCharacteristic == null || notifyCharacteristic == null) {
                report(NO_SERVICE_FOUND);
                close();
                return;
            }
            report(SERVICE_FOUND);
            // 开启Notify: 本地通知开关和远端的客户端配置描述符
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(GattUuids.clientConfigUuid);
            // On this failure the link stays open and the timer keeps running, so the attempt
            // still ends at the timeout with a disconnected report.
            if (!gatt.setCharacteristicNotification(notifyCharacteristic, true) || descriptor == null) {
                report(NOTIFY_FAILED);
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                report(NOTIFY_FAILED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                report(NOTIFY_FAILED);
                return;
            }
            // The timeout covers the whole path up to notifications being on, so the timer is
            // stopped here and not when the link connects.
            stopConnectTimer();
            valberiaDevice.setConnectStatus(true);
            report(NOTIFY_SUCCESS);
        }

        // Before API 33 only this form is called.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            valberiaDevice.onDataReceived(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // From API 33 the value arrives as an argument; both forms pass the same bytes to the
            // device.
            valberiaDevice.onDataReceived(value);
        }
    };
}
