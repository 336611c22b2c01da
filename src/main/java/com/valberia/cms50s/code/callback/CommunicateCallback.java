/*
 * Listener for ValberiaSdk.communicate: stored data arrives as ResultData, failures as a code.
 */
package com.valberia.cms50s.code.callback;

import com.valberia.cms50s.code.bean.ResultData;

public interface CommunicateCallback extends CommunicateFailCallback {
    void onSuccess(ResultData data);
}
