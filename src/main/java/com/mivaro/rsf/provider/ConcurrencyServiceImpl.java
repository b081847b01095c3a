/*
 * Limits concurrent requests per concurrency threshold group, tracks in-flight counts per service
 * method, and logs those counts as JSON on a schedule. acquire resolves the method's group (a
 * named group from the repository, or one built from the method's own threshold), increments the
 * group and method counters, and marks the request context with attributes; release reads those
 * attributes to undo exactly what acquire did. A rejection is counted, triggers a thread dump and,
 * in production, a warning, then throws ResourceBusyException. The reporter reads and resets the
 * peaks and rejection counts that acquire fills through shared concurrent maps.
 */
package com.mivaro.rsf.provider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mivaro.framework.commons.utils.CurrentAndPeak;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.model.ConcurrencyThresholdGroup;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.NetUtils;
import com.mivaro.rsf.util.ProcessUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;
import com.mivaro.rsf.util.ThreadDumper;
import com.mivaro.rsf.util.WarningService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Title: 并发数限制服务实现
 */
public class ConcurrencyServiceImpl implements ConcurrencyService {
    private final static Logger logger = LoggerFactory
            .getLogger(ConcurrencyServiceImpl.class);
    private final static Logger statLogger = LoggerFactory
            .getLogger("rsf.statistic");

    private static final String CONCURRENCY_INC = "CONCURRENCY_INC";
    private static final String CL_CODE_ATTR = "CL_CODE";
    private static final String THREAD_PREFIX = "RequestTaskExecutor";

    /**
     * Keyed by service method id; counts requests rejected since the last report and is cleared
     * when reported.
     */
    private ConcurrentMap<String, AtomicLong> ctgRejectedCounter = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Service method id to its group code, filled only for methods whose group threshold is not -1
     * and never emptied, so those methods stay in every report.
     */
    private ConcurrentMap<String, String> serviceMethodCtgMap = new ConcurrentHashMap<String, String>();
    /**
     * Group code to the in-flight count shared by every method in that group; the threshold is
     * checked against this count.
     */
    private ConcurrentMap<String, CurrentAndPeak> ctgCounter = new ConcurrentHashMap<String, CurrentAndPeak>();
    /**
     * Service method id to its own in-flight count and peak, kept for every acquired request,
     * limited or not.
     */
    private ConcurrentMap<String, CurrentAndPeak> concurrencyCounters = new ConcurrentHashMap<String, CurrentAndPeak>();

    private SCMClient scmClient;
    private GlobalConfig globalConfig;
    private Repository repository;
    private ThreadDumper threadDumper;
    private WarningService warningService;
    /**
     * 上次报告状态时间
     */
    private AtomicLong lastReportTime = new AtomicLong();

    public ConcurrencyServiceImpl(SCMClient scmClient,
                                  GlobalConfig globalConfig,
                                  ScheduledExecutor scheduledExecutor,
                                  Repository repository,
                                  ThreadDumper threadDumper,
                                  WarningService warningService) {
        this.scmClient = scmClient;
        this.globalConfig = globalConfig;
        this.threadDumper = threadDumper;
        this.warningService = warningService;
        this.repository = repository;
        // The task wakes every 5 seconds after a 5 second delay but reports only once the interval
        // has passed; with an interval of 12000 ms the ticks 5 and 10 seconds after a report are
        // skipped and the one at 15 seconds reports.
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            private JSONObject initJsonObject(long time) {
                JSONObject jsonObject = new JSONObject();//初始化
                jsonObject.put("code", "ctgStatus");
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

            @Override
            public void run() {
                long interval = getReportInterval();
                long current = System.currentTimeMillis();
                long value = lastReportTime.get();
                if (current - value >= interval) {
                    // compareAndSet lets only the run that read this timestamp claim the interval,
                    // so two runs cannot report the same period. Since the value starts at 0, the
                    // first run always reports.
                    if (lastReportTime.compareAndSet(value, current)) {
                        Set<String> serviceMethods = new HashSet<String>();
                        serviceMethods.addAll(concurrencyCounters.keySet());
                        serviceMethods.addAll(serviceMethodCtgMap.keySet());
                        serviceMethods.addAll(ctgRejectedCounter.keySet());
                        // The timestamp has already moved, so an empty run still resets the
                        // interval.
                        if (serviceMethods.isEmpty())
                            return;
                        // Splits method names into chunks of at most 200, one log line each; 450
                        // names give chunks of 200, 200 and 50.
                        List<Set<String>> setList = new ArrayList<Set<String>>();//分包,避免消息太大
                        Set<String> set = new HashSet<String>();
                        setList.add(set);
                        for (String serviceMethod : serviceMethods) {
                            if (set.size() >= 200) {
                                set = new HashSet<String>();
                                setList.add(set);
                            }
                            set.add(serviceMethod);
                        }

                        // Group values are read once per report because getAndResetPeakInfo clears
                        // the peak; reading it per method would give the peak only to the first
                        // method of the group.
                        Map<String, Integer> ctgCurrents = new HashMap<String, Integer>();
                        Map<String, CurrentAndPeak.PeakInfo> ctgPeakInfos = new HashMap<String, CurrentAndPeak.PeakInfo>();
                        for (Map.Entry<String, CurrentAndPeak> entry : ctgCounter
                                .entrySet()) {
                            CurrentAndPeak cap = entry.getValue();
                            if (cap != null) {
                                ctgCurrents.put(entry.getKey(),
                                        cap.getCurrent());
                                ctgPeakInfos.put(entry.getKey(),
                                        cap.getAndResetPeakInfo());
                            }
                        }

                        for (Set<String> smSet : setList) {
                            JSONObject jsonObject = initJsonObject(current);
                            JSONArray counterArray = new JSONArray();
                            for (String serviceMethod : smSet) {
                                JSONObject item = new JSONObject();
                                item.put("serviceMethod", serviceMethod);
                                CurrentAndPeak concurrencyPeak = concurrencyCounters.get(serviceMethod);
                                if (concurrencyPeak != null) {
                                    item.put("concurrencyCurrent", concurrencyPeak.getCurrent());
                                    // Resetting here makes each reported peak cover only the time
                                    // since the previous report; the peak time is sent only when
                                    // positive.
                                    CurrentAndPeak.PeakInfo cpi = concurrencyPeak.getAndResetPeakInfo();
                                    item.put("concurrencyPeak", cpi.getPeak());
                                    if (cpi.getTime() > 0) {
                                        item.put("concurrencyPeakTime", cpi.getTime());
                                    }
                                }
                                String ctg = serviceMethodCtgMap.get(serviceMethod);
                                if (StringUtils.isNotEmpty(ctg)) {
                                    item.put("ctg", ctg);
                                    Integer ctgCurrent = ctgCurrents.get(ctg);
                                    if (ctgCurrent != null) {
                                        item.put("ctgCurrent", ctgCurrent);
                                    }

                                    CurrentAndPeak.PeakInfo ctgPi = ctgPeakInfos
                                            .get(ctg);
                                    if (ctgPi != null) {
                                        item.put("ctgPeak", ctgPi.getPeak());
                                        if (ctgPi.getTime() > 0) {
                                            item.put("ctgPeakTime",
                                                    ctgPi.getTime());
                                        }
                                    }
                                }
                                AtomicLong reject = ctgRejectedCounter
                                        .get(serviceMethod);
                                if (reject != null) {
                                    // getAndSet(0) reads and clears in one step, so rejections
                                    // counted while the report runs go into the next report;
                                    // duration gives the window the count covers.
                                    long rejectedCount = reject.getAndSet(0);
                                    if (rejectedCount > 0) {
                                        item.put("ctgRejectValue", rejectedCount);
                                        item.put("duration", interval);
                                    }
                                }
                                counterArray.add(item);
                            }
                            jsonObject.put("counter", counterArray);
                            statLogger.info(jsonObject.toJSONString());
                        }
                    }
                }
            }
        },5, 5, TimeUnit.SECONDS);
    }

    private long getReportInterval() {
        Properties properties = globalConfig.parseProperties();
        String value = properties.getProperty(
                "ctgStatus.reportInterval");
        // Read on every run, so a changed value applies at the next tick; unset or empty means
        // 10000 ms, and a non-numeric value makes Long.valueOf throw NumberFormatException.
        return StringUtils.isNotEmpty(value) ? Long.valueOf(value) : 1000 * 10;
    }

    @Override
    public void acquire(InRequestContext requestContext)
            throws ResourceBusyException {

        Invocation invocation = requestContext.getInvocation();
        String serviceMethod = invocation.getServiceMethodId();
        Service service = requestContext.getService();
        ConcurrencyThresholdGroup ctg = getMethodCTG(invocation, service,
                invocation.getMethodId());
        // A threshold of -1 means unlimited, so such requests skip the group counter and only feed
        // the per-method counts.
        if (ctg != null && ctg.getThreshold() != -1) {
            serviceMethodCtgMap.put(serviceMethod, ctg.getCode());
            CurrentAndPeak value = ctgCounter.get(ctg.getCode());
            // When two threads race to create the counter, putIfAbsent makes the loser adopt the
            // winner's instance, so both count against the same one.
            if (value == null) {
                value = new CurrentAndPeak();
                CurrentAndPeak existed = ctgCounter.putIfAbsent(ctg.getCode(),
                        value);
                if (existed != null) {
                    value = existed;
                }
            }
            try {
                // When incCurrent throws ExceedLimitException the group count is not raised, and
                // the peak is updated only with an accepted value.
                int current = value.incCurrent(ctg.getThreshold());
                value.updatePeak(current);
                // Each attribute is set only after its increment succeeds, so release undoes only
                // what happened; a rejected request carries neither attribute and release changes
                // nothing.
                requestContext.setAttribute(CL_CODE_ATTR, ctg.getCode());
                incConcurrency(serviceMethod);
                requestContext.setAttribute(CONCURRENCY_INC, Boolean.TRUE);
            } catch (CurrentAndPeak.ExceedLimitException ex) {
                // Rejections are counted per service method rather than per group, so the report
                // shows which method hit the limit.
                AtomicLong reject = ctgRejectedCounter.get(serviceMethod);
                if (reject == null) {
                    reject = new AtomicLong();
                    AtomicLong existedR = ctgRejectedCounter.putIfAbsent(
                            serviceMethod, reject);
                    if (existedR != null) {
                        reject = existedR;
                    }
                }
                reject.incrementAndGet();
                threadDumper.dumpThreads(THREAD_PREFIX);

                // The warning goes out only in the production environment, to the service's
                // application code and warning phones, while the thread dump above runs on every
                // rejection.
                if (SCMClient.Environment.PRD.equals(scmClient
                        .getEnvironment())) {
                    String message = "因为达到服务方并发流控阀值，请求被拒绝。服务："
                            + serviceMethod + "，服务方：" + scmClient.getAppCode()
                            + "，服务方IP：" + NetUtils.getLocalHost();
                    String serviceKey = invocation.getServiceKey().toString();
                    warningService.sendWarningMessage(service.getAppCode(),
                            serviceKey, invocation.getMethodId(), message,
                            service.getWarningPhones());
                }
                throw new ResourceBusyException(
                        "Exceed concurrency threshold,request is rejected.");
            }
        } else {
            // Unlimited requests are still counted per method so the report shows their
            // concurrency.
            incConcurrency(serviceMethod);
            requestContext.setAttribute(CONCURRENCY_INC, Boolean.TRUE);
        }
    }

    @Override
    public void release(InRequestContext requestContext) {
        Invocation invocation = requestContext.getInvocation();
        String serviceMethod = invocation.getServiceMethodId();

        // Absent when acquire threw before setting it, in which case no method counter is
        // decremented.
        Boolean concurrencyInc = (Boolean) requestContext
                .getAttribute(CONCURRENCY_INC);
        if (concurrencyInc != null && concurrencyInc) {
            decConcurrency(serviceMethod);
        }

        String clCode = (String) requestContext.getAttribute(CL_CODE_ATTR);
        if (clCode != null) {
            CurrentAndPeak c = ctgCounter.get(clCode);
            // acquire creates the counter before setting CL_CODE and this class never removes
            // entries, so this branch only logs.
            if (c == null) {
                logger.error("Invalid status,can not find ctgCounter for "
                        + clCode);
            } else {
                c.decCurrent();
            }
        }
    }

    /**
     * Fetched from the repository on every call, so group changes there apply to the next request.
     */
    protected Map<String, ConcurrencyThresholdGroup> getConcurrencyThresholdGroups() {
        return repository.getConcurrencyThresholdGroups();
    }

    /**
     * A named group on the method takes precedence; if the name is set but the map or the group is
     * missing, it logs and returns null, so the request runs unlimited and the method's own
     * threshold is ignored.
     */
    private ConcurrencyThresholdGroup getMethodCTG(Invocation invocation,
                                                   Service service, String methodId) {

        String ctgCode = service.getConcurrencyThresholdGroup(methodId);
        if (StringUtils.isNotEmpty(ctgCode)) {
            Map<String, ConcurrencyThresholdGroup> ctgMap = getConcurrencyThresholdGroups();
            if (ctgMap == null) {
                logger.warn("Can not find ConcurrencyThresholdGroup code "
                        + ctgCode);
                return null;
            } else {
                ConcurrencyThresholdGroup ctg = ctgMap.get(ctgCode);
                if (ctg == null) {
                    logger.warn("Can not find ConcurrencyThresholdGroup code "
                            + ctgCode);
                }
                return ctg;
            }
        }

        int threshold = service.getConcurrencyThreshold(methodId);
        if (threshold == -1)
            return null;

        // This group's code is the service method id, so its counter in ctgCounter persists across
        // calls even though a new group object is built each time; a method threshold of 50 limits
        // that method alone to 50.
        return new ConcurrencyThresholdGroup(
                invocation.getServiceMethodId(), null, threshold);
    }

    private void incConcurrency(String serviceMethod) {
        CurrentAndPeak counter = concurrencyCounters.get(serviceMethod);
        if (counter == null) {
            counter = new CurrentAndPeak();
            CurrentAndPeak existed = concurrencyCounters.putIfAbsent(
                    serviceMethod, counter);
            if (existed != null) {
                counter = existed;
            }
        }
        counter.incCurrentAndUpdatePeak();
    }

    /**
     * Creates the counter if absent, as incConcurrency does, so a decrement never meets null.
     */
    private void decConcurrency(String serviceMethod) {
        CurrentAndPeak counter = concurrencyCounters.get(serviceMethod);
        if (counter == null) {
            counter = new CurrentAndPeak();
            CurrentAndPeak existed = concurrencyCounters.putIfAbsent(
                    serviceMethod, counter);
            if (existed != null) {
                counter = existed;
            }
        }
        counter.decCurrent();
    }

}
