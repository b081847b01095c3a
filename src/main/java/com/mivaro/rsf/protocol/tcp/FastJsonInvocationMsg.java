/*
 * Wraps an InvocationMsg so the TCP layer can pick the JSON coder by the message's class; the
 * wrapper adds no data of its own.
 */
package com.mivaro.rsf.protocol.tcp;

/**
 * FastJson InvocationMsg
 */
public class FastJsonInvocationMsg {
    private InvocationMsg invocationMsg;

    public FastJsonInvocationMsg(InvocationMsg invocationMsg) {
        this.invocationMsg = invocationMsg;
    }

    public InvocationMsg getInvocationMsg() {
        return invocationMsg;
    }
}
