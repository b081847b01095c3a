/*
 * Service agent for one ServiceKey bound to a single given provider. The constructor builds a
 * DisposableExecutor from the shared services, TCP builder and provider passed in, and getExecutor
 * hands it to AbstractServiceAgent for every call.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.net.tcp.TcpClientBuilder;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.serialization.SerializerFactory;
import com.mivaro.rsf.statistic.ConsumerStatisticService;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.WarningService;

/**
 * @Description 临时性服务代理
 */
public class DisposableServiceAgent extends AbstractServiceAgent {

    /**
     * Created once per agent, so every call through this agent targets the same provider.
     */
    private Executor executor;
    
    public DisposableServiceAgent(ConsumerStatisticService statisticService,
            CommonExecutorService commonExecutor,
            ExecutionContextContainer contextContainer,
            ResponseHandler responseHandler,
            Repository repository,
            ActiveLimitService activeLimitService,
            CircuitBreakerService circuitBreakerService,
            WarningService warningService,
            ServiceKey serviceKey,
            SCMClient scmClient,
            ScheduledExecutor scheduledExecutor,
            SerializerFactory serializerFactory,
            TcpClientBuilder baseTcpClientBuilder,Provider provider) {
        super(serviceKey);

        this.executor = new DisposableExecutor(statisticService, commonExecutor, contextContainer, responseHandler, repository, activeLimitService,
                circuitBreakerService, warningService, scmClient, scheduledExecutor, serializerFactory, baseTcpClientBuilder, provider);
    }

    @Override
    protected Executor getExecutor() {
        return executor;
    }

}
