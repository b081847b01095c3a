/*
 * Caps concurrent calls per service method and provider qualification, and periodically logs
 * current and peak counts as JSON. incActiveLimitCounter finds or creates a shared CurrentAndPeak
 * under a key, raises it within the method's limit and records the peak; decActiveLimitCounter
 * lowers the same counter, so both calls need an ExecutionContext that yields the same key. A task
 * scheduled in the constructor ticks every five seconds but reports only after the configured
 * interval has passed. It writes the counters in batches to the rsf.statistic logger.
 */
package com.mivaro.rsf.consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mivaro.framework.commons.utils.CurrentAndPeak;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.model.Consumer;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.NetUtils;
import com.mivaro.rsf.util.ProcessUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;
import com.mivaro.rsf.util.WarningService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveLimitServiceImpl implements ActiveLimitService {

    private static Logger logger = LoggerFactory.getLogger(ActiveLimitServiceImpl.class);

    private static Logger statLogger = LoggerFactory.getLogger("rsf.statistic");

    /**
     * 默认并发限制.
     */
    public static final int DEFAULT_ACTIVE_LIMIT = 200;
    /**
     * 调用并发计数器.
     */
    private ConcurrentHashMap<String, CurrentAndPeak> activeCounters = new ConcurrentHashMap<String, CurrentAndPeak>();

    /**
     * Starts at 0, so with the default 10000 ms interval the first tick, five seconds in, always
     * finds the interval elapsed and reports.
     */
    private AtomicLong lastReportTime = new AtomicLong();

    private GlobalConfig globalConfig;

    private WarningService warningService;

    private SCMClient scmClient;

    public ActiveLimitServiceImpl(GlobalConfig globalConfig, ScheduledExecutor scheduledExecutor,
                                  final Consumer meAsConsumer, WarningService warningService, SCMClient scmClient) {
        this.globalConfig = globalConfig;
        this.warningService = warningService;
        this.scmClient = scmClient;

        // 定期上报
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {

                // Get report interval
                long interval = getReportInterval();

                // The interval is reread from GlobalConfig on every tick, so a changed
                // activeCounter.reportInterval applies at once; with 10000 ms and 5 s ticks,
                // roughly every second tick reports.
                long current = System.currentTimeMillis();
                long value = lastReportTime.get();
                if ((current - value) >= interval) {
                    // compareAndSet lets only one concurrent run claim this interval; a run that
                    // loses the race skips reporting.
                    if (lastReportTime.compareAndSet(value, current)) {

                        // Report
                        if (activeCounters.isEmpty()) {
                            // The timestamp was already advanced, so an empty table still starts a
                            // new interval.
                            return;
                        }

                        List<Map<String, CurrentAndPeak>> mapList = new ArrayList<Map<String, CurrentAndPeak>>();
                        Map<String, CurrentAndPeak> map = new HashMap<>();
                        mapList.add(map);
                        for (Map.Entry<String, CurrentAndPeak> counter : activeCounters.entrySet()) {
                            // 每200条report一条记录
                            if (map.size() >= 200) {
                                // Batches hold at most 200 entries; for example, 450 counters
                                // become three log lines of 200, 200 and 50.
                                map = new HashMap<>();
                                mapList.add(map);
                            }
                            map.put(counter.getKey(), counter.getValue());
                        }

                        for (Map<String, CurrentAndPeak> m : mapList) {
                            JSONObject counterInfo = new JSONObject();
                            counterInfo.put("code", "activeCounter");

                            // app info
                            counterInfo.put("system", meAsConsumer.getAppCode());
                            counterInfo.put("host", NetUtils.getLocalHost());
                            counterInfo.put("ldc", meAsConsumer.getLdc());
                            counterInfo.put("region", meAsConsumer.getRegion());
                            counterInfo.put("group", meAsConsumer.getGroup());

                            counterInfo.put("processId", ProcessUtils.getProcessId());
                            counterInfo.put("time", current);

                            // counter info
                            JSONArray counters = new JSONArray();
                            JSONObject c;
                            for (Map.Entry<String, CurrentAndPeak> counter : m.entrySet()) {
                                c = new JSONObject();
                                c.put("key", counter.getKey());
                                c.put("value", counter.getValue().getCurrent());
                                // Reading the peak also resets it, so each report's peak covers
                                // only the span since the previous report, while the current value
                                // is read without change.
                                CurrentAndPeak.PeakInfo peakInfo = counter.getValue().getAndResetPeakInfo();
                                c.put("peak", peakInfo.getPeak());
                                if (peakInfo.getTime() > 0) {
                                    c.put("peakTime", peakInfo.getTime());
                                }
                                counters.add(c);
                            }
                            counterInfo.put("counter", counters);
                            // Every batch from one tick carries the same time and app fields, so
                            // several lines can be joined back into one report.
                            statLogger.info(counterInfo.toJSONString());
                        }
                    }
                }
            }
        }, 5L, 5L, TimeUnit.SECONDS);
    }

    private long getReportInterval() {
        Properties properties = globalConfig.parseProperties();
        String intervalText = properties.getProperty("activeCounter.reportInterval");
        // Falls back to 10000 ms when the property is absent or empty; a non-numeric value makes
        // Long.valueOf throw NumberFormatException out of the tick.
        return StringUtils.isNotEmpty(intervalText) ? Long.valueOf(intervalText) : 10000;
    }

    /**
     * Increase current counter number, and update peak number.
     *
     * @param executionContext
     * @throws ExceedActiveLimitException
     */
    @Override
    public void incActiveLimitCounter(ExecutionContext executionContext) throws ExceedActiveLimitException {
        // [1] Get active limit of service method.
        Repository.ServiceMethodHotData methodHotData = executionContext.getServiceMethodHotData();

        // A result of -1, which is also the value passed in, is replaced by DEFAULT_ACTIVE_LIMIT,
        // so a method without its own limit gets 200.
        int activeLimit = methodHotData.getActiveLimit(-1);
        activeLimit = activeLimit != -1 ? activeLimit : DEFAULT_ACTIVE_LIMIT;

        // [2] Get or create the counter.
        String key = getKey(executionContext);
        CurrentAndPeak counter = activeCounters.get(key);
        if (counter == null) {
            counter = new CurrentAndPeak();
            // If two threads create a counter at once, putIfAbsent keeps the first one, and both
            // threads then use it, so no increment lands on a discarded counter.
            CurrentAndPeak current = activeCounters.putIfAbsent(key, counter);
            counter = current != null ? current : counter;
        }

        // [3] Increase current counter number
        try {
            // The limit is checked inside incCurrent, and the catch below treats its
            // ExceedLimitException as a rejected call.
            int currentValue = counter.incCurrent(activeLimit);
            counter.updatePeak(currentValue);

        } catch (CurrentAndPeak.ExceedLimitException e) {
            String msg = "服务调用并发数已达到指定阀值(" + activeLimit + ")，调用被拒绝。服务：" + key
                    + "，调用方：" + scmClient.getAppCode() + "，调用方IP：" + NetUtils.getLocalHost();
            // Warning messages go out only in the PRD environment; every environment still logs
            // the error and throws.
            if (SCMClient.Environment.PRD.equals(scmClient.getEnvironment())) {
                Service provider = executionContext.getService();
                String serviceKey = executionContext.getServiceKey().toString();
                warningService.sendWarningMessage(provider.getAppCode(), serviceKey, executionContext.getMethodId(),
                        msg, provider.getWarningPhones());
            }

            logger.error(scmClient.getAppCode() + "-" + NetUtils.getLocalHost() + ":Active of " + key + " exceed" +
                    "(limit is " + activeLimit + "),request is rejected.");

            // The ExceedLimitException is not attached, so callers see a bare
            // ExceedActiveLimitException.
            throw new ExceedActiveLimitException();
        }
    }

    @Override
    public void decActiveLimitCounter(ExecutionContext executionContext) {
        // 获取当前本次调用的计数器，如果没有该计数器
        String key = getKey(executionContext);
        CurrentAndPeak counter = activeCounters.get(key);
        // A missing counter means no increment ever ran for this key; it is logged rather than
        // thrown, so this method never fails.
        if (counter == null) {
            logger.error("Invalid status,can not find activeCounter for " + key);
        } else {
            counter.decCurrent();
        }
    }

    /**
     * The key is the method id, plus "/" and the qualification's identification when one exists;
     * for example, m1 with identification X gives m1/X, so each qualification is counted
     * separately against the same limit.
     */
    private String getKey(ExecutionContext executionContext) {
        String methodId = executionContext.getServiceMethodId();
        ProviderQualification qualification = executionContext.getProviderQualification();
        return methodId + ((qualification == null) ? "" : "/" + qualification.getIdentification());
    }
}
