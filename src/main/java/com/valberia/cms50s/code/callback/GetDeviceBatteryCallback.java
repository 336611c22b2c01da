/*
 * Listener for ValberiaSdk.getDeviceBattery: an int battery value, or a failure code.
 */
package com.valberia.cms50s.code.callback;

public interface GetDeviceBatteryCallback extends CommunicateFailCallback {
    void onSuccess(int battery);
}
