/*
 * Serializes with Kryo using states borrowed from a pool that holds up to 50 idle KryoState
 * objects. Each call borrows one and wraps the stream in KryoObjectOutput or KryoObjectInput. It
 * returns the state in a finally block, so the state is reused even when writing or reading
 * throws.
 */
package com.mivaro.rsf.serialization.kryo;

import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KryoSerializer implements Serializer {

    private KryoPool kryoPool = new KryoPool(50);

    @Override
    public Serialization getSerialization() {
        return Serialization.KRYO;
    }
    
    @Override
    public void serialize(OutputStream os, Object object) throws IOException {
        KryoPool.KryoState kryoState = kryoPool.borrow();
        try {
            KryoObjectOutput output = new KryoObjectOutput(kryoState, os);
            output.writeObject(object);
            // Flush before release, or bytes left in the pooled Output's buffer would not reach
            // os.
            output.flush();
        } finally {
            kryoPool.release(kryoState);
        }
    }

    @Override
    public Object deserialize(InputStream is) throws IOException, ClassNotFoundException {
        KryoPool.KryoState kryoState = kryoPool.borrow();

        try {
            KryoObjectInput input = new KryoObjectInput(kryoState, is);
            return input.readObject();
        } finally {
            kryoPool.release(kryoState);
        }
    }

    @Override
    public Object deserialize(InputStream is, Class clz) throws IOException,
            ClassNotFoundException {
        KryoPool.KryoState kryoState = kryoPool.borrow();

        try {
            KryoObjectInput input = new KryoObjectInput(kryoState, is);
            // The type is taken from the class tag in the data, as in the untyped overload.
            return input.readObject(clz);
        } finally {
            kryoPool.release(kryoState);
        }
    }

}
