/*
 * Listener for ValberiaSdk.deleteData: onSuccess gets an int result, onFail a failure code.
 */
package com.valberia.cms50s.code.callback;

public interface DeleteDataCallback extends CommunicateFailCallback {
    void onSuccess(int result);
}
