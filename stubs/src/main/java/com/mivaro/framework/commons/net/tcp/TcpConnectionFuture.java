// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

public interface TcpConnectionFuture {

    boolean isSuccess();

    Throwable cause();

    TcpConnection connection();
}
