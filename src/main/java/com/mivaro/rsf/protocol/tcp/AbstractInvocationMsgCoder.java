/*
 * Base for the TCP coders that carry remote call requests. A subclass supplies the Serializer and
 * unwraps its own message wrapper into an InvocationMsg. This class writes that object to the
 * buffer's output stream and reads one back. On decode, the coder's code byte is stored on the
 * invocation as the RSF_MSG_CODE attachment, so later steps can tell which coder read it.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.framework.commons.net.tcp.TcpByteBuffer;
import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.rsf.serialization.Serializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invocation Message Coder
 */
public abstract class AbstractInvocationMsgCoder implements TcpCoder {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    protected abstract Serializer getSerializer();

    /**
     * Called by encode with the outgoing message; the subclass casts it to its wrapper type.
     */
    protected abstract InvocationMsg getInvocationMsg(Object msg);

    @Override
    public void encode(TcpConnection connection, Object msg, TcpByteBuffer out) throws Exception {
        Serializer serializer = getSerializer();
        serializer.serialize(out.getOutputStream(), getInvocationMsg(msg));
    }

    @Override
    public Object decode(TcpConnection connection, TcpByteBuffer in) throws Exception {
        // Any failure while reading, including a message whose invocation is null, is logged and
        // turned into a null return, so callers must handle null.
        try {
            Serializer serializer = getSerializer();
            InvocationMsg msg = (InvocationMsg) serializer.deserialize(in.getInputStream(), InvocationMsg.class);
            // The code is stored as decimal text, e.g. "10" for the Kryo coder.
            msg.invocation.setAttachment("RSF_MSG_CODE", Byte.toString(getCode()));
            return msg;
        } catch (Exception ex) {
            logger.error("Exception decode invocationMsg.", ex);
            return null;
        }
    }
}
