/*
 * Receives scan results from ValberiaSdk: each named device, search error codes, and scan
 * completion.
 */
package com.valberia.cms50s.code.callback;

import android.bluetooth.BluetoothDevice;

public interface BluetoothSearchCallback {
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onSearchError(int errCode);

    void onSearchComplete();
}
