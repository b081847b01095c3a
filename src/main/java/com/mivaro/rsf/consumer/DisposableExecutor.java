/*
 * Executor bound to one fixed provider. Each execution context copies the base TCP builder and
 * adds response handling plus Hessian, FastJson and Kryo coders for both invocation messages and
 * results. It then wraps the result in its own new ProviderAgent. selectProviderAgent returns that
 * agent, so no provider is chosen per call, and afterComplete closes it when the call ends. The
 * rest of the call flow comes from AbstractExecutor, which gets the shared services through the
 * constructor.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.net.tcp.TcpClientBuilder;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.protocol.tcp.FastJsonInvocationMsgCoder;
import com.mivaro.rsf.protocol.tcp.FastJsonResultCoder;
import com.mivaro.rsf.protocol.tcp.HessianInvocationMsgCoder;
import com.mivaro.rsf.protocol.tcp.HessianResultCoder;
import com.mivaro.rsf.protocol.tcp.KryoInvocationMsgCoder;
import com.mivaro.rsf.protocol.tcp.KryoResultCoder;
import com.mivaro.rsf.protocol.tcp.TcpConstants;
import com.mivaro.rsf.serialization.SerializerFactory;
import com.mivaro.rsf.statistic.ConsumerStatisticService;
import com.mivaro.rsf.statistic.Request;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.WarningService;

/**
 * @Description 一次性执行器
 */
public class DisposableExecutor extends AbstractExecutor {

    /**
     * The single target for every context this executor creates.
     */
    private Provider provider;
    
    public DisposableExecutor(ConsumerStatisticService statisticService,
            CommonExecutorService commonExecutorService,
            ExecutionContextContainer contextContainer,
            ResponseHandler responseHandler,
            Repository repository,
            ActiveLimitService activeLimitService,
            CircuitBreakerService circuitBreakerService,
            WarningService warningService,
            SCMClient scmClient,
            ScheduledExecutor scheduledExecutor,
            SerializerFactory serializerFactory,
            TcpClientBuilder baseClientBuilder, Provider provider) {
        super(statisticService, commonExecutorService, contextContainer, responseHandler,
                repository, activeLimitService, circuitBreakerService, warningService, scmClient, scheduledExecutor, serializerFactory);
        this.baseClientBuilder = baseClientBuilder;
        
        this.provider = provider;
    }

    /**
     * Read only through copy(), so contexts never add handlers to this shared builder.
     */
    private TcpClientBuilder baseClientBuilder;

    @Override
    protected AbstractExecutionContext createExecutionContext(Invocation invocation, Request parent, Options options, @SuppressWarnings("rawtypes") Callback callback) {
        return new ExecutionContextImpl(invocation, parent, options, callback);
    }

    @Override
    protected AbstractExecutionContext createExecutionContext(Invocation invocation, Request parent, Options options) {
        return new ExecutionContextImpl(invocation, parent, options);
    }

    /**
     * Non-static, because it reads baseClientBuilder, provider, responseHandler and
     * serializerFactory from the enclosing executor.
     */
    protected class ExecutionContextImpl<V> extends AbstractExecutionContext<V> {


        private ProviderAgent providerAgent;


        protected ExecutionContextImpl(Invocation invocation, Request parent, Options options) {
            super(invocation, parent, options);
            // A fresh copy per context keeps each context's handlers and coders from piling up on
            // the shared builder.
            TcpClientBuilder clientBuilder = baseClientBuilder.copy();
            clientBuilder.addMessageHandler(new ResponseMessageHandler(responseHandler));

            // Invocation-message coders for all three formats are registered alongside the
            // matching result coders below.
            clientBuilder.addCoder(new HessianInvocationMsgCoder(serializerFactory));
            clientBuilder.addCoder(new FastJsonInvocationMsgCoder(serializerFactory));
            clientBuilder.addCoder(new KryoInvocationMsgCoder(serializerFactory));

            clientBuilder.addCoder(new HessianResultCoder(serializerFactory));
            clientBuilder.addCoder(new FastJsonResultCoder(serializerFactory));
            clientBuilder.addCoder(new KryoResultCoder(serializerFactory));

            // Frames are capped at TcpConstants.MAX_MSG_SIZE.
            clientBuilder.maxFrameLength(TcpConstants.MAX_MSG_SIZE);
            clientBuilder.readerIdle(0);
            clientBuilder.writerIdle(0);

            // Each context gets its own agent and client, not shared with any other call.
            providerAgent = new ProviderAgentImpl(provider, clientBuilder, 0, null, null);
        }
        
        /**
         * Delegates first, so the client and agent exist before the callback is set.
         */
        protected ExecutionContextImpl(Invocation invocation, Request parent, Options options, Callback<V> callback) {
            this(invocation, parent, options);
            setCallback(callback);
        }
        
        @Override
        protected ProviderAgent selectProviderAgent() {
            return providerAgent;
        }
        
        @Override
        protected void afterComplete() {
            super.afterComplete();
            providerAgent.close();
        }
    }
}
