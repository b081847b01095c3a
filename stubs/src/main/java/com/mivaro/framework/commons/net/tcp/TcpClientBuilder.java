// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

public interface TcpClientBuilder {

    /**
     * An independent builder with the same settings, lists and event loop group.
     */
    TcpClientBuilder copy();

    TcpClientBuilder addMessageHandler(TcpMessageHandler... handlers);

    TcpClientBuilder addCoder(TcpCoder... coders);

    TcpClientBuilder maxFrameLength(int bytes);

    TcpClientBuilder connectTimeout(int millis);

    /**
     * Seconds, 0 is off.
     */
    TcpClientBuilder readerIdle(int seconds);

    TcpClientBuilder writerIdle(int seconds);

    TcpClientBuilder host(String host);

    TcpClientBuilder port(int port);

    TcpClientBuilder addEventListener(TcpIdleListener... listeners);

    TcpClientBuilder addInactiveListener(TcpConnectionListener listener);

    /**
     * Does not connect.
     */
    TcpClient build();
}
