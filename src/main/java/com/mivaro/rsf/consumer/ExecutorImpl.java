/*
 * Runs consumer-side remote calls by creating a per-call execution context that chooses a provider
 * agent and tracks per-agent bookkeeping for the life of the call. Each context computes a
 * provider qualification once, when it is built. selectProviderAgent narrows the service's agents
 * with that qualification and passes the survivors to a load balancer. beforeAgentExecute
 * registers a circuit breaker execution and an active request for each attempt index.
 * afterComplete then records each attempt's outcome and undoes those counts. The executor owns a
 * scheduler, and destroy shuts it down after the superclass has cleaned up.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.circuitBreaker.CircuitBreaker;
import com.mivaro.framework.commons.utils.SystemClock;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.consumer.balance.CustomLoadBalancer;
import com.mivaro.rsf.consumer.balance.LoadBalancer;
import com.mivaro.rsf.consumer.balance.LoadBalancerFactory;
import com.mivaro.rsf.model.Consumer;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.serialization.SerializerFactory;
import com.mivaro.rsf.statistic.ConsumerStatisticService;
import com.mivaro.rsf.statistic.Request;
import com.mivaro.rsf.util.LDCHelper;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.WarningService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ExecutorImpl extends AbstractExecutor {
    /**
     * Owned by this executor alone: getScheduledExecutor hands it to the superclass, and destroy
     * shuts it down.
     */
    private ScheduledExecutor             scheduledExecutor     = new ScheduledExecutor(5,
                                                                    "ExecutorScheduler");

    private ProviderAgentManager          providerAgentManager;
    private LoadBalancerFactory           loadBalancerFactory;
    private ProviderQualifier             providerQualifier;

    private LDCHelper                     ldcHelper;
    private Consumer                      me;

    public ExecutorImpl(ConsumerStatisticService statisticService,
                        CommonExecutorService commonExecutorService,
                        ExecutionContextContainer contextContainer, ResponseHandler responseHandler,
                        Repository repository, ActiveLimitService activeLimitService,
                        CircuitBreakerService circuitBreakerService, WarningService warningService,
                        ProviderAgentManager providerAgentManager,
                        LoadBalancerFactory loadBalancerFactory, ProviderQualifier providerQualifier,
                        SCMClient scmClient, ScheduledExecutor globalScheduler,
                        SerializerFactory serializerFactory, LDCHelper ldcHelper, Consumer me) {
        super(statisticService, commonExecutorService, contextContainer, responseHandler,
            repository, activeLimitService, circuitBreakerService, warningService,
            scmClient, globalScheduler, serializerFactory);

        this.providerAgentManager = providerAgentManager;
        this.providerQualifier = providerQualifier;
        this.loadBalancerFactory = loadBalancerFactory;
        this.ldcHelper = ldcHelper;
        this.me = me;
    }

    @Override
    protected ScheduledExecutor getScheduledExecutor() {
        return scheduledExecutor;
    }

    @Override
    protected AbstractExecutor.AbstractExecutionContext createExecutionContext(Invocation invocation,
                                                                               Request parent, Options options, Callback callback) {
        return new ExecutionContextImpl(invocation, parent, options, callback);
    }

    @Override
    protected AbstractExecutor.AbstractExecutionContext createExecutionContext(Invocation invocation,
                                                                               Request parent, Options options) {
        return new ExecutionContextImpl(invocation, parent, options);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Shut down after super.destroy so that superclass cleanup can still use the scheduler.
        scheduledExecutor.shutdown();
    }

    /**
     * Per-call state, keyed by attempt index, so that retries or parallel sends to different
     * agents are each counted once and released together in afterComplete.
     */
    protected class ExecutionContextImpl<V> extends AbstractExecutionContext<V> {
        private LoadBalancer optionLoadBalancer;

        /**
         * Maps an attempt index to the breaker whose current-execution count was raised for it;
         * afterComplete records the outcome on it and lowers the count.
         */
        private ConcurrentMap<Integer, CircuitBreaker> agentBreakers     = new ConcurrentHashMap<>();
        /**
         * Maps an attempt index to the agent whose active-request counter was raised for it, so
         * that decAgentActiveRequest lowers exactly those counters.
         */
        private ConcurrentMap<Integer, ProviderAgent>  incActiveAgents = new ConcurrentHashMap<>();

        protected ExecutionContextImpl(Invocation invocation, Request parent, Options options) {
            super(invocation, parent, options);

            // Options may be null; a null balancer here means selectProviderAgent falls back to
            // the factory's balancer.
            this.optionLoadBalancer = options != null ? options.loadBalancer : null;

            // Computed in the constructor, so one qualification covers every provider selection
            // and retry of this call.
            this.providerQualification = evalProviderQualification();
        }

        protected ExecutionContextImpl(Invocation invocation, Request parent, Options options,
                                       Callback<V> callback) {
            this(invocation, parent, options);
            setCallback(callback);
        }

        @Override
        protected void beforeAgentExecute(ProviderAgent providerAgent, int index) {
            // The breaker is registered before the active request; each step is skipped once the
            // context is done, so late sends leave no unreleased counts.
            beforeAgentCircuitBreakerExecution(index, providerAgent);
            incAgentActiveRequest(index, providerAgent);
        }

        protected ProviderQualification evalProviderQualification() {
            Options options = getOptions();

            // A qualifier in the per-call options overrides the executor-wide one.
            ProviderQualifier qualifier = options != null && options.providerQualifier != null ? options.providerQualifier
                    : providerQualifier;
            QualifyContext qualifyContext = new QualifyContext();
            qualifyContext.setLDCHelper(ldcHelper);
            qualifyContext.setMe(me);

            Service service = getService();
            // getService() must return non-null here, or construction fails with a
            // NullPointerException.
            qualifyContext.setQualifierConfig(service.getProviderQualifierConfig(getMethodId()));

            // With no qualifier at all, the result is null and selectProviderAgent applies no
            // filtering.
            return qualifier == null ? null : qualifier.qualify(getInvocation(), qualifyContext);
        }

        @Override
        protected ProviderAgent selectProviderAgent() {
            ServiceKey serviceKey = getServiceKey();
            ProviderAgents providerAgents = providerAgentManager.getProviderAgents(serviceKey);

            ProviderQualification providerQualification = getProviderQualification();

            List<ProviderAgent> list = providerAgents == null ? Collections.<ProviderAgent> emptyList()
                    : providerAgents.members();
            // The size is taken before filtering so the warning can show how many providers
            // existed in total.
            int totalSize = list.size();

            // When there are no agents, list stays the empty list and the call takes the warning
            // branch below.
            if (providerAgents != null && providerQualification != null) {
                list = providerAgents.match(providerQualification);
            }

            if (list == null || list.isEmpty()) {
                logger.warn(
                    "Qualified result is empty,service is {},total provider size is {}, qualification is {}.",
                    serviceKey, totalSize,
                    providerQualification == null ? null : providerQualification.getIdentification());
                // A null result means no provider was eligible; the caller handles that case.
                return null;
            }

            long now = SystemClock.getInstance().now();

            // Every eligible agent is stamped with the same time, whether or not the balancer
            // picks it.
            for (ProviderAgent agent : list) {
                agent.setLastTimeAsCandidate(now);
            }

            // A custom balancer is given the balancer the factory would have chosen for this
            // call's load-balance setting. The instanceof check already excludes null.
            if (optionLoadBalancer != null && optionLoadBalancer instanceof CustomLoadBalancer) {
                CustomLoadBalancer customLoadBalancer = (CustomLoadBalancer) optionLoadBalancer;
                customLoadBalancer.setOriginal(loadBalancerFactory.getLoadBalancer(getLoadBalance()));
            }

            LoadBalancer loadBalancer = optionLoadBalancer != null ? optionLoadBalancer
                    : loadBalancerFactory.getLoadBalancer(getLoadBalance());
            return loadBalancer.select(list, this);
        }

        /**
         * Synchronized with afterComplete's helpers so that registration cannot interleave with
         * release. putIfAbsent means a second call for the same index does not increment the
         * breaker again. An agent with no breaker is skipped.
         */
        private synchronized void beforeAgentCircuitBreakerExecution(int index, ProviderAgent agent) {
            if (!isDone()) {
                CircuitBreaker cb = agent.getCircuitBreaker(getServiceKey(), getMethodId(),
                    getServiceMethodIndex());
                if (cb != null) {
                    CircuitBreaker existed = agentBreakers.putIfAbsent(index, cb);
                    if (existed == null) {
                        cb.incCurrentExecutions();
                    }
                }
            }
        }

        /**
         * Same once-per-index rule as the breaker registration: for example, two calls with index
         * 0 raise the agent's counter for this method only once.
         */
        private synchronized void incAgentActiveRequest(int index, ProviderAgent agent) {
            if (!isDone()) {
                ProviderAgent existed = incActiveAgents.putIfAbsent(index, agent);
                if (existed == null) {
                    agent.incActiveRequests(getServiceMethodIndex());
                }
            }
        }

        /**
         * Each breaker's outcome comes from the request at the same index. A failed request that
         * carries no exception records neither success nor failure, but its execution count is
         * still lowered.
         */
        private synchronized void recordAgentCircuitBreakerExecutions() {
            for (Map.Entry<Integer, CircuitBreaker> entry : agentBreakers.entrySet()) {
                int index = entry.getKey();
                CircuitBreaker cb = entry.getValue();

                Request request = getRequest(index);
                if (request.invokeSuccess()) {
                    cb.recordSuccess();
                } else {
                    Throwable throwable = request.getException();
                    if (throwable != null) { // filter null exception
                        cb.recordFailure(throwable);
                    }
                }
                cb.decCurrentExecutions();
            }
        }

        /**
         * Lowers exactly one counter for each agent raised in incAgentActiveRequest.
         */
        private synchronized void decAgentActiveRequest() {
            for (ProviderAgent agent : incActiveAgents.values()) {
                agent.decActiveRequests(getServiceMethodIndex());
            }
        }

        @Override
        protected void afterComplete() {
            super.afterComplete();

            // Outcomes are recorded before the counts are released, then both maps are cleared so
            // that a repeated afterComplete releases nothing twice.
            recordAgentCircuitBreakerExecutions();

            decAgentActiveRequest();

            agentBreakers.clear();

            incActiveAgents.clear();

        }
    }
}
