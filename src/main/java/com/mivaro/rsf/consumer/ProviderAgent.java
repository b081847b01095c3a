/*
 * Handle on one remote provider. It exposes the provider record, its weight, per-method
 * active-request counters and circuit breakers, sending, and connection lifecycle. ExecutorImpl
 * stamps candidates with setLastTimeAsCandidate, and passes the service method index to the
 * active-request counters and to getCircuitBreaker.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.circuitBreaker.CircuitBreaker;
import com.mivaro.rsf.model.CircuitBreakerConfig;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;

public interface ProviderAgent {
    Provider getProvider();

    boolean match(ProviderQualification providerQualification);

    void setProvider(Provider newRef);

    Integer getWeight();

    void setWeight(int weight);

    int getActiveRequests(int index);

    void incActiveRequests(int index);

    void decActiveRequests(int index);

    CircuitBreaker getCircuitBreaker(ServiceKey serviceKey, String methodId, int methodIndex);

    long getBusinessIdleTimeout();

    void setBusinessIdleTimeout(long businessIdleTimeout);

    void setCircuitBreakerConfig(CircuitBreakerConfig circuitBreakerConfig);

    void send(ExecutionContext executionContext, int index);

    void setLastTimeAsCandidate(long time);

    long getLastTimeAsCandidate();

    boolean connect();

    boolean inFreeStatus();

    boolean connected();

    void close();
}
