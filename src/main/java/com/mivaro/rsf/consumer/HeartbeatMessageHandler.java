/*
 * Accepts heartbeat messages arriving on a TCP connection. It only logs them at debug level; it
 * sends no reply and changes no state.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.framework.commons.net.tcp.TcpMessageHandler;
import com.mivaro.rsf.protocol.tcp.Heartbeat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatMessageHandler implements TcpMessageHandler {

    private Logger logger = LoggerFactory.getLogger(HeartbeatMessageHandler.class);

    @Override
    public Class getMessageClass() {
        return Heartbeat.class;
    }

    @Override
    public void handle(TcpConnection connection, Object message) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Connection {} receive heartbeat message.", connection);
        }
    }
}
