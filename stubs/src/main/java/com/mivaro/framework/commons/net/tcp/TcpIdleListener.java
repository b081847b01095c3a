// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

public interface TcpIdleListener {

    /**
     * idleType: 0 reader idle, 1 writer idle, 2 all idle.
     */
    void idleTriggered(TcpConnection connection, int idleType);
}
