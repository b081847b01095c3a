/*
 * Wraps an InvocationMsg so the TCP layer can pick the Hessian coder by the message's class; the
 * wrapper adds no data of its own.
 */
package com.mivaro.rsf.protocol.tcp;

/**
 * Hessian InvocationMsg
 */
public class HessianInvocationMsg {
    private InvocationMsg invocationMsg;

    public HessianInvocationMsg(InvocationMsg invocationMsg) {
        this.invocationMsg = invocationMsg;
    }

    public InvocationMsg getInvocationMsg() {
        return invocationMsg;
    }
}
