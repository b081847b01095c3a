/*
 * Holds the timing, outcome and load figures recorded for one remote call, filled in through
 * setters by the code that sends, receives and executes it. Some costs are stored directly, while
 * getBizExecCost, getBizHoldThreadCost and getBareCost fall back to values derived from the
 * transient service-execution timestamps and the accumulated child-call costs. Child calls are
 * kept two ways: as a running total and as a per-method histogram of cost to count, both updated
 * with atomic operations so several threads can add to one instance. A static ThreadLocal lets
 * code on the same thread reach the current instance, and it keeps returning that instance until
 * cleared.
 */
package com.mivaro.rsf.statistic;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class Request implements Serializable {

    private static final long serialVersionUID = -2000148631323763290L;

    /**
     * Shared by all instances, but each thread sees only the value it stored through
     * setThreadLocal.
     */
    private static final ThreadLocal<Request> requestThreadLocal = new ThreadLocal<Request>();

    // 消费端发送请求的启动时间
    private Long startTime;

    /**
     * volatile, so a write on one thread is seen by reads on other threads without locking;
     * endTime, requestSendTime and exception are the serialized fields marked this way.
     */
    private volatile Long endTime;

    private String client;

    // 获取channel的耗时
    private Long waitForConnectionCost;

    private Integer pendingJobCountWhenRetry;

    private volatile Long requestSendTime;

    private Long requestFlushTime;

    private Long responseReceiveTime;

    /**
     * Starts false, so a request whose outcome is never recorded answers false from
     * invokeSuccess().
     */
    private boolean invokeSuccess = false;

    private volatile Throwable exception;

    private String requestReceiver;

    private Long requestReceiveTime;// 接收到请求的时间戳

    private Integer pendingBizJobCount;

    private Long waitJobExecuteCost;

    private Long checkAccessCost;

    // 幂等检查开销
    private Long dupCheckCost;

    /**
     * transient, so a deserialized copy reads 0, which the derived cost getters treat as not
     * recorded and answer with null.
     */
    private transient volatile long serviceExecuteStartTime = 0;// 服务执行的开始时间

    private transient volatile long serviceExecuteEndTime = 0;// 服务执行的结束时间

    private boolean isAsync = false;

    private transient volatile long serviceHoldThreadEndTime = 0;// 任务执行线程执行完框架相关逻辑的时间

    /**
     * Serialized, so an explicitly set cost survives serialization while the timestamps it could
     * be derived from do not.
     */
    private Long bizExecCost;

    private Long bizHoldThreadCost;

    private Long responseSendTime;

    private Long responseFlushTime;

    private long totalTimeout;

    private long requestTimeout;

    /**
     * Grows only through addChildCost(long); addChildCost(String, long) does not add to it.
     */
    private AtomicLong totalChildCost = new AtomicLong(0);// 子调用总耗时

    /**
     * Keyed by service-method name, then by exact cost value, each AtomicLong counting how often
     * that cost was seen.
     */
    private ConcurrentMap<String, ConcurrentMap<Long, AtomicLong>> childCostMap = new ConcurrentHashMap<String, ConcurrentMap<Long, AtomicLong>>();// 服务端子调用的分布

    /**
     * @return the startTime
     */
    public Long getStartTime() {
        return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public Long getEndTime() {
        return endTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the client
     */
    public String getClient() {
        return client;
    }

    /**
     * @param client the client to set
     */
    public void setClient(String client) {
        this.client = client;
    }

    /**
     * @return the waitForConnectionCost
     */
    public Long getWaitForConnectionCost() {
        return waitForConnectionCost;
    }

    /**
     * @param waitForConnectionCost the waitForConnectionCost to set
     */
    public void setWaitForConnectionCost(Long waitForConnectionCost) {
        this.waitForConnectionCost = waitForConnectionCost;
    }

    /**
     * @return the pendingJobCountWhenRetry
     */
    public Integer getPendingJobCountWhenRetry() {
        return pendingJobCountWhenRetry;
    }

    /**
     * @param pendingJobCountWhenRetry the pendingJobCountWhenRetry to set
     */
    public void setPendingJobCountWhenRetry(Integer pendingJobCountWhenRetry) {
        this.pendingJobCountWhenRetry = pendingJobCountWhenRetry;
    }

    /**
     * @return the requestSendTime
     */
    public Long getRequestSendTime() {
        return requestSendTime;
    }

    /**
     * @param requestSendTime the requestSendTime to set
     */
    public void setRequestSendTime(Long requestSendTime) {
        this.requestSendTime = requestSendTime;
    }

    /**
     *
     * @return the requestFlushTime
     */
    public Long getRequestFlushTime() {
        return requestFlushTime;
    }

    public void setRequestFlushTime(Long requestFlushTime) {
        this.requestFlushTime = requestFlushTime;
    }

    /**
     * @return the responseReceiveTime
     */
    public Long getResponseReceiveTime() {
        return responseReceiveTime;
    }

    /**
     * @param responseReceiveTime the responseReceiveTime to set
     */
    public void setResponseReceiveTime(Long responseReceiveTime) {
        this.responseReceiveTime = responseReceiveTime;
    }

    /**
     * @return the exception
     */
    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * @return the invokeSuccess
     */
    public boolean invokeSuccess() {
        return invokeSuccess;
    }

    /**
     * @param invokeSuccess the invokeSuccess to set
     */
    public void setInvokeSuccess(boolean invokeSuccess) {
        this.invokeSuccess = invokeSuccess;
    }

    /**
     * @return the requestReceiver
     */
    public String getRequestReceiver() {
        return requestReceiver;
    }

    /**
     * @param requestReceiver the requestReceiver to set
     */
    public void setRequestReceiver(String requestReceiver) {
        this.requestReceiver = requestReceiver;
    }

    /**
     * @return the requestReceiveTime
     */
    public Long getRequestReceiveTime() {
        return requestReceiveTime;
    }

    public void setRequestReceiveTime(Long requestReceiveTime) {
        this.requestReceiveTime = requestReceiveTime;
    }

    /**
     * @return the pendingBizJobCount
     */
    public Integer getPendingBizJobCount() {
        return pendingBizJobCount;
    }

    /**
     * @param pendingBizJobCount the pendingBizJobCount to set
     */
    public void setPendingBizJobCount(Integer pendingBizJobCount) {
        this.pendingBizJobCount = pendingBizJobCount;
    }

    /**
     * @return the waitJobExecuteCost
     */
    public Long getWaitJobExecuteCost() {
        return waitJobExecuteCost;
    }

    /**
     * @param waitJobExecuteCost the waitJobExecuteCost to set
     */
    public void setWaitJobExecuteCost(Long waitJobExecuteCost) {
        this.waitJobExecuteCost = waitJobExecuteCost;
    }

    /**
     * @return the checkAccessCost
     */
    public Long getCheckAccessCost() {
        return checkAccessCost;
    }

    /**
     * @param checkAccessCost the checkAccessCost to set
     */
    public void setCheckAccessCost(Long checkAccessCost) {
        this.checkAccessCost = checkAccessCost;
    }

    /**
     * @return the dupCheckCost
     */
    public Long getDupCheckCost() {
        return dupCheckCost;
    }

    /**
     * @param dupCheckCost the dupCheckCost to set
     */
    public void setDupCheckCost(Long dupCheckCost) {
        this.dupCheckCost = dupCheckCost;
    }

    /**
     * @return the bizExecCost
     */
    public Long getBizExecCost() {
        // An explicitly set cost wins; otherwise it is derived. Example: start 1000 and end 1250
        // give 250, while a 0 in either timestamp, because it was never recorded or was lost in
        // serialization, gives null.
        if (bizExecCost != null) {
            return bizExecCost;
        }

        Long start = getServiceExecuteStartTime();
        Long end = getServiceExecuteEndTime();

        return start > 0 && end > 0 ? end - start : null;
    }

    /**
     * @return the bizHoldThreadCost
     */
    public Long getBizHoldThreadCost() {
        // Same fallback as getBizExecCost, but the span ends at serviceHoldThreadEndTime instead
        // of serviceExecuteEndTime.
        if (bizHoldThreadCost != null) {
            return bizHoldThreadCost;
        }

        Long start = getServiceExecuteStartTime();
        Long end = getServiceHoldThreadEndTime();

        return start > 0 && end > 0 ? end - start : null;
    }

    /**
     * @param bizExecCost the bizExecCost to set
     */
    public void setBizExecCost(Long bizExecCost) {
        this.bizExecCost = bizExecCost;
    }

    /**
     * @return the responseSendTime
     */
    public Long getResponseSendTime() {
        return responseSendTime;
    }

    /**
     * @param responseSendTime the responseSendTime to set
     */
    public void setResponseSendTime(Long responseSendTime) {
        this.responseSendTime = responseSendTime;
    }

    /**
     * @return the responseFlushTime
     */
    public Long getResponseFlushTime() {
        return responseFlushTime;
    }

    /**
     * @param responseFlushTime the responseFlushTime to set
     */
    public void setResponseFlushTime(Long responseFlushTime) {
        this.responseFlushTime = responseFlushTime;
    }

    /**
     * @return the totalTimeout
     */
    public long getTotalTimeout() {
        return totalTimeout;
    }

    /**
     * @param totalTimeout the totalTimeout to set
     */
    public void setTotalTimeout(long totalTimeout) {
        this.totalTimeout = totalTimeout;
    }

    /**
     * addAndGet lets several threads add child costs at once without a lock and without losing any
     * addition.
     */
    public void addChildCost(long cost) {
        totalChildCost.addAndGet(cost);
    }

    public Long getBareCost() {
        // Thread-holding time minus time spent in child calls, or null when the holding time is
        // unknown. Example: start 1000, hold end 1400 and child costs 150 and 100 give 400 - 250 =
        // 150; the result is not clamped, so it goes negative whenever the child total exceeds the
        // holding time.
        Long cost = getBizHoldThreadCost();

        return cost == null ? null : cost - totalChildCost.get();
    }

    public long getServiceExecuteStartTime() {
        return serviceExecuteStartTime;
    }

    /**
     * Unlike the two end times, the start time is overwritten on every call.
     */
    public void setServiceExecuteStartTime(long serviceExecuteStartTime) {
        this.serviceExecuteStartTime = serviceExecuteStartTime;
    }

    public long getServiceExecuteEndTime() {
        return serviceExecuteEndTime;
    }

    /**
     * synchronized so the zero check and the write happen as one step: the first non-zero value
     * wins and later calls are ignored. Example: calls with 1500 then 1700 leave 1500, while a
     * call with 0 leaves the field open for a later one.
     */
    public synchronized void setServiceExecuteEndTime(long serviceExecuteEndTime) {
        if (this.serviceExecuteEndTime == 0) {
            this.serviceExecuteEndTime = serviceExecuteEndTime;
        }
    }

    public boolean isAsync() {
        return isAsync;
    }

    public void setIsAsync(boolean isAsync) {
        this.isAsync = isAsync;
    }

    public long getServiceHoldThreadEndTime() {
        return serviceHoldThreadEndTime;
    }

    /**
     * Same first-write-wins rule as setServiceExecuteEndTime, applied to the thread-release time.
     */
    public synchronized void setServiceHoldThreadEndTime(long serviceHoldThreadEndTime) {
        if (this.serviceHoldThreadEndTime == 0) {
            this.serviceHoldThreadEndTime = serviceHoldThreadEndTime;
        }
    }

    /**
     * Both map levels use get, then putIfAbsent, then adopt whichever object won, so two threads
     * creating the same entry share one counter and no count is lost. Example: costs 30, 30 and 50
     * for "a" leave {a={30=2, 50=1}}. A null serviceMethod makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public void addChildCost(String serviceMethod, long cost) {
        ConcurrentMap<Long, AtomicLong> map = childCostMap.get(serviceMethod);
        if (map == null) {
            map = new ConcurrentHashMap<Long, AtomicLong>();
            ConcurrentMap<Long, AtomicLong> existed = childCostMap.putIfAbsent(serviceMethod, map);
            if (existed != null) {
                map = existed;
            }
        }

        AtomicLong counter = map.get(cost);
        if (counter == null) {
            counter = new AtomicLong(0);
            AtomicLong existedCounter = map.putIfAbsent(cost, counter);
            if (existedCounter != null) {
                counter = existedCounter;
            }
        }
        counter.incrementAndGet();
    }

    /**
     * Returns the live map, not a copy: callers see later additions, and any change they make
     * alters this request's data.
     */
    public Map<String, ConcurrentMap<Long, AtomicLong>> getChildCost() {
        return childCostMap;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /**
     * Binds the request to the calling thread only; getThreadLocal on any other thread does not
     * see it.
     */
    public static void setThreadLocal(Request request) {
        requestThreadLocal.set(request);
    }

    public static Request getThreadLocal() {
        return requestThreadLocal.get();
    }

    /**
     * After this, getThreadLocal returns null on this thread; without it, later work run on the
     * same thread still gets the earlier request.
     */
    public static void clearThreadLocal() {
        requestThreadLocal.set(null);
    }

}
