// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp;

public interface UdpClient extends UdpConnection {

    /**
     * Binds a local ephemeral port; writes go to the builder's host and port.
     */
    void bind(UdpConnectionListener listener);

    /**
     * Idempotent; fires the close listeners once.
     */
    void close();
}
