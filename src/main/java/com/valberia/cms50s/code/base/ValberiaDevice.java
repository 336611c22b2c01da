/*
 * Holds the shared state of one device and forwards connect and send calls to a
 * CommunicationManager. That manager must first be attached with setCommunicationManager; without
 * it both calls silently do nothing. Subclasses implement each device query as a method taking a
 * callback, and may override the empty hooks for disconnecting, received bytes, communication and
 * thread cancellation. The connected flag changes only through setConnectStatus, so whatever
 * observes the link has to call it.
 */
package com.valberia.cms50s.code.base;

import com.valberia.cms50s.code.callback.CancelConnectCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.ConnectCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.DeviceStateCallback;
import com.valberia.cms50s.code.callback.GetDeviceBatteryCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.GetFirmwareVersionCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;

import java.util.Timer;

public abstract class ValberiaDevice {
    protected CommunicationManager communicationManager;

    protected boolean connected = false;

    /**
     * Starts at -1 in every new instance and nothing here changes it, so its meaning belongs to
     * subclasses.
     */
    protected int state = -1;

    /**
     * Created by subclasses; cancelTimer is the only code here that touches it.
     */
    protected Timer timer;

    public void connect(ConnectCallback callback) {
        if (communicationManager != null) {
            communicationManager.connect(callback);
        }
    }

    public void disconnect() {

    }

    /**
     * Hook for received bytes; the base version discards them.
     */
    public void onDataReceived(byte[] data) {

    }

    public void setCommunicationManager(CommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public void setConnectStatus(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public void communicate(CommunicateCallback callback) {

    }

    public void sendData(byte[] data) {
        if (communicationManager != null) {
            communicationManager.send(data);
        }
    }

    public abstract void getDeviceState(DeviceStateCallback callback);

    public abstract void getDeviceTime(GetDeviceTimeCallback callback);

    public abstract void setDeviceTime(SetDeviceTimeCallback callback);

    public abstract void getDeviceBattery(GetDeviceBatteryCallback callback);

    public abstract void startRealtime(RealtimeCallback callback);

    public abstract void stopRealtime();

    public abstract void queryDataStatus(QueryDataStatusCallback callback);

    public abstract void getFirmwareVersion(GetFirmwareVersionCallback callback);

    public abstract void cancelConnect(CancelConnectCallback callback);

    public abstract void deleteData(DeleteDataCallback callback);

    public void cancelProcessThread() {

    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled to make later code
     * create a fresh one, and a second call finds null and returns.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
