/*
 * Per-call settings. A null loadBalancer or providerQualifier leaves the executor's own choice in
 * place, as ExecutorImpl shows.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.consumer.balance.LoadBalancer;
import com.mivaro.rsf.model.Serialization;

public class Options {

    public static final int DEFAULT_RETRY_TIMES = -1;
    public static final int DEFAULT_TIMEOUT     = -1;

    public int              retryTimes          = DEFAULT_RETRY_TIMES;
    public int              timeout             = DEFAULT_TIMEOUT;
    public LoadBalancer     loadBalancer        = null;
    public Serialization serialization = null;
    public ProviderQualifier providerQualifier = null;
}
