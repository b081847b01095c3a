package com.mivaro.rsf.serialization.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.OutputStream;

/**
 * fastjson输出，写出类名(@type)，以便还原接口和Object类型的字段。
 */
public class JsonObjectOutput {

    private final OutputStream os;

    public JsonObjectOutput(OutputStream os) {
        this.os = os;
    }

    public void writeObject(Object obj) throws IOException {
        JSON.writeJSONString(os, obj, SerializerFeature.WriteClassName);
    }

    public void flush() throws IOException {
        os.flush();
    }
}
