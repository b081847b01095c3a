/*
 * Round-robin selection that keeps a separate counter for each service method and provider
 * qualification, and cycles through the given providers by counter value.
 */
package com.mivaro.rsf.consumer.balance;

import com.mivaro.framework.commons.utils.AtomicPositiveInteger;
import com.mivaro.rsf.consumer.ExecutionContext;
import com.mivaro.rsf.consumer.ProviderAgent;
import com.mivaro.rsf.consumer.ProviderQualification;
import com.mivaro.rsf.consumer.Repository;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@Deprecated
public class RoundRobinLoadBalancer extends AbstractLoadBalancer {

    private ConcurrentHashMap<String, AtomicPositiveInteger> counters = new ConcurrentHashMap<>();

    protected RoundRobinLoadBalancer(Repository repository,
                                             ConcurrentMap<String, SubProvidersInfo> subProvidersInfo) {
        super(repository, subProvidersInfo);
    }

    @Override
    public ProviderAgent pickProviderAgent(List<ProviderAgent> providers, ExecutionContext context) {
        ProviderQualification providerQualification = context.getProviderQualification();
        // The key is the service method id plus "/", with "/" and the qualification's
        // identification appended when one exists. For example, method "m" gives "m/", or "m//q"
        // with identification "q".
        String key = context.getServiceMethodId() + "/" +
                (providerQualification == null ? "" : ("/" + providerQualification.getIdentification()));
        AtomicPositiveInteger counter = counters.get(key);
        // Concurrent first use may create two counters, but putIfAbsent makes every thread adopt
        // the one stored first.
        if (counter == null) {
            counter = new AtomicPositiveInteger();
            AtomicPositiveInteger existed = counters.putIfAbsent(key, counter);
            if (existed != null) {
                counter = existed;
            }
        }
        // With 3 providers, counter values 0, 1, 2, 3 select indexes 0, 1, 2, 0. If the list size
        // changes between calls, the sequence shifts.
        return providers.get(counter.getAndIncrement() % providers.size());
    }
}
