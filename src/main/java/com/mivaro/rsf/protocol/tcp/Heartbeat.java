/*
 * Keep-alive message that is either a request or a response. The shared REQUEST and RESPONSE
 * instances let the decoder return existing objects instead of allocating one per heartbeat.
 */
package com.mivaro.rsf.protocol.tcp;

/**
 * Heartbeat
 */
public class Heartbeat {

    /**
     * Both type values fit in one byte, which is all HeartbeatCoder writes.
     */
    public static final int TYPE_REQUEST = 1;
    public static final int TYPE_RESPONSE = 2;
    public static Heartbeat REQUEST = new Heartbeat(TYPE_REQUEST);
    public static Heartbeat RESPONSE = new Heartbeat(TYPE_RESPONSE);

    private int type;

    public Heartbeat(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
