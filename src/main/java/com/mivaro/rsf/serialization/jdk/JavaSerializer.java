package com.mivaro.rsf.serialization.jdk;

import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * JDK对象流序列化。
 */
public class JavaSerializer implements Serializer {

    @Override
    public Serialization getSerialization() {
        return Serialization.OBJ_STREAM;
    }

    @Override
    public void serialize(OutputStream os, Object object) throws IOException {
        ObjectOutputStream output = new ObjectOutputStream(os);
        output.writeObject(object);
        output.flush();
    }

    @Override
    public Object deserialize(InputStream is) throws IOException, ClassNotFoundException {
        return new ObjectInputStream(is).readObject();
    }

    @Override
    public Object deserialize(InputStream is, Class clz) throws IOException, ClassNotFoundException {
        return deserialize(is);
    }
}
