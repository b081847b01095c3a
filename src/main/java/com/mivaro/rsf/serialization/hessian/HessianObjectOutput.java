package com.mivaro.rsf.serialization.hessian;

import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hessian 2输出，flush()把缓冲写入底层流。
 */
public class HessianObjectOutput {

    private final Hessian2Output output;

    public HessianObjectOutput(SerializerFactory serializerFactory, OutputStream os) {
        output = new Hessian2Output(os);
        output.setSerializerFactory(serializerFactory);
    }

    public void writeObject(Object obj) throws IOException {
        output.writeObject(obj);
    }

    public void flush() throws IOException {
        output.flush();
    }
}
