/*
 * Singleton that picks a transport for a Bluetooth device. Only a device reporting the LE type
 * gets a BluetoothConnection bound to the given context, device and device object. Every other
 * type, dual-mode included, yields null, which callers must check; the device argument itself must
 * not be null.
 */
package com.valberia.cms50s.code.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valberia.cms50s.code.base.CommunicationManager;
import com.valberia.cms50s.code.base.ValberiaDevice;
import com.valberia.cms50s.code.connect.BluetoothConnection;

/**
 * <p>通信方式工厂类</p>
 */
@SuppressLint("NewApi")
public class CommunicationFactory {

    private CommunicationFactory() {
    }

    public static CommunicationFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class loads on the first getInstance call, so the instance is built lazily and
     * only once.
     */
    private static class InstanceHolder {
        private static final CommunicationFactory INSTANCE = new CommunicationFactory();
    }

    public CommunicationManager createConnection(Context context, BluetoothDevice device, ValberiaDevice valberiaDevice) {
        CommunicationManager communicationManager = null;
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            communicationManager = new BluetoothConnection(context, device, valberiaDevice);
        }
        return communicationManager;
    }
}
