// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp;

public interface UdpServerBuilder {

    /**
     * The server binds exactly this port.
     */
    UdpServerBuilder preferPort(int port);

    UdpServerBuilder addCoder(UdpCoder... coders);

    UdpServerBuilder addMessageHandler(UdpMessageHandler... handlers);

    UdpServer build();
}
