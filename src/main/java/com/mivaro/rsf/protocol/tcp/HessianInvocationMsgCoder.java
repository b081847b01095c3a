/*
 * Encodes and decodes remote call requests with the Hessian serializer under message code 8. The
 * serializer is looked up once in the constructor and reused for every message.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;
import com.mivaro.rsf.serialization.SerializerFactory;

public class HessianInvocationMsgCoder extends AbstractInvocationMsgCoder {
    private Serializer serializer;

    public HessianInvocationMsgCoder(SerializerFactory serializerFactory) {
        serializer = serializerFactory.getSerializer(Serialization.HESSIAN);
    }

    @Override
    protected Serializer getSerializer() {
        return serializer;
    }

    @Override
    protected InvocationMsg getInvocationMsg(Object msg) {
        // Any other message type throws ClassCastException; getMessageClass declares
        // HessianInvocationMsg as the type this coder takes.
        HessianInvocationMsg hessianMsg = (HessianInvocationMsg) msg;
        return hessianMsg.getInvocationMsg();
    }

    @Override
    public byte getCode() {
        return 8;
    }

    @Override
    public Class getMessageClass() {
        return HessianInvocationMsg.class;
    }
}
