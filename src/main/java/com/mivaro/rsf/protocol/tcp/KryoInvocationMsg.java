/*
 * Wraps an InvocationMsg so the TCP layer can pick the Kryo coder by the message's class; the
 * wrapper adds no data of its own.
 */
package com.mivaro.rsf.protocol.tcp;

/**
 * Kryo InvocationMsg
 */
public class KryoInvocationMsg {
    private InvocationMsg invocationMsg;

    public KryoInvocationMsg(InvocationMsg invocationMsg) {
        this.invocationMsg = invocationMsg;
    }

    public InvocationMsg getInvocationMsg() {
        return invocationMsg;
    }
}
