// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

public interface TcpClient extends TcpConnection {

    /**
     * Asynchronous; writes made before the connect completes are queued.
     */
    void connect(TcpConnectionListener listener);

    void addInactiveListener(TcpConnectionListener listener);

    void removeInactiveListener(TcpConnectionListener listener);

    void addIdleListener(TcpIdleListener listener);

    /**
     * Epoch ms when the connect completed, 0 before.
     */
    long getConnectCompleteTime();

    boolean isActive();
}
