/*
 * Wraps a call Result so the TCP layer selects the Kryo result coder by this class.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.Result;

/**
 * Kryo Result
 */
public class KryoResult {
    private Result result;

    public KryoResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
