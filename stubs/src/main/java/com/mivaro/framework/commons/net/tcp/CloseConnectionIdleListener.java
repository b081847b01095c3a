// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

/**
 * Closes a connection on its idle event.
 */
public class CloseConnectionIdleListener implements TcpIdleListener {

    @Override
    public void idleTriggered(TcpConnection connection, int idleType) {
        connection.close();
    }
}
