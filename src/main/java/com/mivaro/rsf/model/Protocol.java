package com.mivaro.rsf.model;

import com.alibaba.fastjson.JSONObject;

public interface Protocol {

    String getSchema();

    /**
     * Builds a string from the given provider; the format is up to each implementation.
     */
    String apply(Provider provider);

    boolean isPtoP();

    JSONObject toJSONObject();
}
