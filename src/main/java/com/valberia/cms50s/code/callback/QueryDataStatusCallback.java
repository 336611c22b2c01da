/*
 * Listener for ValberiaSdk.queryDataStatus: an int data status, or a failure code.
 */
package com.valberia.cms50s.code.callback;

public interface QueryDataStatusCallback extends CommunicateFailCallback {
    void onSuccess(int status);
}
