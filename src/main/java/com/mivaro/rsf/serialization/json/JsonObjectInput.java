package com.mivaro.rsf.serialization.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * fastjson输入，读取整个流。没有setter的私有字段按名填充。
 */
public class JsonObjectInput {

    private final InputStream is;

    public JsonObjectInput(InputStream is) {
        this.is = is;
    }

    public Object readObject() throws IOException, ClassNotFoundException {
        return JSON.parse(IOUtils.toByteArray(is), Feature.SupportNonPublicField);
    }

    public Object readObject(Class<?> cls) throws IOException, ClassNotFoundException {
        return JSON.parseObject(IOUtils.toByteArray(is), cls, Feature.SupportNonPublicField);
    }
}
