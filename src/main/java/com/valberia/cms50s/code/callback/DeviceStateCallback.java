/*
 * Listener for ValberiaSdk.queryDeviceState: four device status ints on success, otherwise a
 * failure code.
 */
package com.valberia.cms50s.code.callback;

public interface DeviceStateCallback extends CommunicateFailCallback {
    void onDeviceStatus(int electronicQuantity, int charging, int probe, int storage);
}
