package com.mivaro.rsf.model;

/**
 * Supported serialization formats, one constant per codec family.
 */
public enum Serialization {

    /**
     * Object Input/Output Stream
     */
    OBJ_STREAM,

    /**
     * Json
     */
    JSON,

    /**
     * Hessian
     */
    HESSIAN,

    /**
     * Kryo
     */
    KRYO;

}
