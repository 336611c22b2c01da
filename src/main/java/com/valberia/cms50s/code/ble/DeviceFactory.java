/*
 * Maps a scanned Bluetooth device to its device class by name: a name containing the fixed marker
 * gives a new Cms50sDevice, while a null device, a null name or any other name gives null.
 */
package com.valberia.cms50s.code.ble;

import android.bluetooth.BluetoothDevice;

import com.valberia.cms50s.code.base.ValberiaDevice;
import com.valberia.cms50s.code.device.Cms50sDevice;

public class DeviceFactory {

    private DeviceFactory() {
    }

    public static DeviceFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final DeviceFactory INSTANCE = new DeviceFactory();
    }

    public ValberiaDevice createDevice(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        if (device.getName() == null) {
            return null;
        }
        if (device.getName().contains("SpO211")) {
            return new Cms50sDevice();
        } else {
            return null;
        }
    }
}
