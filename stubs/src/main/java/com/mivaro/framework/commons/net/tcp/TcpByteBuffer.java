// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The payload of one frame.
 */
public class TcpByteBuffer {

    private final ByteBuf buf;

    public TcpByteBuffer(ByteBuf buf) {
        this.buf = buf;
    }

    public OutputStream getOutputStream() {
        return new ByteBufOutputStream(buf);
    }

    public InputStream getInputStream() {
        return new ByteBufInputStream(buf);
    }

    public void writeByte(int b) {
        buf.writeByte(b);
    }

    public byte readByte() {
        return buf.readByte();
    }
}
