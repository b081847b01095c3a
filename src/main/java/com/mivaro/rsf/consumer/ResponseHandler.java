/*
 * Receives a decoded Result together with the TCP connection it arrived on.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.rsf.Result;

public interface ResponseHandler {
    void handle(TcpConnection connection, Result result);
}
