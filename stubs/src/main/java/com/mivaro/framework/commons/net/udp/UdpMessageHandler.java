// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp;

public interface UdpMessageHandler {

    Class getMessageClass();

    /**
     * connection: the client itself, or on a server the sender.
     */
    void handle(UdpConnection connection, Object message) throws Exception;
}
