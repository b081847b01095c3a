/*
 * An RSFException that carries a request index, which reads -1 until setExecutedReqIndex assigns
 * another value.
 */
package com.mivaro.rsf;

public class ReqExecutedException extends RSFException {

    private static final long serialVersionUID = -4194640631394932750L;

    private int executedReqIndex = -1;

    public int getExecutedReqIndex() {
        return executedReqIndex;
    }


    public void setExecutedReqIndex(int executedReqIndex) {
        this.executedReqIndex = executedReqIndex;
    }
}
