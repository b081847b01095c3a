// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

public interface TcpConnectionListener {

    void complete(TcpConnectionFuture future);
}
