/*
 * Integer codes and the SDK version string shared by the SDK; ValberiaSdk implements this
 * interface so it can use the names unqualified. The codes fall into groups: search errors,
 * connect status, communication failures, and device storage, battery, probe and charge states.
 * Values repeat across groups, with 0x00 used by seven constants, so a code has meaning only
 * together with the callback or field that delivered it. In the state groups 0x7F marks not
 * supported or unknown, except for battery, where it means very low.
 */
package com.valberia.cms50s.code.bean;

/**
 * SDK 使用的常量
 */
public interface ValberiaSdkProfile {
    /**
     * 蓝牙搜索过程中的一些错误码
     */
    // 设备不支持蓝牙
    int NO_BLUETOOTH = 0x00;
    // 蓝牙处于关闭状态，请先打开蓝牙
    int BLUETOOTH_CLOSE = 0x01;

    /**
     * 蓝牙连接过程中的一些错误码
     */
    // 不支持的蓝牙设备
    int NOT_SUPPORTED_DEVICE = 0x00;
    // 不支持此蓝牙类型
    int NO_SUPPORTED_BLUETOOTH_TYPE = 0x01;

    // 机器处于断开连接状态
    int STATE_DISCONNECTED = 0x02;
    // 机器处于连接状态
    int STATE_CONNECTED = 0x03;
    // 扫描到服务
    int SERVICE_FOUND = 0x04;
    // 没有找到服务
    int NO_SERVICE_FOUND = 0x05;
    // 开启Notify成功
    int NOTIFY_SUCCESS = 0x06;
    // 开启Notify失败
    int NOTIFY_FAILED = 0x07;
    // 机器异常断开连接
    int STATE_ABNORMAL_DISCONNECTED = 0x08;

    // 取消连接成功
    int STATE_CANCEL_CONNECT = 0x09;
    // 机器正在连接
    int DEVICE_CONNECTING = 0x0A;
    // 机器已连接
    int DEVICE_CONNECTED_SUCCESS = 0x0B;

    /**
     * 蓝牙数据通信过程中的一些错误码
     */
    int COMMUNICATE_DISCONNECT_FAIL = 0x00;
    /**
     * These continue from COMMUNICATE_DISCONNECT_FAIL at 0x00, one code per device operation up to
     * 0x0F; DEVICE_STORAGE_COMMUNICATE_FAIL takes 0x10 next.
     */
    int COMMUNICATE_SETTIME_FAIL = 0x01;
    int COMMUNICATE_CLOSE_STORAGE_FAIL = 0x02;
    int COMMUNICATE_DEVICE_STATE_FAIL = 0x03;
    int COMMUNICATE_CONTINUES_PR_INFO_FAIL = 0x04;
    int COMMUNICATE_CONTINUES_SPO2_INFO_FAIL = 0x05;
    /**
     * PR and SpO2 each have their own info, data and delete failure codes.
     */
    int COMMUNICATE_CONTINUES_PR_FAIL = 0x06;
    int COMMUNICATE_CONTINUES_SPO2_FAIL = 0x07;
    int COMMUNICATE_DELETE_PR_FAIL = 0x08;
    int COMMUNICATE_DELETE_SPO2_FAIL = 0x09;
    int COMMUNICATE_SYSTEM_FAIL = 0x0A;
    int COMMUNICATE_DEVICE_TIME_FAIL = 0x0B;
    int COMMUNICATE_DEVICE_BATTERY_FAIL = 0x0C;
    int COMMUNICATE_START_REALTIME_FAIL = 0x0D;
    int COMMUNICATE_STOP_REALTIME_FAIL = 0x0E;
    int COMMUNICATE_DEVICE_FIRMWARE_VERSION_FAIL = 0x0F;
    // 查询设备存储容量通信失败
    int DEVICE_STORAGE_COMMUNICATE_FAIL = 0X10;

    /**
     * 蓝牙SDK的版本信息
     */
    String SDK_VERSION = "1.6";

    /**
     * 设备相关状态
     */
    // 设备存储容量足够
    int DEVICE_STORAGE_ENOUGH = 0x00;
    // 设备存储容量不够
    int DEVICE_STORAGE_NOT_ENOUGH = 0x01;
    // 设备存储已用满
    int DEVICE_STORAGE_FULLL = 0x02;
    // 固件不支持存储容量查询
    int DEVICE_STORAGE_NOT_SUPPORT = 0x7F;

    // 设备电量正常
    int DEVICE_ELECTRIC_NORMAL = 0x00;
    // 设备电量不足
    int DEVICE_ELECTRIC_NOT_ENOUGH = 0x01;
    // 设备电量很低
    int DEVICE_ELECTRIC_LOW = 0x7F;

    // 设备探头未接触手指
    int DEVICE_PROBE_NORMAL_UNIDENTIFIED_FINGER = 0x00;
    // 设备探头正常，手指识别中
    int DEVICE_PROBE_NORMAL_IDENTIFIED_FINGER = 0x01;
    // 设备探头未识别
    int DEVICE_PROBE_UNIDENTIFIED = 0x02;
    // 设备探头错位
    int DEVICE_PROBE_ERROR = 0x03;
    // 设备探头正常，手指已识别
    int DEVICE_PROBE_NORMAL = 0x04;
    // 设备探头状态未知
    int DEVICE_PROBE_NOT_SUPPORT = 0x7F;

    // 设备没有充电
    int DEVICE_CHARGE_NOT = 0x00;
    // 设备正在充电
    int DEVICE_CHARGE_ING = 0x01;
    // 设备未知充电情况
    int DEVICE_CHARGE_NOT_SUPPORT = 0x7F;

    // 取消连接失败
    int DEVICE_CANCEL_CONNECT_FAIL = 0x02;
}
