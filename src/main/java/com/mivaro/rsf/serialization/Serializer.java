package com.mivaro.rsf.serialization;

import com.mivaro.rsf.model.Serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Description: 序列化和反序列化器<br>
 * 
 */
public interface Serializer {
   
    /**
     * 序列化方法
     */
    Serialization getSerialization();
    
    /**
     * 序列化对象
     * @param os
     * @param object
     * @throws IOException
     */
    void serialize(OutputStream os, Object object) throws IOException;
    
    /**
     * 使用默认方式反序列化
     * @param is
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    <T> Object deserialize(InputStream is) throws IOException, ClassNotFoundException;
    
    /**
     * 根据class类型反序列化
     * @param is
     * @param clz
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    <T> Object deserialize(InputStream is, Class clz) throws IOException, ClassNotFoundException;
}
