/*
 * Abstract transport that a device uses to connect, send raw command bytes and disconnect; cancel
 * does nothing unless overridden.
 */
package com.valberia.cms50s.code.base;

import com.valberia.cms50s.code.callback.ConnectCallback;

public abstract class CommunicationManager {
    public static boolean enabled = false;

    public void cancel() {

    }

    public abstract void connect(ConnectCallback connectCallback);

    public abstract void send(byte[] data);

    public abstract void disconnect();
}
