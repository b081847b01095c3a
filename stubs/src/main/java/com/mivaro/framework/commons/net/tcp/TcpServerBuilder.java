// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

public interface TcpServerBuilder {

    TcpServerBuilder addMessageHandler(TcpMessageHandler... handlers);

    TcpServerBuilder addCoder(TcpCoder... coders);

    TcpServerBuilder maxFrameLength(int bytes);

    /**
     * Tried first; the next free port is taken if it is in use.
     */
    TcpServerBuilder preferPort(int port);

    TcpServerBuilder readerIdle(int seconds);

    TcpServerBuilder addEventListener(TcpIdleListener... listeners);

    TcpServer build();
}
