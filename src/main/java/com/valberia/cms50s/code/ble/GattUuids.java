/*
 * Holds the GATT UUIDs used to find the data service and its write and notify characteristics,
 * plus a second read, write and notify set kept as strings, and a shared last address.
 */
package com.valberia.cms50s.code.ble;

import java.util.UUID;

/**
 * @describe GATT服务的serviceUuid和charUuid定义
 */

public class GattUuids {
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");//配置消息通知的描述符
    /**
     * These are 16-bit assigned numbers placed in the Bluetooth base UUID, which is why they
     * differ only in the first group.
     */
    public static final UUID genericAccessUuid = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID genericAttributeUuid = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    public static final UUID deviceInfoUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID dataServiceUuid = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID writeCharUuid = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");//写特征值
    public static final UUID notifyCharUuid = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");//通知特征值

    private static final String readUuidText = "0000ff01-0000-1000-8000-00805f9b34fb";
    private static final String writeUuidText = "0000ff02-0000-1000-8000-00805f9b34fb";
    private static final String notifyUuidText = "0000ff12-0000-1000-8000-00805f9b34fb";

    /**
     * Each getter parses its string again, so every call returns a new UUID object that still
     * compares equal.
     */
    public static UUID getReadUuid() {
        return UUID.fromString(readUuidText);
    }

    public static UUID getWriteUuid() {
        return UUID.fromString(writeUuidText);
    }

    public static UUID getNotifyUuid() {
        return UUID.fromString(notifyUuidText);
    }

    /**
     * Mutable static shared by all callers; nothing in this class sets it.
     */
    public static String lastAddress = "";
}
