// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp;

public interface UdpConnection {

    void write(Object msg);

    void write(Object msg, UdpConnectionListener listener);
}
