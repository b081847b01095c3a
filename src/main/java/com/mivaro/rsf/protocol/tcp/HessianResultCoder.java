/*
 * Encodes call results with the Hessian serializer under code 9, unwrapping HessianResult on the
 * way out. Decoding yields a ResultImpl rather than a HessianResult.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.Result;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;
import com.mivaro.rsf.serialization.SerializerFactory;

public class HessianResultCoder extends AbstractResultCoder {
    private Serializer serializer;

    public HessianResultCoder(SerializerFactory serializerFactory) {
        serializer = serializerFactory.getSerializer(Serialization.HESSIAN);
    }

    @Override
    protected Serializer getSerializer() {
        return serializer;
    }

    @Override
    protected Result getResult(Object msg) {
        // Throws ClassCastException for any message that is not a HessianResult.
        HessianResult hessianResult = (HessianResult) msg;
        return hessianResult.getResult();
    }

    @Override
    public byte getCode() {
        return 9;
    }

    @Override
    public Class getMessageClass() {
        return HessianResult.class;
    }
}
