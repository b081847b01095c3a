/*
 * Writes heartbeats under code 3 as a single type byte and reads them back as one of the two
 * shared Heartbeat instances.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.framework.commons.net.tcp.TcpByteBuffer;
import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.framework.commons.net.tcp.TcpConnection;

/**
 * Heartbeat Coder
 */
public class HeartbeatCoder implements TcpCoder {
    @Override
    public byte getCode() {
        return 3;
    }

    public Class getMessageClass() {
        return Heartbeat.class;
    }

    public void encode(TcpConnection connection, Object msg, TcpByteBuffer out) throws Exception {
        Heartbeat heartbeat = (Heartbeat) msg;
        // Only one byte goes on the wire, so type values must stay within a byte.
        out.writeByte(heartbeat.getType());
    }

    public Object decode(TcpConnection connection, TcpByteBuffer in) throws Exception {
        // Any byte other than 1 decodes as RESPONSE, e.g. both 2 and an unexpected 0 give
        // RESPONSE.
        return in.readByte() == Heartbeat.TYPE_REQUEST ? Heartbeat.REQUEST : Heartbeat.RESPONSE;
    }
}
