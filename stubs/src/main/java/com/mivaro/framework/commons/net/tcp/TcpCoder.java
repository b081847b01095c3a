// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.tcp;

/**
 * Encodes messages of getMessageClass(); frames carry getCode(), decoding picks the coder by it.
 */
public interface TcpCoder {

    byte getCode();

    Class getMessageClass();

    void encode(TcpConnection connection, Object msg, TcpByteBuffer out) throws Exception;

    /**
     * May return null; the frame is then dropped.
     */
    Object decode(TcpConnection connection, TcpByteBuffer in) throws Exception;
}
