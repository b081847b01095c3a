/*
 * Tracks thread-pool pressure for the provider. It keeps a global count of rejections and, per
 * method key, the current and peak numbers of queued and executing tasks, updated by the paired
 * inc/dec calls. A job scheduled every 5 seconds writes JSON lines to the "rsf.statistic" logger,
 * but only once the configured report interval has passed since the last report. Each report
 * drains the rejection count and reads each counter's peak through getAndResetPeakInfo. Counters
 * are never removed from the maps, so every method key once seen keeps appearing in reports.
 */
package com.mivaro.rsf.provider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mivaro.framework.commons.utils.CurrentAndPeak;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.NetUtils;
import com.mivaro.rsf.util.ProcessUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestTaskExecuteCounterImpl implements RequestTaskExecuteCounter {
    private Logger statLogger = LoggerFactory.getLogger("rsf.statistic");
    /**
     * Zeroed by each report through getAndSet, so a logged count covers one report window.
     */
    private AtomicLong rejected = new AtomicLong(0);
    private ConcurrentMap<String, CurrentAndPeak> executingCounters =
            new ConcurrentHashMap<String, CurrentAndPeak>();
    private ConcurrentMap<String, CurrentAndPeak> queuedCounters =
            new ConcurrentHashMap<String, CurrentAndPeak>();
    private GlobalConfig globalConfig;
    /**
     * Starts at 0, so the first tick (at 5 s) always reports.
     */
    private AtomicLong lastReportTime = new AtomicLong();

    public RequestTaskExecuteCounterImpl(
            final SCMClient scmClient, ScheduledExecutor scheduledExecutor, GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            // Fields common to the rejection line and every counter line of one report, stamped
            // with the same time.
            private JSONObject initJsonObject(long time) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "threadPoolStatus");
                jsonObject.put("version", 1);
                jsonObject.put("system", scmClient.getAppCode());
                jsonObject.put("host", NetUtils.getLocalHost());
                jsonObject.put("ldc", Provider.getMyLdc());
                jsonObject.put("region", Provider.getMyRegion());
                jsonObject.put("group", Provider.getMyGroup());
                jsonObject.put("processId", ProcessUtils.getProcessId());
                jsonObject.put("time", time);
                return jsonObject;
            }

            public void run() {
                long interval = RequestTaskExecuteCounterImpl.this.getReportInterval();
                long current = System.currentTimeMillis();
                long value = RequestTaskExecuteCounterImpl.this.lastReportTime.get();
                // Example with the default 10000 ms: last report at 10000, tick at 15000 skips
                // (5000 < 10000), tick at 20000 reports. The compareAndSet lets only one
                // concurrent run claim a window.
                if (current - value < interval
                        || !RequestTaskExecuteCounterImpl.this.lastReportTime.compareAndSet(value, current)) {
                    return;
                }

                // The rejection line is written only when at least one rejection happened.
                long rejectedCount = RequestTaskExecuteCounterImpl.this.rejected.getAndSet(0L);
                if (rejectedCount > 0L) {
                    JSONObject jsonObject = initJsonObject(current);
                    jsonObject.put("duration", interval);
                    jsonObject.put("rejectedBecauseThreadPoolOverload", rejectedCount);
                    RequestTaskExecuteCounterImpl.this.statLogger.info(jsonObject.toJSONString());
                }

                // Union of both maps' keys, so a method with only queued or only executing
                // activity still gets one item.
                Set<String> serviceMethods = new HashSet<String>();
                serviceMethods
                        .addAll(RequestTaskExecuteCounterImpl.this.executingCounters.keySet());
                serviceMethods.addAll(RequestTaskExecuteCounterImpl.this.queuedCounters.keySet());
                if (serviceMethods.isEmpty()) {
                    return;
                }

                // Splits the keys into batches of at most 200; for example 450 keys become batches
                // of 200, 200 and 50, giving three log lines.
                List<Set<String>> setList = new ArrayList<Set<String>>();
                Set<String> set = new HashSet<String>();
                setList.add(set);
                for (String serviceMethod : serviceMethods) {
                    if (set.size() >= 200) {
                        set = new HashSet<String>();
                        setList.add(set);
                    }
                    set.add(serviceMethod);
                }

                for (Set<String> smSet : setList) {
                    JSONObject jsonObject = initJsonObject(current);
                    JSONArray counterArray = new JSONArray();
                    for (String serviceMethod : smSet) {
                        JSONObject item = new JSONObject();
                        item.put("serviceMethod", serviceMethod);

                        CurrentAndPeak executingPeak =
                                RequestTaskExecuteCounterImpl.this.executingCounters.get(serviceMethod);
                        // Either counter can be absent for a key, and then its fields are simply
                        // omitted.
                        if (executingPeak != null) {
                            item.put("executingCurrent", executingPeak.getCurrent());
                            CurrentAndPeak.PeakInfo epi = executingPeak.getAndResetPeakInfo();
                            item.put("executingPeak", epi.getPeak());
                            // The peak time field is written only when it is positive.
                            if (epi.getTime() > 0L) {
                                item.put("executingPeakTime", epi.getTime());
                            }
                        }

                        CurrentAndPeak queuedPeak =
                                RequestTaskExecuteCounterImpl.this.queuedCounters.get(serviceMethod);
                        if (queuedPeak != null) {
                            item.put("queuedCurrent", queuedPeak.getCurrent());
                            CurrentAndPeak.PeakInfo qpi = queuedPeak.getAndResetPeakInfo();
                            item.put("queuedPeak", qpi.getPeak());
                            if (qpi.getTime() > 0L) {
                                item.put("queuedPeakTime", qpi.getTime());
                            }
                        }

                        counterArray.add(item);
                    }

                    jsonObject.put("counter", counterArray);

                    RequestTaskExecuteCounterImpl.this.statLogger.info(jsonObject.toJSONString());
                }
            }
        }, 5L, 5L, TimeUnit.SECONDS);
    }

    /**
     * Read from the global config on every tick, so a changed interval applies without restart;
     * defaults to 10000 ms.
     */
    private long getReportInterval() {
        Properties properties = this.globalConfig.parseProperties();
        String value = properties.getProperty("threadPoolStatus.reportInterval");
        return (StringUtils.isNotEmpty(value)) ? Long.valueOf(value).longValue() : 10000L;
    }

    public void incReject() {
        this.rejected.incrementAndGet();
    }

    /**
     * A lock-free get-or-create: when two threads race, putIfAbsent keeps the first counter and
     * the loser adopts it, so no increment is lost.
     */
    public void incQueuedTask(String methodKey) {
        CurrentAndPeak queuedCounter = this.queuedCounters.get(methodKey);
        if (queuedCounter == null) {
            queuedCounter = new CurrentAndPeak();

            CurrentAndPeak existed = this.queuedCounters.putIfAbsent(methodKey, queuedCounter);
            if (existed != null) {
                queuedCounter = existed;
            }
        }
        queuedCounter.incCurrentAndUpdatePeak();
    }

    /**
     * Creates the counter if needed, so a decrement arriving before any increment still lands on
     * the shared counter.
     */
    public void decQueuedTask(String methodKey) {
        CurrentAndPeak queuedCounter = this.queuedCounters.get(methodKey);
        if (queuedCounter == null) {
            queuedCounter = new CurrentAndPeak();
            CurrentAndPeak existed = this.queuedCounters.putIfAbsent(methodKey, queuedCounter);
            if (existed != null) {
                queuedCounter = existed;
            }
        }
        queuedCounter.decCurrent();
    }

    /**
     * Same get-or-create as the queued counter, applied to the executing map.
     */
    public void incExecutingTask(String methodKey) {
        CurrentAndPeak executingCounter = this.executingCounters.get(methodKey);
        if (executingCounter == null) {
            executingCounter = new CurrentAndPeak();
            CurrentAndPeak existed = this.executingCounters.putIfAbsent(methodKey, executingCounter);
            if (existed != null) {
                executingCounter = existed;
            }
        }
        executingCounter.incCurrentAndUpdatePeak();
    }

    public void decExecutingTask(String methodKey) {
        CurrentAndPeak executingCounter = this.executingCounters.get(methodKey);
        if (executingCounter == null) {
            executingCounter = new CurrentAndPeak();
            CurrentAndPeak existed = this.executingCounters.putIfAbsent(methodKey, executingCounter);
            if (existed != null) {
                executingCounter = existed;
            }
        }
        executingCounter.decCurrent();
    }
}
