// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

public interface TcpServer {

    void start();

    /**
     * The bound port, after start().
     */
    int getPort();

    void stop();
}
