// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

public interface TcpConnection {

    void write(Object msg);

    /**
     * Asynchronous; the listener is told once, after the flush succeeded or failed.
     */
    void write(Object msg, TcpConnectionListener listener);

    /**
     * Idempotent.
     */
    void close();

    /**
     * Epoch ms of the last inbound frame, the connect time before the first one.
     */
    long getLastReadTime();
}
