/*
 * Adapts Hessian to the Serializer contract. Each call wraps the stream in a new
 * HessianObjectOutput or HessianObjectInput, while one Hessian SerializerFactory is shared across
 * all calls.
 */
package com.mivaro.rsf.serialization.hessian;

import com.caucho.hessian.io.SerializerFactory;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HessianSerializer implements Serializer {
    
    private SerializerFactory serializerFactory = new SerializerFactory();
    
    @Override
    public Serialization getSerialization() {
        return Serialization.HESSIAN;
    }

    @Override
    public void serialize(OutputStream os, Object object) throws IOException {
        HessianObjectOutput output = new HessianObjectOutput(serializerFactory, os);
        output.writeObject(object);
        // Flushes so buffered Hessian bytes reach os. The stream is not closed, so it stays with
        // the caller.
        output.flush();
    }

    @Override
    public Object deserialize(InputStream is) throws IOException, ClassNotFoundException {
        HessianObjectInput input = new HessianObjectInput(serializerFactory, is);
        return input.readObject();
    }

    @Override
    public Object deserialize(InputStream is, Class clz) throws IOException,
            ClassNotFoundException {
        HessianObjectInput input = new HessianObjectInput(serializerFactory, is);
        // The class argument is passed through to HessianObjectInput for typed reads.
        return input.readObject(clz);
    }


}
