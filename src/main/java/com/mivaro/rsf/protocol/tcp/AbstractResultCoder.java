/*
 * Base for the TCP coders that carry call results. The subclass supplies the Serializer and
 * unwraps its message wrapper into a Result for encoding. Decoding always reads a ResultImpl,
 * whatever wrapper was sent.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.framework.commons.net.tcp.TcpByteBuffer;
import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.rsf.Result;
import com.mivaro.rsf.ResultImpl;
import com.mivaro.rsf.serialization.Serializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Result Coder
 */
public abstract class AbstractResultCoder implements TcpCoder {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    protected abstract Serializer getSerializer();

    protected abstract Result getResult(Object msg);

    @Override
    public void encode(TcpConnection connection, Object msg, TcpByteBuffer out) throws Exception {
        Serializer serializer = getSerializer();
        serializer.serialize(out.getOutputStream(), getResult(msg));
    }

    @Override
    public Object decode(TcpConnection connection, TcpByteBuffer in) throws Exception {
        // Catches Throwable, not only Exception, so even errors raised while deserialising are
        // logged and returned as null.
        try {
            Serializer serializer = getSerializer();
            return serializer.deserialize(in.getInputStream(), ResultImpl.class);
        } catch (Throwable ex) {
            logger.error("Decode result error.", ex);
            return null;
        }
    }
}
