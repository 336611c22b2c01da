package com.valberia.cms50s.code.callback;

/**
 * status holds connect values, or 0 or 1 when ValberiaSdk fails to set up the device.
 */
public interface ConnectCallback {
    void onConnectStatus(int status);
}
