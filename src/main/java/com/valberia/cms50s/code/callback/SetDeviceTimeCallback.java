/*
 * Listener for ValberiaSdk.setDeviceTime: onSuccess gets an int result, onFail a failure code.
 */
package com.valberia.cms50s.code.callback;

public interface SetDeviceTimeCallback extends CommunicateFailCallback {
    void onSuccess(int result);
}
