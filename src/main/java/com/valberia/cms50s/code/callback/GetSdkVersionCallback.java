package com.valberia.cms50s.code.callback;

/**
 * Has no onFail, because ValberiaSdk answers at once with SDK_VERSION without needing a device.
 */
public interface GetSdkVersionCallback {
    void onSuccess(String sdkVersionName);
}
