// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp;

import io.netty.buffer.ByteBuf;

/**
 * The payload of one datagram.
 */
public class UdpByteBuffer {

    private final ByteBuf buf;

    public UdpByteBuffer(ByteBuf buf) {
        this.buf = buf;
    }

    public void writeByte(int b) {
        buf.writeByte(b);
    }

    public byte readByte() {
        return buf.readByte();
    }
}
