package com.mivaro.rsf.serialization;

import java.io.IOException;

/**
 * 对象的输入流
 * 
 *
 */
public interface ObjectInput extends java.io.ObjectInput {

    /**
     * Read object from underlying input.
     *
     * @param cls
     * @return deserialized object
     */
    Object readObject(Class<?> cls) throws ClassNotFoundException, IOException;

}
