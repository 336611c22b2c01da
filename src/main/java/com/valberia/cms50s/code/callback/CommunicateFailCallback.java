package com.valberia.cms50s.code.callback;

/**
 * ValberiaSdk calls this with COMMUNICATE_DISCONNECT_FAIL when no device is connected.
 */
public interface CommunicateFailCallback {
    void onFail(int errCode);
}
