/*
 * Gives an app one object to scan for BLE devices, connect to a single one and run commands on it.
 * Scanning uses the adapter's startLeScan with the shared scanCallback, and an optional Timer
 * calls stopBluetoothSearch when the timeout runs out; results go to the stored searchCallback.
 * connect asks DeviceFactory for a ValberiaDevice and CommunicationFactory for a
 * CommunicationManager, attaches the manager to the device and starts the device's connect. Each
 * command that takes a callback runs only when that device exists and reports isConnected, and
 * otherwise answers onFail(COMMUNICATE_DISCONNECT_FAIL) itself. State shared across calls is the
 * one device, its manager and the last non-null callbacks.
 */
package com.valberia.cms50s.code.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.valberia.cms50s.code.ble.CommunicationFactory;
import com.valberia.cms50s.code.ble.DeviceFactory;
import com.valberia.cms50s.code.base.ValberiaDevice;
import com.valberia.cms50s.code.base.CommunicationManager;
import com.valberia.cms50s.code.bean.ValberiaSdkProfile;
import com.valberia.cms50s.code.callback.BluetoothSearchCallback;
import com.valberia.cms50s.code.callback.CancelConnectCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.ConnectCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.DeviceStateCallback;
import com.valberia.cms50s.code.callback.GetDeviceBatteryCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.GetFirmwareVersionCallback;
import com.valberia.cms50s.code.callback.GetSdkVersionCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * 蓝牙连接相关类，主要是扫描，然后返回扫描到的设备给开发者进行连接，扫描可以发现多个设备，
 * 但是只提供一个设备的连接与断开连接 </p>
 */

public class ValberiaSdk implements ValberiaSdkProfile {
    private String tag = ValberiaSdk.class.getSimpleName();
    // 连接时间限制
    public static int connectOverTime = 20000;
    // SDK使用的上下文
    private Context context;
    // 系统的蓝牙功能控制类
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // 主要用于连接设备和进行数据通信
    private CommunicationManager communicationManager;
    /**
     * The single device this instance works with; connect replaces it, disconnect clears it, and
     * each device command checks it before doing anything.
     */
    private ValberiaDevice device;
    /**
     * Kept across calls: a null argument to startBluetoothSearch keeps the previous callback, and
     * both the scan callback and the timer report to whatever is stored here.
     */
    private BluetoothSearchCallback searchCallback;
    /**
     * Replaced only by a non-null argument; the early-return branch in connect reports to this
     * stored callback, not to the one passed in.
     */
    private ConnectCallback connectCallback;
    /**
     * Milliseconds; zero or less means no timer is armed and the scan runs until
     * stopBluetoothSearch is called.
     */
    private int searchTimeout = 0;
    /**
     * Prevents a second startLeScan while one is running; every path of stopBluetoothSearch except
     * the missing-adapter one clears it.
     */
    private boolean scanning = false;
    /**
     * Non-null only while a timed scan is pending; each stop path cancels and nulls it, and a new
     * Timer is built per scan because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer searchTimer;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public ValberiaSdk(Context context) {
        this.context = context;
    }

    /**
     * 停止蓝牙搜索
     */
    public void stopBluetoothSearch() {
        // When there is no adapter or it is off, this reports an error instead of stopping. A scan
        // that Bluetooth switched off is still marked stopped, so that a later start runs again.
        if (bluetoothAdapter == null) {
            if (null != searchCallback) {
                searchCallback.onSearchError(NO_BLUETOOTH);
            }
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            scanning = false;
            if (searchTimer != null) {
                searchTimer.cancel();
                searchTimer = null;
            }
            if (null != searchCallback) {
                searchCallback.onSearchError(BLUETOOTH_CLOSE);
            }

            return;
        }
        // Stopping with the same scanCallback instance that was passed to startLeScan is what lets
        // the adapter match and end that scan.
        bluetoothAdapter.stopLeScan(scanCallback);
        scanning = false;
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        if (searchCallback != null) {
            // When the timer fires, this runs on the Timer's background thread, so
            // onSearchComplete can arrive off the main thread.
            searchCallback.onSearchComplete();
        }
    }

    /**
     * 开启低功耗蓝牙搜索
     * timeout 超时时间，当超时时间不大于0时，就不会自动停止搜索，需要自行停止搜索(调用stopBluetoothSearch方法)
     *
     * @param bluetoothSearchCallback 用来返回搜索结果
     */
    public void startBluetoothSearch(BluetoothSearchCallback bluetoothSearchCallback, int timeout) {
        if (null != bluetoothSearchCallback) {
            this.searchCallback = bluetoothSearchCallback;
        }
        // Recorded before the checks below, so even a rejected call overwrites the stored timeout.
        this.searchTimeout = timeout;
        if (bluetoothAdapter == null) { // 设备不支持蓝牙时为null
            if (null != searchCallback) {
                searchCallback.onSearchError(NO_BLUETOOTH);
            }
            return;
        }
        // Unlike stopBluetoothSearch, an adapter that is off here leaves scanning and any running
        // timer untouched.
        if (!bluetoothAdapter.isEnabled()) {
            if (null != searchCallback) {
                searchCallback.onSearchError(BLUETOOTH_CLOSE);
            }

            return;
        }
        // A repeated start while scanning returns silently: the scan is not restarted and no new
        // timer is armed, but the new callback and timeout have already been stored, so the new
        // timeout has no effect on the running scan.
        if (scanning) {
            return;
        }
        Log.e(tag, "启动BLE搜索");
        bluetoothAdapter.startLeScan(scanCallback);
        // 设置已扫描
        scanning = true;
        // Example: a timeout of 10000 ends the scan about 10 s later through stopBluetoothSearch,
        // ending in onSearchComplete; 0 or -1 never arms the timer.
        if (searchTimeout > 0) {
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopBluetoothSearch();
                }
            }, searchTimeout);
        }
    }

    /**
     * One instance shared by startLeScan and stopLeScan; it forwards every report for a named
     * device, with no filtering of repeats.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // 无名设备不要
            if (device.getName() == null) {
                // A device whose getName() returns null is dropped here and never reaches
                // onDeviceFound.
                return;
            }
            if (null != searchCallback) {
                searchCallback.onDeviceFound(device, rssi, scanRecord);
            }
        }
    };

    /**
     * 设置连接超时，单位毫秒
     *
     * @param timeOverTime 超时时间（单位毫秒）
     */
    public void setConnectTimeout(int timeOverTime) {
        // Zero or a negative value resets to the 20000 ms default. The field is static, so the
        // value applies to every ValberiaSdk instance.
        if (timeOverTime > 0) {
            connectOverTime = timeOverTime;
        } else {
            connectOverTime = 20000;
        }
    }

    /**
     * 连接设备
     *
     * @param scanResult      扫描到的设备参数
     * @param connectCallback 用来返回连接状态
     */
    public void connect(ScanResult scanResult, ConnectCallback connectCallback) {
        // 通信管理已存在且处于工作状态时，只返回当前连接状态
        if (communicationManager != null && CommunicationManager.enabled) {
            // While the manager exists and the static CommunicationManager.enabled flag is set,
            // nothing new is built: a connected device yields DEVICE_CONNECTED_SUCCESS, otherwise
            // DEVICE_CONNECTING, and the connectCallback argument is not saved on this path.
            if (null != this.device && this.device.isConnected()) {
                //表示已经连接，毋需连接
                if (null != this.connectCallback) {
                    this.connectCallback.onConnectStatus(DEVICE_CONNECTED_SUCCESS);
                }
            } else {
                if (null != this.connectCallback) {
                    this.connectCallback.onConnectStatus(DEVICE_CONNECTING);
                }
            }

            return;
        }
        // Stored before the null checks, so a call with a null scanResult still replaces the
        // callback but then returns without reporting anything.
        if (connectCallback != null) {
            this.connectCallback = connectCallback;
        }
        if (null == scanResult) {
            return;
        }
        if (null == scanResult.getDevice()) {
            return;
        }
        BluetoothDevice bluetoothDevice = scanResult.getDevice();
        // Overwrites this.device before support is known; a null result leaves device null, so
        // later commands answer COMMUNICATE_DISCONNECT_FAIL.
        this.device = DeviceFactory.getInstance().createDevice(bluetoothDevice);
        if (this.device == null) {
            Log.e(tag, "创建设备失败");
            if (null != this.connectCallback) {
                this.connectCallback.onConnectStatus(NOT_SUPPORTED_DEVICE);
            }

            return;
        }
        // On failure this.device stays set without a manager, and communicationManager is null, so
        // the next connect call skips the first guard and builds a new device.
        communicationManager = CommunicationFactory.getInstance().createConnection(context, bluetoothDevice, this.device);
        if (communicationManager == null) {
            Log.e(tag, "创建通信方式失败");
            if (null != this.connectCallback) {
                this.connectCallback.onConnectStatus(NO_SUPPORTED_BLUETOOTH_TYPE);
            }

            return;
        }
        Log.e(tag, "创建通信方式成功");
        // The manager is attached before connect is called on the device, and the stored callback
        // is handed to the device for its status reports.
        this.device.setCommunicationManager(communicationManager);
        this.device.connect(this.connectCallback);
    }

    /**
     * 连接设备
     *
     * @param device          目标设备
     * @param connectCallback 用来返回连接状态
     */
    public void connect(BluetoothDevice device, ConnectCallback connectCallback) {
        // 通信管理已存在且处于工作状态时，只返回当前连接状态
        if (communicationManager != null && CommunicationManager.enabled) {
            // Same guard and status choice as the ScanResult overload; the two differ only in
            // where the BluetoothDevice comes from, so a change to one belongs in both.
            if (null != this.device && this.device.isConnected()) {
                //表示已经连接，毋需连接
                if (null != this.connectCallback) {
                    this.connectCallback.onConnectStatus(DEVICE_CONNECTED_SUCCESS);
                }
            } else {
                if (null != this.connectCallback) {
                    this.connectCallback.onConnectStatus(DEVICE_CONNECTING);
                }
            }
            return;
        }
        if (connectCallback != null) {
            this.connectCallback = connectCallback;
        }
        // Only a null device argument returns silently here; the callback has already been stored.
        if (null == device) {
            return;
        }
        this.device = DeviceFactory.getInstance().createDevice(device);
        if (this.device == null) {
            Log.e(tag, "创建设备失败");
            if (null != this.connectCallback) {
                this.connectCallback.onConnectStatus(NOT_SUPPORTED_DEVICE);
            }
            return;
        }
        communicationManager = CommunicationFactory.getInstance().createConnection(context, device, this.device);
        if (communicationManager == null) {
            Log.e(tag, "创建通信方式失败");
            if (null != this.connectCallback) {
                this.connectCallback.onConnectStatus(NO_SUPPORTED_BLUETOOTH_TYPE);
            }
            return;
        }
        Log.e(tag, "创建通信方式成功");
        this.device.setCommunicationManager(communicationManager);
        this.device.connect(this.connectCallback);
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        if (null != device) {
            device.disconnect();
            // communicationManager is not cleared, so whether a later connect builds a new device
            // depends on CommunicationManager.enabled; with the flag still set, it reports
            // DEVICE_CONNECTING to the stored callback instead.
            device = null;
        } else {
            Log.i(tag, "未创建此设备");
        }
    }

    /**
     * 数据传输，获取设备存储的数据
     *
     * @param callback 用来返回数据结果
     */
    public void communicate(CommunicateCallback callback) {
        // The failure is delivered on the caller's thread before this returns; when connected, the
        // callback goes to the device even if it is null.
        if (null != device && device.isConnected()) {
            device.communicate(callback);
        } else {
            if (null != callback) {
                callback.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }

    /**
     * 查询设备状态
     */
    public void queryDeviceState(DeviceStateCallback callback) {
        if (null != device && device.isConnected()) {
            device.getDeviceState(callback);
        } else {
            if (null != callback) {
                callback.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }

    /**
     * 获取设备时间
     *
     * @param callback 用来返回设备时间
     */
    public void getDeviceTime(GetDeviceTimeCallback callback) {
        if (null != device && device.isConnected()) {
            device.getDeviceTime(callback);
        } else {
            if (null != callback) {
                callback.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }

    /**
     * 设置设备时间
     *
     * @param callback 用来返回设置结果
     */
    public void setDeviceTime(SetDeviceTimeCallback callback) {
        if (null != device && device.isConnected()) {
            device.setDeviceTime(callback);
        } else {
            if (null != callback) {
                callback.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }

    /**
     * 获取设备当前电量
     *
     * @param callback 用来返回电量
     */
    public void getDeviceBattery(GetDeviceBatteryCallback callback) {
        if (null != device && device.isConnected()) {
            device.getDeviceBattery(callback);
        } else {
            if (null != callback) {
                callback.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }

    /**
     * 开启实时数据
     *
     * @param callback 用来返回实时数据
     */
    public void startRealtime(RealtimeCallback callback) {
        if (null != device && device.isConnected()) {
            device.startRealtime(callback);
        } else {
            if (null != callback) {
                callback.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }

    /**
     * 关闭实时数据
     */
    public void stopRealtime() {
        // Takes no callback, so with no connected device this is a silent no-op.
        if (null != device && device.isConnected()) {
            device.stopRealtime();
        }
    }

    /**
     * 获取设备固件版本号
     */
    public void getFirmwareVersion(GetFirmwareVersionCallback callback) {
        if (null != device && device.isConnected()) {
            device.getFirmwareVersion(callback);
        } else {
            if (null != callback) {
                callback.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }

    /**
     * 获取SDK版本号
     */
    public void getSdkVersion(GetSdkVersionCallback callback) {
        if (null != callback) {
            callback.onSuccess(SDK_VERSION);
        }
    }

    /**
     * 查询数据状态
     *
     * @param queryDataBack 用来返回数据状态
     */
    public void queryDataStatus(QueryDataStatusCallback queryDataBack) {
        if (null != device && device.isConnected()) {
            device.queryDataStatus(queryDataBack);
        } else {
            if (null != queryDataBack) {
                queryDataBack.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }

    /**
     * 取消连接
     *
     * @param cancelConnectBack 用来返回取消结果
     */
    public void cancelConnect(CancelConnectCallback cancelConnectBack) {
        // Cancelling needs a device that already reports isConnected; during connecting this
        // answers COMMUNICATE_DISCONNECT_FAIL instead of cancelling.
        if (null != device && device.isConnected()) {
            device.cancelConnect(cancelConnectBack);
        } else {
            if (null != cancelConnectBack) {
                cancelConnectBack.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }

    /**
     * 删除数据
     *
     * @param deleteDataBack 用来返回删除结果
     */
    public void deleteData(DeleteDataCallback deleteDataBack) {
        if (null != device && device.isConnected()) {
            // This class itself sends only COMMUNICATE_DISCONNECT_FAIL; any other failure code
            // reaching the callback comes from the device side.
            device.deleteData(deleteDataBack);
        } else {
            if (null != deleteDataBack) {
                deleteDataBack.onFail(COMMUNICATE_DISCONNECT_FAIL);
            }
        }
    }
}
