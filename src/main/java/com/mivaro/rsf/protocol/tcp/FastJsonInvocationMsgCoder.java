/*
 * Encodes and decodes remote call requests with the JSON serializer under message code 12. The
 * serializer is looked up once in the constructor and reused for every message.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;
import com.mivaro.rsf.serialization.SerializerFactory;

public class FastJsonInvocationMsgCoder extends AbstractInvocationMsgCoder {
    private Serializer serializer;

    public FastJsonInvocationMsgCoder(SerializerFactory serializerFactory) {
        serializer = serializerFactory.getSerializer(Serialization.JSON);
    }

    @Override
    protected Serializer getSerializer() {
        return serializer;
    }

    @Override
    protected InvocationMsg getInvocationMsg(Object msg) {
        // Any other message type throws ClassCastException here; getMessageClass declares
        // FastJsonInvocationMsg as the type this coder takes.
        FastJsonInvocationMsg fim = (FastJsonInvocationMsg) msg;
        return fim.getInvocationMsg();
    }

    @Override
    public byte getCode() {
        // Must differ from the codes of the other coders, which in this package are 3 and 8 to 13.
        return 12;
    }

    @Override
    public Class getMessageClass() {
        return FastJsonInvocationMsg.class;
    }
}
