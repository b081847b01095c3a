/*
 * Collects provider-side call statistics and writes them as JSON lines to two loggers. statRequest
 * routes each request to an aggregate per service method and consumer, which files it in a
 * per-minute bucket keyed by the minute the invocation was created; each bucket keeps counters and
 * cost count maps. A task on the shared executor wakes every 10 seconds and, once the configured
 * report interval has passed, drops buckets older than five minutes and logs the rest to
 * statLogger. logRequestAtProvider uses none of that state and logs one record per request at
 * once. The count-map size and exception-text limits come from the global configuration and are
 * re-read whenever it changes.
 */
package com.mivaro.rsf.statistic;

import com.google.gson.Gson;
import com.mivaro.framework.scm.client.SCMListener;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.ServiceException;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.InvocationIdUtils;
import com.mivaro.rsf.util.NetUtils;
import com.mivaro.rsf.util.ProcessUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider端调用统计服务实现类
 *
 */
public class ProviderStatisticServiceImpl implements ProviderStatisticService {
    private static Logger                                   logger             = LoggerFactory
            .getLogger(ProviderStatisticServiceImpl.class);
    /**
     * Receives the periodic per-minute aggregate records written by logStatAndClean.
     */
    private static Logger                                   statLogger         = LoggerFactory
            .getLogger("rsf.statistic");
    /**
     * Receives one record per request from logRequestAtProvider, written immediately rather than
     * aggregated.
     */
    private static Logger                                   spanRequestLogger  = LoggerFactory
            .getLogger("rsf.spanAndRequest");
    private static final int                                MAX_COST_COUNT_MAP_SIZE = 10000;
    private static final int                                MAX_ARG_OR_RESULT_STR_LENGTH = 10000;
    private static Gson                                     gson               = GsonFactory.getGson();
    private static final String                             VERSION            = "v2";
    /**
     * Keyed by "serviceMethodId@consumer". Entries are added by statRequest, and no shown code
     * removes them.
     */
    private ConcurrentHashMap<String, ProviderServiceMethodStat> providerServiceMethodStats = new ConcurrentHashMap<String, ProviderServiceMethodStat>();
    /**
     * Starts at 0, so the first scheduled check after startup always passes the interval test and
     * reports.
     */
    private AtomicLong                                      lastReportTime     = new AtomicLong();
    private static final String UNKNOWN_CONSUMER = "_UNKNOWN";
    /**
     * Volatile because configuration callbacks may rewrite these limits while request threads read
     * them.
     */
    private volatile int maxCostCountMapSize = MAX_COST_COUNT_MAP_SIZE;
    private volatile int maxArgResultStrLength = MAX_ARG_OR_RESULT_STR_LENGTH;
    private GlobalConfig globalConfig;
    private String appCode;
    private ScheduledExecutor scheduledExecutor;


    /**
     * The report task is scheduled before the configuration is parsed, so its first run (10
     * seconds later) will normally see the parsed limits.
     */
    public ProviderStatisticServiceImpl(GlobalConfig globalConfig, ScheduledExecutor scheduledExecutor, String appCode) {
        this.globalConfig = globalConfig;
        this.appCode = appCode;
        this.scheduledExecutor = scheduledExecutor;

	scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
	    @Override
	    public void run() {
		long interval = getReportInterval();

		long current = System.currentTimeMillis();
		long value = lastReportTime.get();
		// The compareAndSet lets only one run claim a given report slot. With the default 30000 ms
		// interval and 10-second ticks, a report goes out on about every third tick.
		if (current - value >= interval && lastReportTime.compareAndSet(value, current)) {
		    for (ProviderServiceMethodStat stat : providerServiceMethodStats.values()) {
			stat.logStatAndClean();
		    }
		}
	    }
	}, 10, 10, TimeUnit.SECONDS);

	// The initial text is parsed once here. The listener then re-applies parseConfiguration to
	// every later version, so limits can change without a restart.
	String text = globalConfig.getValue();
	parseConfiguration(text);
	globalConfig.monitor(text, new SCMListener() {

	    @Override
	    public void execute(String oldText, String newText) {
		parseConfiguration(newText);
	    }

	});
    }

    /**
     * Queues one immediate flush so statistics gathered since the last report are not lost. Shown
     * code does not cancel the periodic task or reset lastReportTime.
     */
    @Override
    public void shutdown() {
	scheduledExecutor.schedule(new Runnable() {
	    @Override
	    public void run() {
		// 进程停止之前的统计信息，也要做一次输出
		for (ProviderServiceMethodStat stat : providerServiceMethodStats.values()) {
		    stat.logStatAndClean();
		}
	    }
	}, 0, TimeUnit.SECONDS);
    }

    /**
     * @return 输出统计内容到日志文件的时间间隔，单位毫秒
     */
    private long getReportInterval() {
	// Reads the current properties on every call, so a changed interval takes effect on the next
	// 10-second tick. A missing or empty value falls back to 30000 ms.
	Properties properties = globalConfig.parseProperties();
	String value = properties.getProperty("serviceMethodStats.reportInterval");
	return StringUtils.isNotEmpty(value) ? Long.valueOf(value) : 30000L;
    }
    
    /**
     * Any parse error is logged and swallowed, keeping the previous limits. If the first key
     * parses but the second fails, the first new value stays applied.
     */
    private void parseConfiguration(String text) {
	try {
	    Properties properties = GlobalConfig.parseProperties(text);
	    
	    String value = GlobalConfig.getStringValue(properties, "statistic.costCountMap.max", null);
	    if (StringUtils.isNotEmpty(value)) {
		// Only ProviderMinuteStat and child maps created after this change use the new size. The
		// exceed flags in toMap compare against the current value.
		maxCostCountMapSize = Integer.valueOf(value.trim());
	    }
	    value = GlobalConfig.getStringValue(properties, "statistic.argResultStrLength.max", null);
	    if (StringUtils.isNotEmpty(value)) {
		// Floored at 10, so a configured "3" becomes 10 and an abbreviation limit below 10 is
		// never used.
		maxArgResultStrLength = Math.max(10, Integer.valueOf(value.trim()));
	    }
	} catch (Exception ex) {
	    logger.error("Exception", ex);
	}
    }

    /**
     * Every optional timing field is written only when non-null, so consumers of this log must
     * treat absent keys as unknown. isAsync is always present.
     */
    @Override
    public void logRequestAtProvider(String spanId, int index, Request request) {
	Map<String, Object> map = new HashMap<String, Object>();
	map.put("version", VERSION);
	map.put("type", "requestAtProvider");
	map.put("spanId", spanId);
	map.put("index", index);
	if (request.getRequestReceiver() != null) {
	    map.put("requestReceiver", request.getRequestReceiver());
	}
	if (request.getRequestReceiveTime() != null) {
	    map.put("requestReceiveTime", request.getRequestReceiveTime());
	}
	if (request.getPendingBizJobCount() != null) {
	    map.put("pendingBizJobCount", request.getPendingBizJobCount());
	}
	if (request.getWaitJobExecuteCost() != null) {
	    map.put("waitJobExecuteCost", request.getWaitJobExecuteCost());
	}
	if (request.getCheckAccessCost() != null) {
	    map.put("checkAccessCost", request.getCheckAccessCost());
	}
	if (request.getDupCheckCost() != null) {
	    map.put("dupCheckCost", request.getDupCheckCost());
	}
	if (request.getBizExecCost() != null) {
	    map.put("bizExecCost", request.getBizExecCost());
	}
	if (request.getBizHoldThreadCost() != null) {
	    map.put("bizHoldThreadCost", request.getBizHoldThreadCost());
	}
	map.put("isAsync", request.isAsync());
	if (request.getResponseSendTime() != null) {
	    map.put("responseSendTime", request.getResponseSendTime());
	}
	if (request.getResponseFlushTime() != null) {
	    map.put("responseFlushTime", request.getResponseFlushTime());
	}
	// The exception's toString is cut to maxArgResultStrLength characters so one huge message
	// cannot bloat the log line.
	if (request.getException() != null) {
	    map.put("exception", StringUtils.abbreviate(request.getException().toString(),
		    maxArgResultStrLength));
	}
	if (request.getBareCost() != null) {
	    map.put("bareExecCost", request.getBareCost());
	}

	// Each non-null child map becomes one "cost:count" string per child service method. An empty
	// map still appears, as "". The whole childCost key is omitted only when no child has a map.
	if (request.getChildCost() != null) {
	    Map<String, String> costs = new HashMap<String, String>();
	    for (Map.Entry<String, ConcurrentMap<Long, AtomicLong>> entry : request.getChildCost().entrySet()) {
		String serviceMethod = entry.getKey();
		ConcurrentMap<Long, AtomicLong> m = entry.getValue();
		if (m != null) {
		    costs.put(serviceMethod, convert(m));
		}
	    }
	    if (!costs.isEmpty()) {
		map.put("childCost", costs);
	    }
	}

	spanRequestLogger.info(gson.toJson(map));
    }

    /**
     * Also reached concurrently by request threads, so lookups use get followed by putIfAbsent. If
     * two threads race, the loser adopts the winner's instance and no counts are split.
     */
    @Override
    public void statRequest(Invocation invocation, Request request) {
	String serviceMethod = invocation.getServiceMethodId();
	String consumer = invocation.getAttachment("consumer");
	if (StringUtils.isEmpty(consumer)) {
	    consumer = UNKNOWN_CONSUMER;
	}
	// Example: method id "svc.m" with no consumer attachment gives key "svc.m@_UNKNOWN", so all
	// anonymous callers share one aggregate.
	String key = serviceMethod + '@' + consumer;
	ProviderServiceMethodStat providerServiceMethodStat = providerServiceMethodStats.get(key);
	if (providerServiceMethodStat == null) {
	    providerServiceMethodStat = new ProviderServiceMethodStat(invocation.getContract(), invocation.getImplCode(),
		    invocation.getMethodName(), invocation.getParameterTypes(), consumer);
	    ProviderServiceMethodStat old = providerServiceMethodStats.putIfAbsent(key, providerServiceMethodStat);
	    if (old != null) {
		providerServiceMethodStat = old;
	    }
	}

	// Bucketing uses the creation time encoded in the invocation id, not the time this stat call
	// runs, so a slow request counts toward the minute it started.
	long invokeTime = InvocationIdUtils.getCreateTime(invocation.getId());
	providerServiceMethodStat.addRequest(invokeTime, request);
    }

    /**
     * Joins entries as "key:value" with commas in the map's iteration order, e.g. {5→3, 12→1}
     * gives "5:3,12:1". An empty map yields "".
     */
    private String convert(Map<Long, AtomicLong> map) {
	if (map.isEmpty()) {
	    return "";
	}

	List<String> list = new ArrayList<String>();
	for (Map.Entry<Long, AtomicLong> entry : map.entrySet()) {
	    list.add(entry.getKey() + ":" + entry.getValue());
	}
	return StringUtils.join(list.toArray(new String[list.size()]), ",");
    }

    /**
     * Holds the identity fields of one service method and consumer pair plus its minute buckets.
     * The fields are copied into every logged record.
     */
    private class ProviderServiceMethodStat {
	private String                                                contract;
	private String                                                implCode;
	private String                                                methodName;
	private String[]                                              argTypes;
	private String                                                consumer;
	private ConcurrentHashMap<Calendar, ProviderMinuteStat> minuteStats        = new ConcurrentHashMap<Calendar, ProviderMinuteStat>();

	ProviderServiceMethodStat(String contract, String implCode, String methodName, String[] argTypes, String consumer) {
	    this.contract = contract;
	    this.implCode = implCode;
	    this.methodName = methodName;
	    this.argTypes = argTypes;
	    this.consumer = consumer;
	}

	/**
	 * Truncates the start time to its minute, e.g. 12:03:47.512 becomes 12:03:00.000, so all
	 * requests begun in that minute share one bucket. The putIfAbsent race handling mirrors
	 * statRequest.
	 */
	void addRequest(long invokeStartTime, Request request) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(invokeStartTime);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);

	    ProviderMinuteStat providerMinuteStat = minuteStats.get(calendar);
	    if (providerMinuteStat == null) {
		providerMinuteStat = new ProviderMinuteStat(calendar);
		ProviderMinuteStat old = minuteStats.putIfAbsent(calendar, providerMinuteStat);
		if (old != null) {
		    providerMinuteStat = old;
		}
	    }
	    providerMinuteStat.addRequest(request);
	}

	/**
	 * Nothing is reset here. A bucket is logged with its running totals on every report until it
	 * ages out, so the same minute can appear several times and later lines supersede earlier
	 * ones.
	 */
	void logStatAndClean() {
	    List<Calendar> needRemove = new ArrayList<Calendar>();
	    Calendar cal = Calendar.getInstance();
	    // The cutoff is five minutes before now. A bucket for 12:00 is removed on the first report
	    // after 12:05:00.
	    cal.add(Calendar.MINUTE, -5);
	    for (Calendar minute : minuteStats.keySet()) {
		if (minute.before(cal)) {
		    needRemove.add(minute);
		}
	    }
	    for (Calendar minute : needRemove) {
		minuteStats.remove(minute);
	    }

	    for (ProviderMinuteStat providerMinuteStat : minuteStats.values()) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("version", VERSION);
		map.put("type", "providerMinuteStat");
		map.put("currentTime", System.currentTimeMillis());
		map.put("providerSystem", appCode);
		map.put("providerHost", NetUtils.getLocalHost());
		map.put("ldc", Provider.getMyLdc());
		map.put("region", Provider.getMyRegion());
		map.put("group", Provider.getMyGroup());
		map.put("processId", ProcessUtils.getProcessId());
		map.put("contract", contract);
		map.put("implCode", implCode);
		map.put("methodName", methodName);
		map.put("argTypes", argTypes);
		map.put("consumerSystem", consumer);

		// The bucket's own keys are added after the identity fields, so they would override any
		// key with the same name.
		map.putAll(providerMinuteStat.toMap());

		statLogger.info(gson.toJson(map));
	    }
	}
    }

    /**
     * Per-minute counters use atomics because request threads update them while the report thread
     * reads them. Totals are in the same units as the Request cost fields.
     */
    private class ProviderMinuteStat {
	private Calendar minute;
	private AtomicLong totalRequestCount = new AtomicLong();
	private AtomicLong totalExecuteCount = new AtomicLong();
	private AtomicInteger serviceExceptionCount = new AtomicInteger();
	private AtomicLong totalWaitExecuteTime = new AtomicLong();
	private AtomicLong totalExecuteTime = new AtomicLong();
	private AtomicLong totalHoldThreadTime = new AtomicLong();
	/**
	 * Each map's capacity is fixed from the limit in force when this bucket is created.
	 */
	private TimeCountMap executeTimeCountMap = new TimeCountMap(maxCostCountMapSize);
	private TimeCountMap holdThreadTimeCountMap = new TimeCountMap(maxCostCountMapSize);
	private TimeCountMap bareExecuteTimeCountMap = new TimeCountMap(maxCostCountMapSize);
	private ConcurrentMap<String, TimeCountMap> childTimeCountMap = new ConcurrentHashMap<String, TimeCountMap>();

	ProviderMinuteStat(Calendar minute) {
	    this.minute = minute;
	}

	/**
	 * Every request counts toward totalRequestCount, but execute counts and times are recorded
	 * only when both biz exec and hold-thread costs are present.
	 */
	void addRequest(Request request) {
	    totalRequestCount.incrementAndGet();
	    if (request.getWaitJobExecuteCost() != null) {
		totalWaitExecuteTime.addAndGet(request.getWaitJobExecuteCost());
	    }

	    // Only ServiceException instances are counted here. Other exception types leave
	    // serviceExceptionCount unchanged.
	    if (request.getException() != null && request.getException() instanceof ServiceException) {
		serviceExceptionCount.incrementAndGet();
	    }

	    if (request.getBizExecCost() != null && request.getBizHoldThreadCost() != null) {
		totalExecuteCount.incrementAndGet();
		totalExecuteTime.addAndGet(request.getBizExecCost());
		totalHoldThreadTime.addAndGet(request.getBizHoldThreadCost());

		executeTimeCountMap.add(request.getBizExecCost().longValue());
		holdThreadTimeCountMap.add(request.getBizHoldThreadCost().longValue());
		// This branch also reads the bare cost and the child cost map without a null check, so it
		// relies on both being set whenever the two biz costs are.
		bareExecuteTimeCountMap.add(request.getBareCost().longValue());

		Map<String, ConcurrentMap<Long, AtomicLong>> map = request.getChildCost();
		for (Map.Entry<String, ConcurrentMap<Long, AtomicLong>> entry : map.entrySet()) {
		    String serviceMethod = entry.getKey();
		    // One count map per child service method, created lazily with the same putIfAbsent
		    // pattern so concurrent requests merge into a single map.
		    TimeCountMap tcm = childTimeCountMap.get(serviceMethod);
		    if (tcm == null) {
			tcm = new TimeCountMap(maxCostCountMapSize);
			TimeCountMap existed = childTimeCountMap.putIfAbsent(serviceMethod, tcm);
			if (existed != null) {
			    tcm = existed;
			}
		    }

		    tcm.add(entry.getValue());
		}
	    }
	}

	/**
	 * Produces the bucket's part of a log record. Counters are read one by one without a lock, so
	 * a record can mix values from just before and just after a concurrent update.
	 */
	Map<String, Object> toMap() {
	    Map<String, Object> map = new HashMap<String, Object>();
	    map.put("minute", minute.getTime());
	    map.put("totalRequestCount", totalRequestCount.get());
	    map.put("totalExecuteCount", totalExecuteCount.get());
	    map.put("serviceExceptionCount", serviceExceptionCount.get());
	    map.put("totalWaitExecuteTime", totalWaitExecuteTime.get());
	    map.put("totalExecuteTime", totalExecuteTime.get());
	    map.put("totalHoldThreadTime", totalHoldThreadTime.get());

	    // The flag is true when the map has reached the current limit, telling readers its
	    // distribution may be incomplete.
	    map.put("exceedExecuteTimeCountMapMaxSize", executeTimeCountMap.size() >= maxCostCountMapSize);
	    if (!executeTimeCountMap.get().isEmpty()) {
		map.put("executeTimeCountMap", convert(executeTimeCountMap.get()));
	    }
	    map.put("exceedHoldThreadTimeCountMapMaxSize", holdThreadTimeCountMap.size() >= maxCostCountMapSize);
	    if (!holdThreadTimeCountMap.get().isEmpty()) {
		map.put("holdThreadTimeCountMap", convert(holdThreadTimeCountMap.get()));
	    }

	    map.put("exceedBareExecuteTimeCountMapMaxSize", bareExecuteTimeCountMap.size() >= maxCostCountMapSize);
	    if (!bareExecuteTimeCountMap.get().isEmpty()) {
		map.put("bareExecuteTimeCountMap", convert(bareExecuteTimeCountMap.get()));
	    }

	    Map<String, Boolean> childExceedMaxSizeMap = new HashMap<String, Boolean>();
	    Map<String, String> ctcMap = new HashMap<String, String>();
	    for (Map.Entry<String, TimeCountMap> entry : childTimeCountMap.entrySet()) {
		String serviceMethod = entry.getKey();
		TimeCountMap tcm = entry.getValue();
		// Children with empty maps are left out of both the flag map and the count map.
		if (!tcm.get().isEmpty()) {
		    childExceedMaxSizeMap.put(serviceMethod, tcm.size() >= maxCostCountMapSize);
		    ctcMap.put(serviceMethod, convert(tcm.get()));
		}
	    }
	    // Both child keys are omitted entirely when no child has recorded costs, matching how the
	    // top-level count maps are omitted when empty.
	    if (!childExceedMaxSizeMap.isEmpty()) {
		map.put("childExceedMapMaxSize", childExceedMaxSizeMap);
	    }
	    if (!ctcMap.isEmpty()) {
		map.put("childTimeCountMap", ctcMap);
	    }
	    return map;
	}
    }
}
