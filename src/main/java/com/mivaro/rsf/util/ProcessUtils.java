package com.mivaro.rsf.util;

import java.lang.management.ManagementFactory;

/**
 * 进程工具
 */
public class ProcessUtils {

    // RuntimeMXBean 的名字形如 pid@hostname
    private static final String PROCESS_ID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

    public static String getProcessId() {
        return PROCESS_ID;
    }
}
