/*
 * Imitates a pulse oximeter over Robolectric's Bluetooth shadows so the SDK's own connection code
 * can run against it. When the SDK opens a GATT to the device, onNewGatt builds the data service
 * with its write and notify characteristics and puts Link in front of the SDK's callback. Link
 * passes each shadow report on and, unless silent is set, schedules answer for every written frame
 * 30 ms later on the single air thread. answer reads the header byte, updates or reads the public
 * fields a test sets, and replies through send, which appends a 7-bit sum checksum. A 250 ms task
 * pushes realtime frames once a 0x9B command has turned them on, and send drops every frame until
 * a GATT is connected.
 */
package com.valberia.cms50s.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.valberia.cms50s.code.ble.GattUuids;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the pulse oximeter: not the device, a plain replacement that lets the SDK's own
 * code run unchanged on Robolectric's Bluetooth shadows. It offers the data service over GATT,
 * sees every frame the SDK writes and answers from its own state, which its caller sets, with the
 * device's reply frames, from its own thread after a short delay, as a device over the air does.
 */
public class StandInOximeter {
    private static final int DELAY_MS = 30;

    /** Switched off, it never connects. */
    public volatile boolean switchedOn = true;
    /** Silent, it answers nothing. */
    public volatile boolean silent = false;
    public volatile boolean refuseSetTime = false;
    public volatile boolean refuseDelete = false;
    public volatile boolean acceptCancel = true;
    /** Sets the stop bit, bit 0 of byte 1, in its data status replies. */
    public volatile boolean statusStop = false;
    public volatile int battery = 3;
    public volatile String firmware = "V1.0.2";
    /** The four state values: electric quantity, charge, probe, storage. */
    public volatile int[] state = {0, 0, 0, 0};
    /** The stored record: its start time and its samples; null samples, nothing stored. */
    public volatile Calendar recordStart = Calendar.getInstance();
    public volatile int[] prRecord;
    public volatile int[] spo2Record;
    /** The realtime readings. */
    public volatile int spo2 = 97, pr = 72, pi = 150, barStrength = 5, wave = 60, realtimeState = 1;

    private final BluetoothDevice device;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private long clockOffset = 0;
    private boolean waveOn = false;
    private boolean valuesOn = false;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCallback sdkCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public StandInOximeter(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
        air.scheduleAtFixedRate(this::sendRealtime, 250, 250, TimeUnit.MILLISECONDS);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Hands the device to each scan running on the default adapter. */
    public void advertise(int rssi, byte[] scanRecord) {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord);
        }
    }

    /** Sets the device's clock; it runs on from there. */
    public synchronized void setClock(Calendar time) {
        clockOffset = time.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }

    public synchronized Calendar clock() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(now.getTimeInMillis() + clockOffset);
        return now;
    }

    /** Drops the link by itself: an abnormal disconnect. */
    public void dropLink() {
        shadowGatt.notifyDisconnection(device.getAddress());
    }

    /** Ends its thread. */
    public void shutdown() {
        air.shutdownNow();
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowGatt = Shadow.extract(newGatt);
        sdkCallback = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(GattUuids.dataServiceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(GattUuids.writeCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(GattUuids.notifyCharUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientConfigUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        shadowGatt.setGattCallback(new Link());
        if (switchedOn) {
            air.schedule(() -> shadowGatt.notifyConnection(device.getAddress()), DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Hands the SDK's gatt callback all the shadow reports, and shows this device each frame written. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdkCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdkCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            sdkCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            sdkCallback.onCharacteristicWrite(g, characteristic, status);
            if (!silent) {
                air.schedule(() -> answer(frame), DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void answer(byte[] f) {
        switch (f[0] & 0xff) {
            case 0x8E:
                send(0xFE, 0, state[0], state[1], state[2], state[3], 0, 0, 0, 0, 0, 0);
                break;
            case 0x83:
                if (!refuseSetTime) {
                    Calendar time = Calendar.getInstance();
                    time.set(2000 + f[1], f[2] - 1, f[3], f[4], f[5], f[6]);
                    time.set(Calendar.MILLISECOND, f[7] | (f[8] << 7));
                    setClock(time);
                }
                send(0xF3, refuseSetTime ? 1 : 0);
                break;
            case 0x89:
                Calendar now = clock();
                int ms = now.get(Calendar.MILLISECOND);
                send(0xF9, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
                        ms & 0x7f, ms >> 7);
                break;
            case 0x86:
                send(0xF6, battery);
                break;
            case 0x82:
                int[] name = new int[7];
                name[0] = 0xF2;
                for (int i = 0; i < firmware.length() && i < 6; i++) {
                    name[i + 1] = firmware.charAt(i);
                }
                send(name);
                break;
            case 0x9F:
                send(0xEF, statusStop ? 1 : 0, prRecord == null ? 0 : 1, 0, 0, 1, 0);
                break;
            case 0xA0:
                int length = prRecord == null ? 0 : prRecord.length;
                Calendar start = recordStart;
                send(0xD0, f[1], start.get(Calendar.YEAR) - 2000, start.get(Calendar.MONTH) + 1,
                        start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE),
                        start.get(Calendar.SECOND), 0, 0, length & 0x7f, (length >> 7) & 0x7f, (length >> 14) & 0x7f);
                break;
            case 0xA2:
                sendSamples(0xD2, prRecord);
                break;
            case 0xA3:
                sendSamples(0xD3, spo2Record);
                break;
            case 0xBF:
                int[] code = new int[9];
                code[0] = 0xCF;
                byte[] digest = md5(spo2Record);
                for (int i = 0; i < 8; i++) {
                    code[i + 1] = digest[i] & 0x7f;
                }
                send(code);
                break;
            case 0xA1:
                if (f[1] == 0) {
                    send(0xD1, 0, 0);
                } else if (refuseDelete) {
                    send(0xD1, 1, 1);
                } else {
                    prRecord = null;
                    spo2Record = null;
                    send(0xD1, 1, 0);
                }
                break;
            case 0x8F:
                send(0xFF, acceptCancel ? 0 : 1);
                break;
            case 0x9B:
                if (f[1] == 0) {
                    waveOn = true;
                } else if (f[1] == 1) {
                    valuesOn = true;
                } else if (f[1] == 0x7F) {
                    waveOn = false;
                    valuesOn = false;
                    send(0xEB, 0x7F);
                }
                break;
            default:
                // 0x90 is the heartbeat: the device does not answer it.
                break;
        }
    }

    private void sendRealtime() {
        if (waveOn) {
            send(0xEB, 0x00, barStrength & 0x0f, wave & 0x7f, pr & 0x0f);
        }
        if (valuesOn) {
            send(0xEB, 0x01, (realtimeState & 0x01) | ((pr >> 6) & 0x02), pr & 0x7f, spo2 & 0x7f,
                    pi & 0x7f, (pi >> 7) & 0x7f);
        }
    }

    /** 27 samples a packet, the last one padded with zeros. */
    private void sendSamples(int header, int[] samples) {
        for (int offset = 0; samples != null && offset < samples.length; offset += 27) {
            int[] packet = new int[28];
            packet[0] = header;
            for (int i = 0; i < 27 && offset + i < samples.length; i++) {
                packet[i + 1] = samples[offset + i];
            }
            send(packet);
        }
    }

    private static byte[] md5(int[] samples) {
        byte[] bytes = new byte[samples == null ? 0 : samples.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) samples[i];
        }
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends one frame through the notify characteristic, with its checksum appended. */
    private void send(int... values) {
        if (shadowGatt == null || !shadowGatt.isConnected()) {
            return;
        }
        byte[] frame = new byte[values.length + 1];
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
            sum += values[i] & 0xff;
        }
        frame[values.length] = (byte) (sum & 0x7f);
        notifyCharacteristic.setValue(frame);
        sdkCallback.onCharacteristicChanged(gatt, notifyCharacteristic, frame);
    }
}
