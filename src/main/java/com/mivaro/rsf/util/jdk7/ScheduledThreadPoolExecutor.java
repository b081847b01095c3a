package com.mivaro.rsf.util.jdk7;

import java.util.concurrent.ThreadFactory;

/**
 * 定时任务线程池（JDK 7 起已支持 setRemoveOnCancelPolicy）
 */
public class ScheduledThreadPoolExecutor extends java.util.concurrent.ScheduledThreadPoolExecutor {

    public ScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }
}
