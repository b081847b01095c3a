/*
 * Adapts the TCP layer's message callback to ResponseHandler. It declares ResultImpl as its
 * message class, casts each incoming message to Result and forwards it with its connection. A
 * message that is not a Result raises ClassCastException out of handle.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.framework.commons.net.tcp.TcpMessageHandler;
import com.mivaro.rsf.Result;
import com.mivaro.rsf.ResultImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseMessageHandler implements TcpMessageHandler {

    private Logger logger = LoggerFactory.getLogger(ResponseMessageHandler.class);

    private ResponseHandler responseHandler;

    public ResponseMessageHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public Class getMessageClass() {
        return ResultImpl.class;
    }

    public void handle(TcpConnection connection, Object message) throws Exception {

        Result result = (Result) message;

        // Checking the level first skips the logger call entirely when debug logging is off.
        if (logger.isDebugEnabled())
            logger.debug("Connection {} receive response message {}.", connection, result);

        responseHandler.handle(connection, result);
    }
}
