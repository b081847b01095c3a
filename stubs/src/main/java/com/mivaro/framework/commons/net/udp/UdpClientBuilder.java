// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp;

public interface UdpClientBuilder {

    /**
     * An independent builder with the same settings, lists and event loop group.
     */
    UdpClientBuilder copy();

    UdpClientBuilder host(String host);

    UdpClientBuilder port(int port);

    /**
     * Seconds, 0 is off.
     */
    UdpClientBuilder readerIdle(int seconds);

    UdpClientBuilder addCoder(UdpCoder... coders);

    UdpClientBuilder addMessageHandler(UdpMessageHandler... handlers);

    UdpClientBuilder addEventListener(UdpIdleListener... listeners);

    UdpClientBuilder addCloseListener(UdpConnectionListener listener);

    UdpClient build();
}
