/*
 * Adapts JSON reading and writing to the Serializer contract. It keeps no state and creates a
 * fresh JsonObjectOutput or JsonObjectInput around the given stream on each call.
 */
package com.mivaro.rsf.serialization.json;

import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JsonSerializer implements Serializer {

    @Override
    public Serialization getSerialization() {
        return Serialization.JSON;
    }

    @Override
    public void serialize(OutputStream os, Object object) throws IOException {
        JsonObjectOutput output = new JsonObjectOutput(os);
        output.writeObject(object);
        // Flushing pushes the written JSON to os without closing it.
        output.flush();
    }

    @Override
    public Object deserialize(InputStream is) throws IOException, ClassNotFoundException {
        JsonObjectInput input = new JsonObjectInput(is);
        return input.readObject();
    }

    @Override
    public Object deserialize(InputStream is, Class clz) throws IOException,
            ClassNotFoundException {
        JsonObjectInput input = new JsonObjectInput(is);
        // Typed reads hand the class to JsonObjectInput.
        return input.readObject(clz);
    }

}
