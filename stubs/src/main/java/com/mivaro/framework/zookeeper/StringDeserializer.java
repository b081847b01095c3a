// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

import java.nio.charset.StandardCharsets;

/** UTF-8 text; null or empty data gives null. */
public class StringDeserializer implements Deserializer<String> {

    public static final StringDeserializer INSTANCE = new StringDeserializer();

    @Override
    public String deserialize(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
