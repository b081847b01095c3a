/*
 * Pairs an Invocation with an int index; this is the object that every invocation coder here
 * serialises and deserialises.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.Invocation;

import java.io.Serializable;

/**
 * InvocationMsg
 */
public class InvocationMsg implements Serializable {
    private static final long serialVersionUID = -7159738294720431545L;
    public Invocation invocation;
    public int index;

    /**
     * Gives deserialisers an empty instance whose public fields they then fill.
     */
    public InvocationMsg() {
    }

    public InvocationMsg(Invocation invocation, int index) {
        this.invocation = invocation;
        this.index = index;
    }
}
