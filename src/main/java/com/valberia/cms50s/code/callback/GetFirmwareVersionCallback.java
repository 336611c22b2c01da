/*
 * Listener for ValberiaSdk.getFirmwareVersion: the firmware version string, or a failure code.
 */
package com.valberia.cms50s.code.callback;

public interface GetFirmwareVersionCallback extends CommunicateFailCallback {
    void onSuccess(String versionName);
}
