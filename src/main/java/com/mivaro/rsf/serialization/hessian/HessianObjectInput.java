package com.mivaro.rsf.serialization.hessian;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.SerializerFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hessian 2输入。
 */
public class HessianObjectInput {

    private final Hessian2Input input;

    public HessianObjectInput(SerializerFactory serializerFactory, InputStream is) {
        input = new Hessian2Input(is);
        input.setSerializerFactory(serializerFactory);
    }

    public Object readObject() throws IOException, ClassNotFoundException {
        return input.readObject();
    }

    public Object readObject(Class<?> cls) throws IOException, ClassNotFoundException {
        return input.readObject(cls);
    }
}
