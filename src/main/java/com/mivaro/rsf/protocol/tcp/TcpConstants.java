package com.mivaro.rsf.protocol.tcp;

public class TcpConstants {

    /**
     * 一个TCP消息帧的最大字节数
     */
    public static final int MAX_MSG_SIZE = 16 * 1024 * 1024;
}
