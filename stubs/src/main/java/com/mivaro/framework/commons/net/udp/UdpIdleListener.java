// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp;

public interface UdpIdleListener {

    /**
     * idleType: 0 reader idle.
     */
    void idleTriggered(UdpConnection connection, int idleType);
}
