/*
 * Receives each decoded InvocationMsg from the TCP server, wraps it in a fresh
 * InRequestContextImpl bound to the sending connection, and passes it to the RequestHandler, which
 * answers later through that context.
 */
package com.mivaro.rsf.provider;

import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.framework.commons.net.tcp.TcpMessageHandler;
import com.mivaro.rsf.protocol.tcp.InvocationMsg;
import com.mivaro.rsf.statistic.ProviderStatisticService;

/**
 * 处理Invocation消息
 *
 */
public class InvocationMsgHandler implements TcpMessageHandler {

    private Repository repository;

    private ProviderStatisticService providerStatisticService;

    private RequestHandler requestHandler;

    public InvocationMsgHandler(Repository repository,
            ProviderStatisticService providerStatisticService,
            RequestHandler requestHandler) {
        this.repository = repository;
        this.providerStatisticService = providerStatisticService;
        this.requestHandler = requestHandler;
    }

    @Override
    public Class getMessageClass() {
        // Tells the TCP server to route only InvocationMsg objects to this handler.
        return InvocationMsg.class;
    }

    @Override
    public void handle(TcpConnection connection, Object message) throws Exception {
        InvocationMsg invocationMsg = (InvocationMsg) message;
        // A new context per message keeps each invocation's completion flag, interceptors and
        // trace separate.
        InRequestContextImpl requestContext =
                new InRequestContextImpl(repository, providerStatisticService, invocationMsg,
                        connection);
        requestHandler.handle(requestContext);
    }
}
