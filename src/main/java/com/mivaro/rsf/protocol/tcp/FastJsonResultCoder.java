/*
 * Encodes call results with the JSON serializer under code 13, unwrapping FastJsonResult on the
 * way out. Decoding yields a ResultImpl rather than a FastJsonResult.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.Result;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;
import com.mivaro.rsf.serialization.SerializerFactory;

public class FastJsonResultCoder extends AbstractResultCoder {
    private Serializer serializer;

    public FastJsonResultCoder(SerializerFactory serializerFactory) {
        serializer = serializerFactory.getSerializer(Serialization.JSON);
    }

    @Override
    protected Serializer getSerializer() {
        return serializer;
    }

    @Override
    protected Result getResult(Object msg) {
        // Throws ClassCastException for any message that is not a FastJsonResult.
        FastJsonResult fjr = (FastJsonResult) msg;
        return fjr.getResult();
    }

    @Override
    public byte getCode() {
        return 13;
    }

    @Override
    public Class getMessageClass() {
        return FastJsonResult.class;
    }
}
