// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net.udp;

/**
 * Datagrams carry getCode() first; decoding picks the coder by it.
 */
public interface UdpCoder {

    byte getCode();

    Class getMessageClass();

    void encode(Object msg, UdpByteBuffer out) throws Exception;

    Object decode(UdpByteBuffer in) throws Exception;
}
