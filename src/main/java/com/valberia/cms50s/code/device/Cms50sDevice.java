/*
 * Drives a pulse oximeter's byte protocol: each request method sends a command packet with
 * sendData, keeps its callback and a failure code, and, when a callback is held, arms a 5-second
 * timeout that reports failCode unless a reply cancels it. Bytes from onDataReceived are queued
 * and consumed by a ReceiveThread, which reads a type byte and then that type's fixed-length body,
 * and dispatches on it. A download started by communicate runs as a chain of replies: device
 * status, time sync, data status, a header per block, 27-sample PR and SpO2 packets, a verify
 * command and finally a ResultData. The fields are shared by the caller's thread, the receive
 * thread and timer threads, and the mode fields decide how a later reply is handled.
 */
package com.valberia.cms50s.code.device;

import android.util.Log;

import com.valberia.cms50s.code.base.ValberiaDevice;
import com.valberia.cms50s.code.bean.ResultData;
import com.valberia.cms50s.code.bean.ValberiaSdkProfile;
import com.valberia.cms50s.code.callback.CancelConnectCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.CommunicateFailCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.DeviceStateCallback;
import com.valberia.cms50s.code.callback.GetDeviceBatteryCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.GetFirmwareVersionCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;
import com.valberia.cms50s.code.tools.ByteCodec;
import com.valberia.cms50s.code.tools.DataParser;
import com.valberia.cms50s.code.tools.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Cms50sDevice extends ValberiaDevice {

    /**
     * Tag passed to Log for this class's log lines.
     */
    private String tag = "CMS50S";

    /**
     * Kept across calls and replaced only by a non-null argument, so passing null reuses the
     * callback of an earlier call; the other callback fields follow the same rule.
     */
    private CommunicateCallback communicateCallback;

    /**
     * Low 7 bits of byte 5 of the latest 0xEF reply; during a download a value of 0 stops the
     * chain after the data status step.
     */
    private int sensorFlag = 0;

    /**
     * Read by the timeout task only when it fires, so it reports the code set by the latest step,
     * not the one in force when the timer was armed.
     */
    private int failCode = 0;

    /**
     * Hex text of the 8 bytes in a 0xCF reply; reset to null at download start, so a download ends
     * with null unless that reply was handled first.
     */
    private String checkCode;
    /**
     * Block number passed to getDataBlockCommand: in the shown flow 0 is the PR block and 1 the
     * SpO2 block, and it returns to 0 when the SpO2 block ends.
     */
    private int blockIndex = 0;
    /**
     * Sample count taken from the header with package id 0; the SpO2 block reuses it because
     * headers with id 1 do not update it.
     */
    private int sampleLength = 0;
    /**
     * Both sample arrays are sized sampleLength when their block header arrives and stay null if
     * it never does.
     */
    private int[] prData = null;
    private int[] spo2Data = null;
    /**
     * Number of 27-sample packets received so far in the current block; packet n fills indexes
     * n*27 up to n*27+26.
     */
    private int blockOffset = 0;
    /**
     * Built from the latest 0xD0 header, so it holds the SpO2 block's start time when both headers
     * arrive.
     */
    private String startTime;
    /**
     * The four status values are the low 7 bits of bytes 2 to 5 of a 0xFE reply.
     */
    private int electricStatus = 0;
    private int chargeStatus = 0;
    private int probeStatus = 0;
    private int storageStatus = 0;

    private DeviceStateCallback deviceStateCallback;
    private GetDeviceTimeCallback getDeviceTimeCallback;
    private SetDeviceTimeCallback setDeviceTimeCallback;
    private GetDeviceBatteryCallback batteryCallback;
    private GetFirmwareVersionCallback firmwareVersionCallback;
    private QueryDataStatusCallback queryDataStatusCallback;
    private CancelConnectCallback cancelConnectCallback;
    private DeleteDataCallback deleteDataCallback;
    private RealtimeCallback realtimeCallback;
    /**
     * Heartbeat timer for realtime mode; null when no heartbeat is scheduled.
     */
    private Timer realtimeTimer;

    /**
     * 0 routes a 0xF3 reply into the download chain, 1 reports it to setDeviceTimeCallback, and -1
     * ignores it.
     */
    private int setTimeState = -1; //设置设备日历时钟
    /**
     * 0 lets an 0xEF reply drive the download, 1 reports it to queryDataStatusCallback, and -1
     * matches neither branch.
     */
    private int queryState = -1; //数据校验查询
    /**
     * Only 1 makes an 0xFF reply be handled; no shown code resets it afterwards.
     */
    private int cancelState = -1; //取消连接
    /**
     * 0 reports a 0xFE reply to deviceStateCallback, 1 treats it as the first step of a download.
     */
    private int stateMode = -1; //获取设备状态

    /**
     * Set once a 0xFE reply accepts a download and cleared on completion, stop, timeout or
     * disconnect; while true, communicate, deleteData, startRealtime and stopRealtime return at
     * once.
     */
    private boolean communicating = false;
    /**
     * Filled by onDataReceived on the caller's thread and drained by the receive thread; the
     * concurrent queue lets both sides touch it without locking.
     */
    private ConcurrentLinkedQueue<Byte> byteQueue = new ConcurrentLinkedQueue<>();
    /**
     * An 0xEF reply takes its data status branches only while this is true, and handling one
     * clears it, so each request gets at most one answer.
     */
    protected boolean waitingResponse = false;

    /**
     * Created on the first received bytes and dropped by cancelProcessThread, so the next
     * onDataReceived starts a fresh thread.
     */
    public ReceiveThread receiveThread = null;



    /**
     * Copies one PR packet into prData at blockOffset*27, or only the remainder for the last
     * packet. Example with sampleLength 60: packets fill 0..26, 27..53 and 54..59; after the
     * third, 3*27 = 81 >= 60, so blockIndex becomes 1 and the SpO2 block is requested.
     */
    private void receivePrData(byte[] bytes) {
        short[] prDatas = DataParser.parseSamples(bytes);
        if (prData != null && (blockOffset + 1) * 27 < prData.length) {
            for (int i = blockOffset * 27; i < (blockOffset + 1) * 27; i++) {
                prData[i] = prDatas[i - blockOffset * 27];
            }
        } else if (prData != null){
            for (int i = blockOffset * 27; i < prData.length; i++) {
                prData[i] = prDatas[i - blockOffset * 27];
            }
        }
        // The offset advances even when prData is null, so block completion still follows the
        // packet count.
        blockOffset++;
        // A zero sampleLength never ends the block here; the header handler deals with empty data.
        if (blockOffset * 27 >= sampleLength && sampleLength != 0) {
            blockOffset = 0;
            blockIndex++;
            sendData(PacketBuilder.getDataBlockCommand(blockIndex));
        }
    }

    /**
     * Same chunking as receivePrData, but each sample keeps only its low 7 bits, so values lie in
     * 0..127.
     */
    private void receiveSpo2Data(byte[] bytes) {
        short[] spo2Datas = DataParser.parseSamples(bytes);
        if (spo2Data != null && (blockOffset + 1) * 27 < spo2Data.length) {
            for (int i = blockOffset * 27; i < (blockOffset + 1) * 27; i++) {
                spo2Data[i] = spo2Datas[i - blockOffset * 27] & 0x7f;
            }
        } else if (spo2Data != null) {
            for (int i = blockOffset * 27; i < spo2Data.length; i++) {
                spo2Data[i] = spo2Datas[i - blockOffset * 27] & 0x7f;
            }
        }
        blockOffset++;
        // The SpO2 block is the last one, so finishing it resets both counters for the next
        // download.
        if (blockOffset * 27 >= sampleLength && sampleLength != 0) {
            //sampling completed
            blockIndex = 0;
            blockOffset = 0;
            // Samples are narrowed to one byte each, which keeps all values unchanged because they
            // were masked to 7 bits.
            byte[] spo2Bytes = new byte[sampleLength];
            int copyLength = spo2Data == null ? 0 : Math.min(sampleLength, spo2Data.length);
            for (int i = 0; i < copyLength; i++) {
                spo2Bytes[i] = (byte) spo2Data[i];
            }
            // The verify command carries the ByteCodec encoding of the SpO2 bytes; any 0xCF reply
            // sets checkCode on the receive thread.
            sendData(PacketBuilder.getVerifyCommand(ByteCodec.encode(spo2Bytes)));
            // completeSampling stops the receive thread, so only a 0xCF reply handled within this
            // 500 ms wait ends up in the result; sleeping on a new thread keeps the receive thread
            // reading meanwhile.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        completeSampling();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Ends a download: clears the queue, clears communicating, cancels the timeout and the receive
     * thread, then hands the collected fields to communicateCallback; with no data the arrays and
     * strings are whatever the 0xFE step reset them to.
     */
    private void completeSampling() {
        if (byteQueue != null) {
            byteQueue.clear();
        }
        communicating = false;
        cancelTimer();
        cancelProcessThread();
        ResultData resultData = new ResultData();
        resultData.setCheckCode(checkCode);
        resultData.setLength(sampleLength);
        resultData.setStartTime(startTime);
        resultData.setSpo2Data(spo2Data);
        resultData.setPrData(prData);
        if (communicateCallback != null) {
            communicateCallback.onSuccess(resultData);
        }
    }

    /**
     * Replaces any pending timeout with a single 5000 ms task. On expiry it clears the queue, ends
     * communication, stops the receive thread and calls onFail with the current failCode; with a
     * null callback the task does nothing.
     */
    private void startTimeout(CommunicateFailCallback callback) {
        cancelTimer();
        // A new timer is created only when the inherited timer field is null once cancelTimer has
        // run.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (callback != null) {
                        if (byteQueue != null) {
                            byteQueue.clear();
                        }
                        communicating = false;
                        cancelProcessThread();
                        callback.onFail(failCode);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Stops the receive thread, heartbeat and timeout before the link, so no queued reply or timer
     * fires a callback after disconnecting.
     */
    @Override
    public void disconnect() {
        communicating = false;
        cancelProcessThread();
        stopRealtimeTimer();
        cancelTimer();
        if (communicationManager != null) {
            communicationManager.disconnect();
        }
    }

    /**
     * 通讯
     * @param callback
     */
    @Override
    public void communicate(final CommunicateCallback callback) {
        // Requests device status with stateMode 1, so the 0xFE reply starts the download rather
        // than reporting the status. communicating is only set once that reply is accepted, so a
        // second call before it arrives sends the request again.
        if (communicating) {
            return;
        }
        stateMode = 1;
        if (callback != null) {
            communicateCallback = callback;
        }
        sendData(PacketBuilder.getDeviceStatusCommand());
        failCode = ValberiaSdkProfile.COMMUNICATE_SYSTEM_FAIL;
        if (communicateCallback != null) {
            startTimeout(communicateCallback);
        }
    }

    /**
     * 查询设备上的数据状态
     * @param callback
     */
    @Override
    public void queryDataStatus(QueryDataStatusCallback callback) {
        // Sets waitingResponse so the 0xEF reply is acted on; with queryState 1 a reply whose byte
        // 2 has bit 0 clear gives onSuccess(1), and bit 0 set gives onSuccess(0).
        if (callback != null) {
            queryDataStatusCallback = callback;
        }
        waitingResponse = true;
        sendData(PacketBuilder.getDataStatusCommand());
        queryState = 1;
        failCode = ValberiaSdkProfile.COMMUNICATE_DEVICE_STATE_FAIL;
        if (queryDataStatusCallback != null) {
            startTimeout(queryDataStatusCallback);
        }
    }

    /**
     * 取消连接
     * @param callback
     */
    @Override
    public void cancelConnect(CancelConnectCallback callback) {
        // A status 0 in the 0xFF reply calls communicationManager.cancel() and leaves the callback
        // uncalled; any other status gives onFail(1).
        if (callback != null) {
            cancelConnectCallback = callback;
        }
        sendData(PacketBuilder.getCancelConnectCommand());
        cancelState = 1;
        failCode = ValberiaSdkProfile.DEVICE_CANCEL_CONNECT_FAIL;
        if (cancelConnectCallback != null) {
            startTimeout(cancelConnectCallback);
        }
    }

    /**
     * stateMode 0 makes the 0xFE reply go to deviceStateCallback with its four status values.
     */
    @Override
    public void getDeviceState(DeviceStateCallback callback) {
        if (callback != null) {
            deviceStateCallback = callback;
        }
        stateMode = 0;
        sendData(PacketBuilder.getDeviceStatusCommand());
        failCode = ValberiaSdkProfile.COMMUNICATE_SYSTEM_FAIL;
        if (deviceStateCallback != null) {
            startTimeout(deviceStateCallback);
        }
    }

    /**
     * 获取设备时间
     * @param callback
     */
    @Override
    public void getDeviceTime(GetDeviceTimeCallback callback) {
        // The 0xF9 reply is turned into text by DataParser.parseDeviceTime and passed to
        // onSuccess.
        if (callback != null) {
            getDeviceTimeCallback = callback;
        }
        sendData(PacketBuilder.getDeviceTimeCommand());
        failCode = ValberiaSdkProfile.COMMUNICATE_DEVICE_TIME_FAIL;
        if (getDeviceTimeCallback != null) {
            startTimeout(getDeviceTimeCallback);
        }
    }

    /**
     * 设置设备时间
     * @param callback
     */
    @Override
    public void setDeviceTime(SetDeviceTimeCallback callback) {
        // With setTimeState 1 the 0xF3 reply gives onSuccess(0) for status 0 and onSuccess(1) for
        // any other status; neither case calls onFail.
        if (callback != null) {
            setDeviceTimeCallback = callback;
        }
        sendData(PacketBuilder.getTimeSyncCommand());
        setTimeState = 1;
        failCode = ValberiaSdkProfile.COMMUNICATE_SETTIME_FAIL;
        if (setDeviceTimeCallback != null) {
            startTimeout(setDeviceTimeCallback);
        }
    }

    /**
     * 获取设备电池状态
     * @param callback
     */
    @Override
    public void getDeviceBattery(GetDeviceBatteryCallback callback) {
        // The 0xF6 reply passes the low 7 bits of its byte 1 as the battery value.
        if (callback != null) {
            batteryCallback = callback;
        }
        sendData(PacketBuilder.getBatteryCommand());
        failCode = ValberiaSdkProfile.COMMUNICATE_DEVICE_BATTERY_FAIL;
        if (batteryCallback != null) {
            startTimeout(batteryCallback);
        }
    }

    /**
     * 获取设备固件版本号
     * @param callback
     */
    @Override
    public void getFirmwareVersion(GetFirmwareVersionCallback callback) {
        // The 0xF2 reply is parsed by DataParser.parseFirmwareVersion before onSuccess.
        if (callback != null) {
            firmwareVersionCallback = callback;
        }
        sendData(PacketBuilder.getFirmwareVersionCommand());
        failCode = ValberiaSdkProfile.COMMUNICATE_DEVICE_FIRMWARE_VERSION_FAIL;
        if (firmwareVersionCallback != null) {
            startTimeout(firmwareVersionCallback);
        }
    }

    /**
     * 删除数据
     * @param callback
     */
    @Override
    public void deleteData(DeleteDataCallback callback) {
        // Refused while a download is running, like the realtime requests.
        if (communicating) {
            return;
        }
        if (callback != null) {
            deleteDataCallback = callback;
        }
        // Deleting takes two steps. This request is answered by 0xD1 with status 0, and the
        // receive thread then sends getDeleteDataCommand(1).
        sendData(PacketBuilder.getDeleteDataCommand(0));
        // This failure code covers the first step; the 0xD1 handler switches it to
        // COMMUNICATE_DELETE_SPO2_FAIL for the second.
        failCode = ValberiaSdkProfile.COMMUNICATE_DELETE_PR_FAIL;
        if (deleteDataCallback != null) {
            startTimeout(deleteDataCallback);
        }
    }

    /**
     * 开始实时测量
     * @param callback
     */
    @Override
    public void startRealtime(RealtimeCallback callback) {
        // Sends realtime command 0, blocks the calling thread for a second, then sends command 1,
        // so callers must not invoke it on a thread that cannot wait.
        if (communicating) {
            return;
        }
        if (callback != null) {
            realtimeCallback = callback;
        }
        Log.e(tag, "开始实时");
        sendData(PacketBuilder.getRealtimeCommand(0));
        sleepMillis(1000);
        sendData(PacketBuilder.getRealtimeCommand(1));
        failCode = ValberiaSdkProfile.COMMUNICATE_START_REALTIME_FAIL;
        if (realtimeCallback != null) {
            startTimeout(realtimeCallback);
        }
        // The heartbeat timer is created only once, so repeated starts do not stack heartbeats; it
        // first fires after 5500 ms and then every 4500 ms until stopRealtimeTimer.
        if (realtimeTimer == null) {
            realtimeTimer = new Timer();
            realtimeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendData(PacketBuilder.getHeartbeatCommand());
                }
            }, 5500, 4500);
        }
    }

    /**
     * 停止实时测量
     */
    @Override
    public void stopRealtime() {
        // Command 127 asks the device to stop; the resulting 0xEB 0x7F reply stops the heartbeat
        // and reports onRealtimeEnd.
        if (communicating) {
            return;
        }
        sendData(PacketBuilder.getRealtimeCommand(127)); //stop realtime waveform
        failCode = ValberiaSdkProfile.COMMUNICATE_STOP_REALTIME_FAIL;
        if (realtimeCallback != null) {
            startTimeout(realtimeCallback);
        }
    }

    /**
     * Bytes may arrive in any split; the queue joins them, and the receive thread reads packets
     * across chunk boundaries.
     */
    @Override
    public void onDataReceived(byte[] bytes) {
        if (byteQueue != null) {
            for (int i = 0; i < bytes.length; i++) {
                byteQueue.offer(bytes[i]);
            }
        }
        if (receiveThread == null) {
            receiveThread = new ReceiveThread(byteQueue);
            receiveThread.start();
        }
    }

    /**
     * Clearing the queue first drops any half-read packet, so the next thread starts on a fresh
     * type byte.
     */
    @Override
    public void cancelProcessThread() {
        if (byteQueue != null) {
            byteQueue.clear();
        }
        if (receiveThread != null) {
            receiveThread.stopReading();
            receiveThread = null;
        }
    }

    /**
     * Cancels the heartbeat and nulls the field so startRealtime can schedule a new one.
     */
    public void stopRealtimeTimer() {
        if (realtimeTimer != null) {
            realtimeTimer.cancel();
            realtimeTimer = null;
        }
    }

    /**
     * An interrupt ends the wait early and is only printed.
     */
    protected void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the queue it reads and a 128-byte buffer whose index 0 is the packet type; the longest
     * body read here reaches index 28.
     */
    public class ReceiveThread extends Thread {
        private ConcurrentLinkedQueue<Byte> queue;
        private volatile boolean running = false;
        private byte[] buffer = new byte[128];

        public ReceiveThread(ConcurrentLinkedQueue<Byte> queue) {
            this.queue = queue;
            running = true;
        }

        /**
         * Loops while running, polling the queue instead of blocking. A type byte with no case is
         * dropped, so the next byte is tried as a type. Every readBytes call is followed by a
         * running check because a stopped read returns with the buffer partly filled.
         */
        @Override
        public void run() {
            while (running) {
                if (queue == null || queue.isEmpty()) {
                    continue;
                }
                readBytes(buffer, 0, 1);
                if (!running) {
                    return;
                }
                switch (buffer[0]) {
                    case (byte) 0xEF: //-------数据状态-------
                        readBytes(buffer, 1, 7);
                        if (!running) {
                            return;
                        }

                        // Stored before the branches so the download step below can test it.
                        sensorFlag = (buffer[5] & 0x7f);

                        // With bit 0 of byte 1 set, the download ends, the receive thread and
                        // timeout are stopped and no callback is told.
                        if ((buffer[1] & 0x01) == 1) {
                            communicating = false;
                            waitingResponse = false;
                            cancelProcessThread();
                            cancelTimer();
                        } else if ((buffer[2] & 0x01) != 1) {
                            if (waitingResponse) {
                                waitingResponse = false;
                                if (queryState == 0) {
                                    completeSampling();
                                } else if (queryState == 1) {
                                    if (queryDataStatusCallback != null) {
                                        cancelTimer();
                                        queryDataStatusCallback.onSuccess(1);
                                    }
                                }
                            }
                        } else {
                            // Replies that arrive when no request is waiting are skipped.
                            if (!waitingResponse) {
                                continue;
                            }
                            waitingResponse = false;
                            if (queryState != 0) {
                                if (queryState == 1) {
                                    if (queryDataStatusCallback != null) {
                                        cancelTimer();
                                        queryDataStatusCallback.onSuccess(0);
                                    }
                                }
                                break;
                            }
                            // With sensorFlag 0 nothing is sent and the timeout armed at the 0xF3
                            // step is still running, so the download fails with
                            // COMMUNICATE_DEVICE_STATE_FAIL after 5 s.
                            if (sensorFlag == 0) {
                                break;
                            }
                            sendData(PacketBuilder.getDataBlockCommand(blockIndex));
                            failCode = ValberiaSdkProfile.COMMUNICATE_CONTINUES_PR_INFO_FAIL;
                            if (communicateCallback != null) {
                                startTimeout(communicateCallback);
                            }
                        }
                        break;
                    case (byte) 0xD2: //--------PR数据-------
                        readBytes(buffer, 1, 28);
                        if (!running) {
                            return;
                        }
                        // Each data packet restarts the 5 s window; failCode is left as set when
                        // the block was requested.
                        if (communicateCallback != null) {
                            startTimeout(communicateCallback);
                        }
                        receivePrData(buffer);
                        break;
                    case (byte) 0xD3: //--------SpO2数据-------
                        readBytes(buffer, 1, 28);
                        if (!running) {
                            return;
                        }
                        if (communicateCallback != null) {
                            startTimeout(communicateCallback);
                        }
                        receiveSpo2Data(buffer);
                        break;
                    case (byte) 0xD0: //---------包绪号和数据起始时间--------
                        readBytes(buffer, 1, 13);
                        if (!running) {
                            return;
                        }
                        // Package id is the low 2 bits of byte 1: 0 is the PR header, 1 the SpO2
                        // header.
                        int packageId = buffer[1] & 0x03;
                        // Year is stored as an offset: byte 2 = 0x18 (24) gives 2024.
                        int year = (buffer[2] & 0x7f) + 2000;
                        int month = buffer[3] & 0x0f;
                        int day = buffer[4] & 0x1f;
                        int hour = buffer[5] & 0x1f;
                        int minute = buffer[6] & 0x3f;
                        int second = buffer[7] & 0x3f;
                        // Fields are joined with "-", a space and ":" into date and time.
                        startTime = DataParser.formatTimeField(year) + "-" + DataParser.formatTimeField(month) + "-" + DataParser.formatTimeField(day) + " " +
                                DataParser.formatTimeField(hour) + ":" + DataParser.formatTimeField(minute) + ":" + DataParser.formatTimeField(second);
                        if (packageId == 0) {
                            // Length is three 7-bit groups, lowest first: bytes 0x10, 0x02, 0x00
                            // give 16 + 2*128 = 272 samples.
                            sampleLength = ((buffer[10] & 0x7f) |
                                    ((buffer[11] & 0x7f) << 7) |
                                    ((buffer[12] & 0x7f) << 14));
                        }
                        Log.e(tag, "sampleDataLength = " + sampleLength);
                        // A zero length on the first header means no stored data: blockIndex goes
                        // from 0 to 1, matches the check, is reset and the download completes
                        // empty.
                        if (blockIndex <= 0 && sampleLength == 0) { // 空数据，blockIndex ==> 1
                            blockIndex++;
                            if (blockIndex == 1) {
                                // 无数据
                                blockIndex = 0;
                                completeSampling();
                                break;
                            }
                            sendData(PacketBuilder.getDataBlockCommand(blockIndex));
                            failCode = ValberiaSdkProfile.COMMUNICATE_CONTINUES_SPO2_INFO_FAIL;
                            if (communicateCallback != null) {
                                startTimeout(communicateCallback);
                            }
                            break;
                        }
                        // Package ids 2 and 3 send nothing, so the running timeout later reports
                        // the current failCode.
                        switch (packageId) {
                            case 0:
                                // The array is allocated before the request so receivePrData has a
                                // target for the first packet.
                                prData = new int[sampleLength];
                                sendData(PacketBuilder.getPrDataCommand(0, 0));
                                failCode = ValberiaSdkProfile.COMMUNICATE_CONTINUES_PR_FAIL;
                                if (communicateCallback != null) {
                                    startTimeout(communicateCallback);
                                }
                                break;
                            case 1:
                                spo2Data = new int[sampleLength];
                                sendData(PacketBuilder.getSpo2DataCommand(0, 0));
                                failCode = ValberiaSdkProfile.COMMUNICATE_CONTINUES_SPO2_FAIL;
                                if (communicateCallback != null) {
                                    startTimeout(communicateCallback);
                                }
                                break;
                        }
                        break;
                    case (byte) 0xD1: //--------删除数据返回-------
                        readBytes(buffer, 1, 3);
                        if (!running) {
                            return;
                        }
                        // Status 0 in byte 1 means the first delete step finished; the timeout is
                        // armed even if deleteDataCallback is null, in which case it does nothing
                        // on expiry.
                        if (buffer[1] == 0x00) {
                            sendData(PacketBuilder.getDeleteDataCommand(1));
                            failCode = ValberiaSdkProfile.COMMUNICATE_DELETE_SPO2_FAIL;
                            startTimeout(deleteDataCallback);
                        } else if (buffer[1] == 0x01) {
                            cancelTimer();
                            if (buffer[2] == 0x00) {
                                if (deleteDataCallback != null) {
                                    deleteDataCallback.onSuccess(0);
                                }
                            } else if (buffer[2] == 0x01) {
                                if (deleteDataCallback != null) {
                                    deleteDataCallback.onSuccess(1);
                                }
                            }
                        }
                        break;
                    case (byte) 0xFF: //---------取消连接返回-----------
                        readBytes(buffer, 1, 2);
                        if (!running) {
                            return;
                        }
                        // Replies not requested through cancelConnect are read and discarded.
                        if (cancelState != 1) {
                            break;
                        }
                        // The timeout is cancelled before the status check, so neither outcome can
                        // later be reported as a timeout failure.
                        cancelTimer();
                        if (cancelConnectCallback != null) {
                            if (buffer[1] == 0x00) {
                                if (communicationManager != null) {
                                    communicationManager.cancel();
                                }
                            } else {
                                cancelConnectCallback.onFail(1);
                            }
                        }
                        break;
                    case (byte) 0xCF: //-------校验码-------
                        readBytes(buffer, 1, 9);
                        if (!running) {
                            return;
                        }
                        // Bytes 1 to 8 form the code; byte 9 is read to consume the packet and not
                        // used.
                        byte[] checkBytes = new byte[8];
                        for (int i = 0; i < 8; i++) {
                            checkBytes[i] = buffer[i + 1];
                        }
                        checkCode = Utils.bytesToHexString(checkBytes);
                        break;
                    case (byte) 0xF3: //--------设置日历时钟返回--------
                        readBytes(buffer, 1, 2);
                        if (!running) {
                            return;
                        }
                        // In a download the time sync reply leads to the data status request;
                        // waitingResponse must be set so the 0xEF answer is handled.
                        if (setTimeState == 0) {
                            waitingResponse = true;
                            sendData(PacketBuilder.getDataStatusCommand());
                            failCode = ValberiaSdkProfile.COMMUNICATE_DEVICE_STATE_FAIL;
                            if (communicateCallback != null) {
                                startTimeout(communicateCallback);
                            }
                        } else if (setTimeState == 1) {
                            if (setDeviceTimeCallback != null) {
                                if (buffer[1] == 0x00) {
                                    cancelTimer();
                                    setDeviceTimeCallback.onSuccess(0);
                                } else {
                                    cancelTimer();
                                    setDeviceTimeCallback.onSuccess(1);
                                }
                            }
                        }
                        break;
                    case (byte) 0xF9: //---------读取设备时间-----------
                        readBytes(buffer, 1, 9);
                        if (!running) {
                            return;
                        }
                        String deviceTime = DataParser.parseDeviceTime(buffer);
                        if (getDeviceTimeCallback != null) {
                            cancelTimer();
                            getDeviceTimeCallback.onSuccess(deviceTime);
                        }
                        break;
                    case (byte) 0xF2: //---------读取仪器当前固件版本号-----------
                        readBytes(buffer, 1, 7);
                        if (!running) {
                            return;
                        }
                        String firmwareVersion = DataParser.parseFirmwareVersion(buffer);
                        if (firmwareVersionCallback != null) {
                            cancelTimer();
                            firmwareVersionCallback.onSuccess(firmwareVersion);
                        }
                        break;
                    case (byte) 0xF6: //---------电池电量-----------
                        readBytes(buffer, 1, 2);
                        if (!running) {
                            return;
                        }
                        // Only the low 7 bits are kept, giving 0..127.
                        int battery = buffer[1] & 0x7f;
                        if (batteryCallback != null) {
                            cancelTimer();
                            batteryCallback.onSuccess(battery);
                        }
                        break;
                    case (byte) 0xFE: //-------设备3个状态和电池状态-----
                        readBytes(buffer, 1, 12);
                        if (!running) {
                            return;
                        }
                        electricStatus = buffer[2] & 0x7f;
                        chargeStatus = buffer[3] & 0x7f;
                        probeStatus = buffer[4] & 0x7f;
                        storageStatus = buffer[5] & 0x7f;
                        // stateMode is not reset afterwards, so any later 0xFE reply is handled in
                        // the same mode.
                        if (stateMode == 0) { //Get the status of the device
                            if (deviceStateCallback != null) {
                                cancelTimer();
                                deviceStateCallback.onDeviceStatus(electricStatus, chargeStatus, probeStatus, storageStatus);
                            }
                        } else if (stateMode == 1) {
                            // A finger in the probe refuses the download with failure code 16 and
                            // leaves every download field as it was.
                            if ((probeStatus == ValberiaSdkProfile.DEVICE_PROBE_NORMAL)
                                    || (probeStatus == ValberiaSdkProfile.DEVICE_PROBE_NORMAL_IDENTIFIED_FINGER)) {
                                if (communicateCallback != null) {
                                    cancelTimer();
                                    communicateCallback.onFail(16);
                                }
                                break;
                            }
                            // All download fields are reset here, so nothing from an earlier
                            // download leaks into this ResultData.
                            blockOffset = 0;
                            checkCode = null;
                            startTime = null;
                            blockIndex = 0;
                            sampleLength = 0;
                            spo2Data = null;
                            prData = null;
                            communicating = true;
                            sendData(PacketBuilder.getTimeSyncCommand());
                            // These two values route the coming 0xF3 and 0xEF replies into the
                            // download chain.
                            setTimeState = 0;
                            queryState = 0;
                            failCode = ValberiaSdkProfile.COMMUNICATE_SETTIME_FAIL;
                            // Without a callback no timeout is armed, so a download that stalls
                            // never ends by itself.
                            if (communicateCallback == null) {
                                continue;
                            }
                            startTimeout(communicateCallback);
                        }
                        break;
                    case (byte) 0xEB: //-------实时数据------
                        // Byte 1 is the subtype and decides how many more bytes are read; subtypes
                        // other than 0x00, 0x01 and 0x7F read nothing more, so the rest of such a
                        // packet is taken as type bytes.
                        readBytes(buffer,1, 1);
                        if (!running) {
                            return;
                        }
                        if (buffer[1] == 0x00) { //Real-time waveform
                            readBytes(buffer,2, 4);
                            if (!running) {
                                return;
                            }
                            if (realtimeCallback != null) {
                                startTimeout(realtimeCallback);
                            }
                            //解析数据
                            int[] waveValues = new int[8];
                            int wave;
                            // Low nibble of byte 2 is capped at 8: byte 2 = 0x4B gives nibble 11,
                            // so wave 8, and bit 6 set gives waveValues[3] = 1.
                            if (((buffer[2] & 0x0f)) >= 8) {
                                wave = 8;
                            } else {
                                wave = buffer[2] & 0x0f;
                            }
                            waveValues[0] = wave;
                            waveValues[1] = (buffer[2] & 0x10) >> 4;
                            waveValues[2] = (buffer[2] & 0x20) >> 5;
                            waveValues[3] = (buffer[2] & 0x40) >> 6;
                            waveValues[4] = buffer[3] & 0x7f;
                            waveValues[5] = buffer[4] & 0x0f;
                            waveValues[6] = (buffer[4] & 0x10) >> 4;
                            waveValues[7] = buffer[4] & 0x20;
                            if (realtimeCallback != null) {
                                // Only five of the eight values are passed, in the order wave, bit
                                // 6 of byte 2, byte 3's low 7 bits, byte 4's low nibble and bit 4
                                // of byte 4.
                                realtimeCallback.onRealtimeWaveData(waveValues[0], waveValues[3], waveValues[4], waveValues[5], waveValues[6]);
                            }
                        } else if (buffer[1] == 0x01) { //Heart rate value and SpO2
                            readBytes(buffer,2, 6);
                            if (!running) {
                                return;
                            }
                            if (realtimeCallback != null) {
                                startTimeout(realtimeCallback);
                            }
                            //解析数据
                            int[] spo2Values = new int[4];
                            // Bit 0 of byte 2 is a flag; bit 1 of byte 2 shifted left 6 becomes
                            // bit 7 of the next value.
                            spo2Values[0] = buffer[2] & 0x01;
                            // Byte 3 = 0x05 with byte 2 = 0x02 gives 5 + 0x80 = 133; values
                            // outside 1..254 become -1.
                            spo2Values[1] = ((buffer[3] & 0x7f) + ((buffer[2] << 6) & 0x80));
                            if (spo2Values[1] > 254 || spo2Values[1] <= 0) {
                                spo2Values[1] = -1;
                            }
                            // Byte 4's low 7 bits are valid only in 1..99; for example 100 becomes
                            // -1.
                            spo2Values[2] = buffer[4] & 0x7f;
                            if (spo2Values[2] >= 100 || spo2Values[2] <= 0) {
                                spo2Values[2] = -1;
                            }
                            // Byte 5 plus byte 6 shifted by 7: 0x10 and 0x02 give 16 + 256 = 272;
                            // outside 1..2200 becomes -1.
                            spo2Values[3] = (buffer[5] & 0xff) + ((buffer[6] & 0xff) << 7);
                            if (spo2Values[3] > 2200 || spo2Values[3] <= 0) {
                                spo2Values[3] = -1;
                            }
                            if (realtimeCallback != null) {
                                // The callback takes the values in the order index 2, 1, 0, 3, not
                                // in array order.
                                realtimeCallback.onSpo2Data(spo2Values[2], spo2Values[1], spo2Values[0], spo2Values[3]);
                            }
                        } else if (buffer[1] == 0x7f) { // stop
                            readBytes(buffer, 2, 1);
                            if (!running) {
                                return;
                            }
                            // The stop reply tears down the heartbeat, the receive thread and the
                            // timeout before reporting the end.
                            stopRealtimeTimer();
                            cancelProcessThread();
                            cancelTimer();
                            if (realtimeCallback != null) {
                                realtimeCallback.onRealtimeEnd();
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Fills buffer from startIndex for count bytes, waiting in a loop until each byte is
         * queued. If running is cleared it returns early with the buffer partly filled, which is
         * why every caller checks running right after it.
         */
        public void readBytes(byte[] buffer, int startIndex, int count) {
            for (int i = startIndex; i < (count + startIndex); ) {
                if (!running) {
                    return;
                }
                if (queue != null && !queue.isEmpty()) {
                    buffer[i] = queue.poll();
                    i++;
                }
            }
        }

        /**
         * The flag is volatile so the loop and readBytes see it from the thread that calls this;
         * the thread ends at its next check rather than at once.
         */
        public void stopReading() {
            running = false;
        }
    }



}
