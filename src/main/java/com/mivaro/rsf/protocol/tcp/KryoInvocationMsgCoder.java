/*
 * Encodes and decodes remote call requests with the Kryo serializer under message code 10. The
 * serializer is looked up once in the constructor and reused for every message.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;
import com.mivaro.rsf.serialization.SerializerFactory;

public class KryoInvocationMsgCoder extends AbstractInvocationMsgCoder {
    private Serializer serializer;

    public KryoInvocationMsgCoder(SerializerFactory serializerFactory) {
        serializer = serializerFactory.getSerializer(Serialization.KRYO);
    }

    @Override
    protected Serializer getSerializer() {
        return serializer;
    }

    @Override
    protected InvocationMsg getInvocationMsg(Object msg) {
        // Any other message type throws ClassCastException; getMessageClass declares
        // KryoInvocationMsg as the type this coder takes.
        KryoInvocationMsg kryoMsg = (KryoInvocationMsg) msg;
        return kryoMsg.getInvocationMsg();
    }

    @Override
    public byte getCode() {
        return 10;
    }

    @Override
    public Class getMessageClass() {
        return KryoInvocationMsg.class;
    }
}
