package com.mivaro.rsf.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 调用id：创建毫秒数-本机IP_进程号-序号，例如 1700000000000-10.0.0.5_1234-42
 */
public class InvocationIdUtils {

    private static final String NODE = NetUtils.getLocalHost() + "_" + ProcessUtils.getProcessId();

    private static final AtomicLong SEQ = new AtomicLong();

    public static String nextId() {
        return System.currentTimeMillis() + "-" + NODE + "-" + SEQ.incrementAndGet();
    }

    /**
     * 从id中取出创建时间（毫秒）
     */
    public static long getCreateTime(String id) {
        return Long.parseLong(id.substring(0, id.indexOf('-')));
    }
}
