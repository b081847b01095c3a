/*
 * Declares what an implementation exposes about one service invocation: the called service and
 * method, its arguments and result, its start, wait and execution timings, its success and failure
 * flags, and the Request records made for it. setAttribute and getAttribute carry extra values
 * under string keys, and the interface declares five shared string constants.
 */
package com.mivaro.rsf.statistic;

import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;

import java.util.Calendar;
import java.util.Map;

public interface Span {

    public static final String EXECUTE_HOST = "execute_host";
    public static final String PROVIDER_RECEIVED_TIME = "provider_received_time";
    public static final String EXECUTE_WAIT_TIME = "execute_wait_time";
    public static final String EXECUTE_COST_TIME = "execute_cost_time";
    public static final String SAMPLE_FLAG = "rsf_sample_flag";

    public String getInvocationId();

    public String getContract();

    public String getImplCode();

    public Service getService();

    public ServiceKey getServiceKey();

    public long getLogInterval();

    public String getMethodName();

    public Class[] getArgTypes();

    public String[] getArgTypesStr();

    public String getServiceMethodId();

    public String getMethodId();

    public Calendar getInvokeStartTime();

    public Long getInvokeCostTime();

    public boolean invokeTimeout();

    public Calendar getProviderReceivedTime();

    public Long getWaitExecuteTime();

    public Long getExecuteCostTime();

    public Object[] getArguments();

    public boolean invokeSuccess();

    public boolean failBecauseExceedActiveLimit();

    public boolean failBecauseExceedConcurrencyLimit();

    public boolean hasServiceException();

    public boolean isIdempotent();

    public Object getResult();

    public int getRequestTimes();

    public String getExecuteHost();

    /**
     * Request records are looked up by an integer key; the interface itself does not tie those
     * keys to getRequestTimes.
     */
    public Request getRequest(int index);

    public Map<Integer, Request> getRequests();

    public void setAttribute(String key, Object value);

    public Object getAttribute(String key);

}
