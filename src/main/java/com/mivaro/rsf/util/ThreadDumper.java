/*
 * Logs the stack traces of threads whose names start with a given prefix. It does so at most once
 * per 30 minutes for each prefix, and only while the app configuration property threadDumpPermit
 * is true. The switch is read from the ModelRepository app configs at construction and reset by a
 * listener on each change. lastDumpTimes holds a timestamp per prefix that needDump uses to limit
 * the rate.
 */
package com.mivaro.rsf.util;

import com.mivaro.rsf.model.repo.AppConfigsListener;
import com.mivaro.rsf.model.repo.ModelRepository;
import com.mivaro.rsf.model.repo.ValueHolder;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程Dump
 *
 */
public class ThreadDumper {

    private static Logger logger = LoggerFactory.getLogger(ThreadDumper.class);

    /**
     * 一个线程池dump的时间间隔
     *
     */
    final private static long INTERVAL = 30 * 60 * 1000L;

    /**
     * 开关
     *
     */
    private volatile boolean enable = false;

    /**
     * 上次dump的时间
     *
     */
    private ConcurrentMap<String, AtomicLong> lastDumpTimes = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * 构造
     *
     * @param repository
     * @param appCode
     */
    public ThreadDumper(ModelRepository repository, final String appCode) {
        ValueHolder<String> holder = repository.getAppConfigs(appCode);
        String value = (holder == null) ? null : holder.get(); // 得到配置内容
        if (StringUtils.isNotEmpty(value)) {
            Properties properties = PropertiesUtils.fromString(value); // 解析配置属性
            if (properties != null && StringUtils.isNotEmpty(properties.getProperty("threadDumpPermit"))) { // 配置了属性
                // Boolean.valueOf means only a case-insensitive "true" enables dumps. A missing or
                // empty property leaves dumping off.
                this.enable = Boolean.valueOf(properties.getProperty("threadDumpPermit"));
            }
        }

        // 监听配置中心的配置
        repository.monitorAppConfigs(appCode, value, new AppConfigsListener() {
            @Override
            public void onChanged(String newData) {
                boolean newValue = false;
                if (StringUtils.isNotEmpty(newData)) {
                    Properties properties = PropertiesUtils.fromString(newData);
                    if (properties != null
                            && StringUtils.isNotEmpty(properties.getProperty("threadDumpPermit"))) {
                        newValue = Boolean.valueOf(properties.getProperty("threadDumpPermit"));
                    }
                }
                // Because newValue starts false, any change that drops the property turns dumping
                // off again.
                ThreadDumper.this.enable = newValue;
            }
        });
    }

    /**
     * 该线程池的线程是否需要dump
     *
     * @param prefix
     * @return
     */
    private boolean needDump(String prefix) {
        // 原子
        AtomicLong value = lastDumpTimes.get(prefix);
        // putIfAbsent settles the race when two threads meet a new prefix, and the loser adopts
        // the winner's counter. The counter starts at 0, so the first call for a prefix is due.
        if (value == null) {
            value = new AtomicLong();
            AtomicLong existed = lastDumpTimes.putIfAbsent(prefix, value);
            if (existed != null) {
                value = existed;
            }
        }

        long now = System.currentTimeMillis();
        long current = value.get();
        // Only the caller whose compareAndSet succeeds dumps. With the last dump at T, a call at
        // T+60,000 ms sees 60,000 < 1,800,000 and gets false. Two calls at T+1,800,000 both pass
        // the time test, but only one swaps the stamp.
        return now - current >= INTERVAL && value.compareAndSet(current, now);
    }

    /**
     * Thread Dump
     *
     * @param prefix
     */
    public void dumpThreads(String prefix) {
        // prefix must not be null, because ConcurrentHashMap rejects null keys. An empty prefix
        // selects all threads, and the interval is charged even when no thread matches.
        if (this.enable && needDump(prefix)) {
            // dump
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
            for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
                Thread thread = entry.getKey();
                if (StringUtils.isNotEmpty(prefix) && !thread.getName().startsWith(prefix)) {
                    continue;
                }

                sb.append(thread).append(":\n");
                for (StackTraceElement stack : entry.getValue()) {
                    sb.append(stack.toString()).append("\n");
                }
            }
            logger.warn("Threads(prefix is {}):{}", prefix, sb.toString());
        }
    }
}
