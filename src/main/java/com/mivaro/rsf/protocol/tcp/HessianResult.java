/*
 * Wraps a call Result so the TCP layer selects the Hessian result coder by this class.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.Result;

/**
 * Hessian Result
 *
 */
public class HessianResult {
    private Result result;

    public HessianResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
