/*
 * Listener for ValberiaSdk.getDeviceTime: the device time as a string, or a failure code.
 */
package com.valberia.cms50s.code.callback;

public interface GetDeviceTimeCallback extends CommunicateFailCallback {
    void onSuccess(String time);
}
