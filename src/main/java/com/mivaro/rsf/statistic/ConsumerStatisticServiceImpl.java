/*
 * Gathers call statistics on the consumer side of remote calls and writes them as JSON log lines.
 * Each finished span goes through logAndStatSpan, which decides on sampling, logs the span and its
 * requests when it is sampled or went wrong, and then adds it to a per-method, per-minute bucket.
 * A task that fires every 10 seconds dumps all buckets to the statistic logger once the configured
 * report interval has passed. The size and length limits come from the global configuration and
 * are read again whenever it changes.
 */
package com.mivaro.rsf.statistic;

import com.google.gson.Gson;
import com.mivaro.framework.scm.client.SCMListener;
import com.mivaro.rsf.model.Consumer;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.InvocationIdUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerStatisticServiceImpl implements ConsumerStatisticService {

  private static Logger logger = LoggerFactory.getLogger(ConsumerStatisticServiceImpl.class);
  
  private static Logger statLogger = LoggerFactory.getLogger("rsf.statistic");
  
  private static Logger spanRequestLogger = LoggerFactory.getLogger("rsf.spanAndRequest");
  
  private static final int MAX_COST_COUNT_MAP_SIZE = 10000;//服务时间统计的key不能无限增长
  
  private static final int MAX_ARG_OR_RESULT_STR_LENGTH = 10000;//记录调用参数和调用结果时限制最大长度
  
  private static Gson gson = GsonFactory.getGson();
  
  private static final String VERSION = "v2";//日志格式版本
  
  private GlobalConfig globalConfig;
  //服务消费者作为消费者身份
  private Consumer meAsConsumer;
  
  private ScheduledExecutor scheduledExecutor;
  //key为服务方法ID
  private ConcurrentHashMap<String, ConsumerServiceMethodStat> consumerServiceMethodStats = new ConcurrentHashMap<String, ConsumerServiceMethodStat>();

  /**
   * Volatile because the configuration listener writes it while calling threads read it; new
   * minute buckets size their TimeCountMaps from the value current when they are created.
   */
  private volatile int maxCostCountMapSize = MAX_COST_COUNT_MAP_SIZE;//服务时间统计的key不能无限增长
  
  private volatile int maxArgResultStrLength = MAX_ARG_OR_RESULT_STR_LENGTH;//记录调用参数和调用结果时限制最大长度
  
  /**
   * Starts at 0, so the first scheduled run after construction always dumps, since current minus 0
   * exceeds any normal interval.
   */
  private AtomicLong lastReportTime = new AtomicLong();//上一次dump的时间
  
  public ConsumerStatisticServiceImpl(GlobalConfig globalConfig, ScheduledExecutor scheduledExecutor,
      Consumer meAsConsumer) {
    this.globalConfig = globalConfig;
    this.meAsConsumer = meAsConsumer;
    this.scheduledExecutor = scheduledExecutor;
    // The 10-second delay is only the polling step. With the default 30000 ms interval, a dump
    // happens on about every third run.
    scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
      public void run() {
        long interval = getReportInterval();
        long current = System.currentTimeMillis();
        long value = lastReportTime.get();
        if((current - value) < interval){
          return;
        }
        // Only a thread whose compare-and-set succeeds dumps, so two runs that read the same value
        // cannot both dump for the same interval.
        if(!lastReportTime.compareAndSet(value, current)){
          return;
        }
        for (ConsumerServiceMethodStat stat : consumerServiceMethodStats.values()) {
          stat.logStatAndClean();
        }
      }
    }, 10, 10, TimeUnit.SECONDS);
    // The text is parsed once here, and the listener then parses each new text. The first
    // scheduled run comes 10 seconds later, after this initial parse.
    String text = globalConfig.getValue();
    parseConfiguration(text);
    globalConfig.monitor(text, new SCMListener(){
      public void execute(String oldText, String newText) {
        parseConfiguration(newText);
      }});
  }
  /**
   * 强制把当前还未dump的信息打印到日志中。
   */
  public void shutdown(){
    // Flushes at once without checking the report interval or updating lastReportTime. The method
    // returns before the flush has run.
    scheduledExecutor.schedule(new Runnable() {
      public void run() {
          for (ConsumerServiceMethodStat stat : consumerServiceMethodStats.values()) {
            stat.logStatAndClean();
          }
      }
    }, 0, TimeUnit.SECONDS);
    
  }
  
  /**
   * Reads the properties again on each scheduled run, so a changed interval applies without a
   * restart. It falls back to 30000 ms when the key is absent or empty.
   */
  private long getReportInterval(){
    Properties properties = globalConfig.parseProperties();
    String value = properties.getProperty("serviceMethodStats.reportInterval");
    return StringUtils.isNotEmpty(value) ? Long.valueOf(value) : 30000;
  }
  
  /**
   * An error is logged and keeps the earlier values. A value assigned before the error stays in
   * force.
   */
  private void parseConfiguration(String text) {
    Properties properties = null;
    try {
      properties = GlobalConfig.parseProperties(text);
      
      String value = GlobalConfig.getStringValue(properties, "statistic.costCountMap.max", null);
      if(StringUtils.isNotEmpty(value)){
        maxCostCountMapSize = Integer.valueOf(value.trim());
      }
      
      value = GlobalConfig.getStringValue(properties, "statistic.argResultStrLength.max", null);
      if (StringUtils.isNotEmpty(value)) {
        // Floored at 10, so a configured 5 becomes 10. The cost map limit has no floor.
        maxArgResultStrLength = Math.max(10,Integer.valueOf(value.trim()));
      }
    } catch (Exception e) {
      logger.error("Exception", e);
    }
  }

  /**
   * 判断span是否采样，结果缓存在span属性中
   */
  public boolean sample(Span span){
    // The decision is cached because _sample moves lastLogSpanTime forward. Calling it twice for
    // the same span could otherwise give two different answers.
    Boolean value = (Boolean) span.getAttribute("rsf_sample_flag");
    if(value != null){
      return value;
    }
    value = _sample(span);
    span.setAttribute("rsf_sample_flag", value);
    return value.booleanValue();
  }
  
  /**
   * Non-idempotent methods and a log interval of 0 or less always sample. Otherwise at most one
   * span per method is sampled per interval. Because lastLogSpanTime starts when the method's stat
   * is created, with a 60000 ms interval the spans in the first 60 s are not sampled and the first
   * one after that wins the compare-and-set.
   */
  private boolean  _sample(Span span){
    if(!span.isIdempotent()){
      return true;//如果接口不是幂等，则所有请求都产生记录
    }
    long interval = span.getLogInterval();
    if(interval <= 0){
      return true;//记录间隔不大于0时，所有请求都产生记录
    }
    ConsumerServiceMethodStat consumerServiceMethodStat = getConsumerServiceMethodStat(span);
    AtomicLong lastLogTime = consumerServiceMethodStat.getLastLogSpanTime();
    long current = System.currentTimeMillis();
    long value = lastLogTime.get();
    if((current - value) < interval){
      return false;
    }
    // A thread that loses the race returns false, so only one thread sampling at the same instant
    // is chosen.
    return lastLogTime.compareAndSet(value, current);
  }
  
  /**
   * Creates the stat on first use, keyed by service method id. Under a race, putIfAbsent keeps the
   * first instance and the other new one is discarded. The labels come from whichever span created
   * it.
   */
  private ConsumerServiceMethodStat getConsumerServiceMethodStat(Span span) {
    String key = span.getServiceMethodId();
    ConsumerServiceMethodStat consumerServiceMethodStat = consumerServiceMethodStats.get(key);
    if (consumerServiceMethodStat == null) {
      consumerServiceMethodStat = new ConsumerServiceMethodStat(span.getContract(), span.getImplCode(),
          span.getMethodName(), span.getArgTypesStr());
      ConsumerServiceMethodStat old = consumerServiceMethodStats.putIfAbsent(key, consumerServiceMethodStat);
      if (old != null) {
        consumerServiceMethodStat = old;
      }
    }
    return consumerServiceMethodStat;
  }

  @SuppressWarnings("unchecked")
  public void logAndStatSpan(Span span){
    // Sampling is evaluated even for failed spans, so a failure can use up the sampling slot for
    // the interval.
    boolean sample = sample(span);
    // Failed, timed-out and service-exception spans are logged whether or not they are sampled.
    boolean log = sample || !span.invokeSuccess() || span.hasServiceException() || span.invokeTimeout();
    if(log){
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("version", VERSION);
      map.put("type", "span");
      map.put("spanId", span.getInvocationId());
      map.put("sample", sample);
      map.put("consumerSystem", meAsConsumer.getAppCode());
      map.put("consumerHost", meAsConsumer.getHost());
      map.put("ldc", meAsConsumer.getLdc());
      map.put("region", meAsConsumer.getRegion());
      map.put("group", meAsConsumer.getGroup());
      map.put("processId",meAsConsumer.getProcess());
      map.put("contract", span.getContract());
      map.put("implCode", span.getImplCode());
      map.put("methodName", span.getMethodName());
      map.put("argTypes", span.getArgTypes());
      
      // Produces a bracketed list such as "[a,null,b]", with each element cut to
      // maxArgResultStrLength. If a toString throws, the text built so far is kept and still
      // closed with "]".
      String args = "[";
      try {
        Object[] arguments = span.getArguments();
        if (arguments != null) {
          for(int i =0; i < arguments.length; i++){
            Object obj = arguments[i];
            if (0 < i) {
              args += ",";
            }
            args += obj == null ? "null" : StringUtils.abbreviate(obj.toString(), maxArgResultStrLength);
          }
        }
      } catch (Throwable e) {
        logger.warn("Exception:", e);
      }
      args += "]";
      map.put("arguments", args);
      map.put("invokeStartTime", span.getInvokeStartTime().getTime());
      // Optional timings are left out of the JSON when null rather than written as null.
      if(span.getInvokeCostTime() != null){
        map.put("invokeCostTime", span.getInvokeCostTime());
      }
      if(span.getProviderReceivedTime() != null){
        map.put("providerReceivedTime", span.getProviderReceivedTime().getTime());
      }
      if(span.getWaitExecuteTime() != null){
        map.put("waitExecuteTime", span.getWaitExecuteTime());
      }
      if(span.getExecuteCostTime() != null){
        map.put("executeCostTime", span.getExecuteCostTime());
      }
      map.put("invokeSuccess", span.invokeSuccess());
      map.put("hasServiceException", span.hasServiceException());
      Object result = span.getResult();
      String resultStr;
      try{
        // A throwing result toString does not stop the log line; the message of the exception is
        // logged as the result instead.
        resultStr = result == null ? "null" : StringUtils.abbreviate(result.toString(), maxArgResultStrLength);
      } catch (Throwable e) {
        logger.warn("Exception:",e);
        resultStr="Exception when eval result.toString:"+e.getMessage();
      }
      map.put("result", resultStr);
      map.put("requestTimes", span.getRequestTimes());
      map.put("executeHost", span.getExecuteHost());
  
      spanRequestLogger.info(gson.toJson(map));
      
      // Each request record carries the span id and its map key as index, and is written after the
      // span line.
      for(Map.Entry<Integer, Request> entry : span.getRequests().entrySet()){
        logRequestAtConsumer(span.getInvocationId(), entry.getKey(), entry.getValue());
      }
    }
    // Statistics take in every span, sampled or not.
    ConsumerServiceMethodStat consumerServiceMethodStat = getConsumerServiceMethodStat(span);
    consumerServiceMethodStat.addSpan(span);
  }
  
  @SuppressWarnings("unchecked")
  public void logRequestAtConsumer(String spanId, int index, Request request){
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("version", VERSION);
    map.put("type", "requestAtConsumer");
    map.put("spanId", spanId);
    map.put("index", index);
    if(request.getClient() != null){
      map.put("client", request.getClient());
    }
    if(request.getStartTime() != null){
      map.put("startTime", request.getStartTime());
    }
    if(request.getEndTime() != null){
      map.put("endTime", request.getEndTime());
    }
    if(request.getPendingJobCountWhenRetry() != null){
      map.put("pendingJobCountWhenRetry", request.getPendingJobCountWhenRetry());
    }
    if(request.getWaitForConnectionCost() != null){
      map.put("waitForConnectionCost", request.getWaitForConnectionCost());
    }
    if(request.getRequestSendTime() != null){
      map.put("requestSendTime", request.getRequestSendTime());
    }
    if(request.getRequestFlushTime() != null){
      map.put("requestFlushTime", request.getRequestFlushTime());
    }
    if(request.getResponseReceiveTime() != null){
      map.put("responseReceiveTime", request.getResponseReceiveTime());
    }
    if(request.getRequestReceiver() != null){
      map.put("requestReceiver", request.getRequestReceiver());
    }
    if(request.getRequestReceiveTime() != null){
      map.put("requestReceiveTime", request.getRequestReceiveTime());
    }
    if(request.getWaitJobExecuteCost() != null){
      map.put("waitJobExecuteCost", request.getWaitJobExecuteCost());
    }
    if(request.getBizExecCost() != null){
      map.put("bizExecCost", request.getBizExecCost());
    }
    if(request.getException() != null){
      map.put("exception", StringUtils.abbreviate(request.getException().toString(), maxArgResultStrLength));
    }
    
    spanRequestLogger.info(gson.toJson(map));
  }
  
  /**
   * Renders entries as "key:count" joined by commas, so {12→3, 40→1} becomes "12:3,40:1" in map
   * iteration order. An empty map gives "".
   */
  private String convert(Map<Long, AtomicLong> map){
    if(map.isEmpty()){
      return "";
    }
    List<String> list = new ArrayList<String>();
    for(java.util.Map.Entry<Long, AtomicLong> entry : map.entrySet()){
      list.add(entry.getKey() + ":" + entry.getValue());
    }
    return StringUtils.join(list.toArray(new String[list.size()]), ",");
  }
  
  /**
   * 某个接口的某个方法的调用统计
   */
  private class ConsumerServiceMethodStat{
    private String contract;
    private String implCode;
    private String methodName;
    private String[] argTypes;
    
    /**
     * Set to creation time, which delays the first sample of a new method by one log interval.
     */
    private AtomicLong lastLogSpanTime = new AtomicLong(System.currentTimeMillis());
    /**
     * Keyed by calendars truncated to the minute. Calendar equality also compares calendar
     * settings, not just the instant.
     */
    private ConcurrentHashMap<Calendar, ConsumerMinuteStat> minuteStats = new ConcurrentHashMap<Calendar, ConsumerMinuteStat>();
    
    ConsumerServiceMethodStat(String contract, String implCode, String methodName, String[] argTypes){
      this.contract = contract;
      this.implCode = implCode;
      this.methodName = methodName;
      this.argTypes = argTypes;
    }

    AtomicLong getLastLogSpanTime() {
      return lastLogSpanTime;
    }
    
    /**
     * The bucket comes from the creation time encoded in the invocation id, not from the current
     * time. For example, 10:15:42.317 falls into the 10:15:00.000 bucket.
     */
    void addSpan(Span span) {
      long invokeTime = InvocationIdUtils.getCreateTime(span.getInvocationId());
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(invokeTime);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      ConsumerMinuteStat consumerMinuteStat = minuteStats.get(calendar);
      if(consumerMinuteStat == null){
        consumerMinuteStat = new ConsumerMinuteStat(calendar);
        ConsumerMinuteStat old = minuteStats.putIfAbsent(calendar, consumerMinuteStat);
        if(old != null){
          consumerMinuteStat = old;
        }
      }
      consumerMinuteStat.addSpan(span);
    }
    
    /**
     * 定时清除过期的数据，并且打印新的数据
     */
    @SuppressWarnings("unchecked")
    void logStatAndClean(){
      List<Calendar> needRemove = new ArrayList<Calendar>();
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.MINUTE, -5);
      for(Calendar minute : minuteStats.keySet()){
        if(minute.before(cal)){
          needRemove.add(minute);
        }
      }
      //清除5分钟之前的统计
      for(Calendar minute : needRemove){
        minuteStats.remove(minute);
      }
      // Buckets removed above are not logged in this pass.
      for(ConsumerMinuteStat consumerMinuteStat : minuteStats.values()){
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("version", VERSION);
        map.put("type", "consumerMinuteStat");
        map.put("currentTime", System.currentTimeMillis());
        map.put("consumerSystem", meAsConsumer.getAppCode());
        map.put("consumerHost", meAsConsumer.getHost());
        map.put("ldc", meAsConsumer.getLdc());
        map.put("region", meAsConsumer.getRegion());
        map.put("group", meAsConsumer.getGroup());
        map.put("processId", meAsConsumer.getProcess());
        map.put("contract", contract);
        map.put("implCode", implCode);
        map.put("methodName", methodName);
        map.put("argTypes", argTypes);
        map.putAll(consumerMinuteStat.toMap());
        statLogger.info(gson.toJson(map));
      }
    }
  }
  
  /**
   * Counters are atomic because spans for the same minute are added from many calling threads at
   * once.
   */
  private class ConsumerMinuteStat{
    private Calendar minute;
    
    //调用总次数
    private AtomicLong totalInvokeCount = new AtomicLong();
    
    //成功调用次数
    private AtomicLong successInvokeCount = new AtomicLong();
    //方法调用因为接口可用节点的活跃请求超限而失败
    private AtomicLong failBecauseExceedActiveLimit = new AtomicLong();
    //方法调用因为接口并发超流控限流而失败
    private AtomicLong failBecauseExceedConcurrencyLimit = new AtomicLong();
    //服务时间是从产生请求到收到响应
    private AtomicLong totalInvokeCostTime = new AtomicLong();
    //成功调用时：服务时间和调用次数，key个数有上限
    private TimeCountMap invokeCostTimeCountMap = new TimeCountMap(maxCostCountMapSize);
    //方法调用有业务异常
    private AtomicInteger serviceExceptionCount = new AtomicInteger();

    
    //服务执行所等待时间
    private AtomicLong totalWaitExecuteTime = new AtomicLong();
    //服务执行时间是服务实际执行花费的时间，不包括排队时间
    private AtomicLong totalExecuteCostTime = new AtomicLong();
    //成功调用时：服务执行时间和调用次数，key个数有上限
    private TimeCountMap executeCostTimeCountMap = new TimeCountMap(maxCostCountMapSize);
    
    ConsumerMinuteStat(Calendar minute){
      this.minute = minute;
    }
    
    /**
     * 收集产生的Span信息，加入某个方法正在进行的统计
     */
    void addSpan(Span span){
      //所有调用次数
      totalInvokeCount.incrementAndGet();
      
      //如果成功，则统计服务时间等信息，否则统计失败原因
      if (span.invokeSuccess()) {
        successInvokeCount.incrementAndGet();
        
        //服务时间
        long invokeCostTime = span.getInvokeCostTime();
        totalInvokeCostTime.addAndGet(invokeCostTime);
        invokeCostTimeCountMap.add(invokeCostTime);

        //服务执行
        totalWaitExecuteTime.addAndGet(span.getWaitExecuteTime());
        long executeCostTime = span.getExecuteCostTime();
        totalExecuteCostTime.addAndGet(executeCostTime);
        executeCostTimeCountMap.add(executeCostTime);
        
        // Service exceptions are counted only on the success path, which fits the span log that
        // reports hasServiceException next to invokeSuccess.
        if(span.hasServiceException()){
          serviceExceptionCount.incrementAndGet();
        }
      } else {
        if(span.failBecauseExceedActiveLimit()){
          failBecauseExceedActiveLimit.incrementAndGet();
        }
        if(span.failBecauseExceedConcurrencyLimit()){
          failBecauseExceedConcurrencyLimit.incrementAndGet();
        }
      }
    }

    /**
     * The exceed flags compare against the current limit, which may differ from the one the map
     * was built with after a configuration change. Each time-count string is included only when
     * its map has entries.
     */
    Map<String, Object> toMap(){
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("minute", minute.getTime());
      map.put("successInvokeCount", successInvokeCount.get());
      map.put("totalInvokeCount", totalInvokeCount.get());
      map.put("failBecauseExceedActiveLimit", failBecauseExceedActiveLimit.get());
      map.put("failBecauseExceedConcurrencyLimit", failBecauseExceedConcurrencyLimit.get());
      map.put("totalInvokeCostTime", totalInvokeCostTime.get());
      map.put("exceedInvokeCostTimeCountMapMaxSize", invokeCostTimeCountMap.size() >= maxCostCountMapSize);
      if (!invokeCostTimeCountMap.get().isEmpty()) {
        map.put("invokeCostTimeCountMap", convert(invokeCostTimeCountMap.get()));
      }
      map.put("serviceExceptionCount", serviceExceptionCount.get());
      map.put("totalWaitExecuteTime", totalWaitExecuteTime.get());
      map.put("totalExecuteCostTime", totalExecuteCostTime.get());
      map.put("exceedExecuteCostTimeCountMapMaxSize", executeCostTimeCountMap.size() >= maxCostCountMapSize);
      if (!executeCostTimeCountMap.get().isEmpty()) {
        map.put("executeCostTimeCountMap", convert(executeCostTimeCountMap.get()));
      }
      return map;
    }
  }

}
