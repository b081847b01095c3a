/*
 * Wraps a call Result so the TCP layer selects the JSON result coder by this class.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.Result;

/**
 * FastJson Result
 */
public class FastJsonResult {
    private Result result;

    public FastJsonResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
