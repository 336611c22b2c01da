/*
 * Listener for the live stream started by ValberiaSdk.startRealtime: wave samples, SpO2 readings,
 * its end, or failure.
 */
package com.valberia.cms50s.code.callback;

public interface RealtimeCallback extends CommunicateFailCallback {
    void onRealtimeEnd();

    void onRealtimeWaveData(int barStrength, int prSound, int wave, int pr, int devState);

    void onSpo2Data(int spo2, int pr, int state, int pi);
}
