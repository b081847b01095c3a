/*
 * Sorts candidate providers for one request into groups by connection state and circuit-breaker
 * permission. It then offers the best non-empty group to the load balancer.
 */
package com.mivaro.rsf.consumer.balance;

import com.mivaro.framework.commons.circuitBreaker.CircuitBreaker;
import com.mivaro.rsf.consumer.ExecutionContext;
import com.mivaro.rsf.consumer.ProviderAgent;

import java.util.ArrayList;
import java.util.List;

public class ProviderAgentsForRequest {
    private List<ProviderAgent> allProviders = new ArrayList<ProviderAgent>();
    private List<ProviderAgent> connectionReadyProviders = new ArrayList<ProviderAgent>();
    private List<ProviderAgent> connectionNotReadyProviders = new ArrayList<ProviderAgent>();

    /**
     * Every agent goes into allProviders. It is added to the ready or not-ready group by the
     * result of connect(), but only if it has no circuit breaker or its breaker currently permits
     * calls.
     */
    public void add(ProviderAgent providerAgent, ExecutionContext context) {

        allProviders.add(providerAgent);

        CircuitBreaker circuitBreaker = providerAgent.getCircuitBreaker(context.getServiceKey(),
                context.getMethodId(), context.getServiceMethodIndex());

        if (providerAgent.connect()) {
            if(null == circuitBreaker || circuitBreaker.isCallPermitted()) {
                connectionReadyProviders.add(providerAgent);
            }
        } else {
            if(null == circuitBreaker
                    || circuitBreaker.isCallPermitted()) {
                connectionNotReadyProviders.add(providerAgent);
            }
        }
    }

    /**
     * Preference order is connected-and-permitted, then unconnected-and-permitted, then every
     * provider. The last group is used only when all breakers reject calls. The internal list
     * itself is returned.
     */
    public List<ProviderAgent> chooseBetter() {
        if (connectionReadyProviders.size() > 0) {
            return connectionReadyProviders;
        } else if (connectionNotReadyProviders.size() > 0) {
            return connectionNotReadyProviders;
        } else {
            return allProviders;
        }

    }

    public int size() {
        return allProviders.size();
    }

}
