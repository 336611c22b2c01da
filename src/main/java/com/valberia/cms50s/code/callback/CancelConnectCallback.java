/*
 * Listener for ValberiaSdk.cancelConnect; it adds nothing to onFail, so only failures reach it.
 */
package com.valberia.cms50s.code.callback;

public interface CancelConnectCallback extends CommunicateFailCallback {
}
