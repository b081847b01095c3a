/*
 * Describes a named communication setup by its protocol, serialization and load balancing, and
 * exports it as a fastjson JSONObject.
 */
package com.mivaro.rsf.model;

import com.alibaba.fastjson.JSONObject;

public interface Communication {
    String getName();

    Protocol getProtocol();

    Serialization getSerialization();

    LoadBalance getLoadBalance();

    JSONObject toJSONObject();
}
