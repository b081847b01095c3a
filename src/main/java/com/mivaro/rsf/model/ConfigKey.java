/*
 * Interface fields are implicitly public static final, so these are shared string constants that
 * callers use as property keys.
 */
package com.mivaro.rsf.model;

/**
 * 可以配置的分组线程池属性key
 */
public interface ConfigKey {

    String EXECUTION_POOL_SIZE = "poolSize";

    String EXECUTION_POOL_QUEUE_SIZE = "poolQueueSize";

    String CONSUMER_COMMON_EXECUTION_POOL_SIZE = "consumerCommonExecutionPoolSize";

    //线程dump的阈值控制，放通率 threadDumpPermit
    String THREAD_DUMP_PERMIT = "threadDumpPermit";
}
