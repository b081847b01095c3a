/*
 * Encodes call results with the Kryo serializer under code 11, unwrapping KryoResult on the way
 * out. Decoding yields a ResultImpl rather than a KryoResult.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.Result;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;
import com.mivaro.rsf.serialization.SerializerFactory;

public class KryoResultCoder extends AbstractResultCoder {
    private Serializer serializer;

    public KryoResultCoder(SerializerFactory serializerFactory) {
        serializer = serializerFactory.getSerializer(Serialization.KRYO);
    }

    @Override
    protected Serializer getSerializer() {
        return serializer;
    }

    @Override
    protected Result getResult(Object msg) {
        // Throws ClassCastException for any message that is not a KryoResult.
        KryoResult kryoResult = (KryoResult) msg;
        return kryoResult.getResult();
    }

    @Override
    public byte getCode() {
        return 11;
    }

    @Override
    public Class getMessageClass() {
        return KryoResult.class;
    }
}
