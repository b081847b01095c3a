/*
 * Dispatches each incoming request in two stages. Handle-stage interceptors (concurrency limiting)
 * run on the calling thread. Then a task carrying the execute-stage interceptors is submitted to
 * the task executor, as a RequestTaskImpl in the PRD environment or a MockRequestTask otherwise.
 * The constructor builds every collaborator, so interceptor order is fixed there. Any failure
 * while handling or submitting is written back to the request context instead of propagating.
 */
package com.mivaro.rsf.provider;

import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.mock.MockRequestTask;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.LDCHelper;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.ThreadDumper;
import com.mivaro.rsf.util.WarningService;

import java.util.ArrayList;
import java.util.List;

public class RequestHandlerImpl implements RequestHandler {
    /**
     * Run before the task is submitted.
     */
    private List<RequestInterceptor> handleInterceptors = new ArrayList<RequestInterceptor>();
    /**
     * Handed to every task, in insertion order: timeout, access check, qualify check, duplicate
     * check.
     */
    private List<RequestInterceptor> executeInterceptors = new ArrayList<RequestInterceptor>();
    private RequestTaskExecutor requestTaskExecutor;

    private DupInvokeChecker dupInvokeChecker;
    private ServiceRegistry serviceRegistry;
    private final boolean PRD;

    public RequestHandlerImpl(SCMClient scmClient, Repository repository, Configuration configuration,
                              GlobalConfig globalConfig, ScheduledExecutor scheduledExecutor, WarningService warningService,
                              ThreadDumper threadDumper, ServiceRegistry serviceRegistry, LDCHelper ldcHelper) {
        PRD = SCMClient.Environment.PRD.equals(scmClient.getEnvironment());
        ConcurrencyService concurrencyService = new ConcurrencyServiceImpl(scmClient, globalConfig, scheduledExecutor,
                repository, threadDumper, warningService);
        handleInterceptors.add(new ConcurrencyInterceptor(concurrencyService));

        executeInterceptors.add(new TaskTimeoutInterceptor());
        executeInterceptors.add(new AccessCheckInterceptor(repository));
        executeInterceptors.add(new QualifyCheckInterceptor(globalConfig, ldcHelper));
        dupInvokeChecker = new DupInvokeChecker(configuration);
        executeInterceptors.add(new DuplicateCheckInterceptor(dupInvokeChecker));

        RequestTaskExecuteCounter requestTaskExecuteCounter =
                new RequestTaskExecuteCounterImpl(scmClient, scheduledExecutor, globalConfig);
        this.requestTaskExecutor =
                new RequestTaskExecutorImpl(scmClient, repository, warningService, threadDumper,
                        requestTaskExecuteCounter);

        this.serviceRegistry=serviceRegistry;
    }

    public void shutdown() {
        requestTaskExecutor.shutdown();
        dupInvokeChecker.destroy();
    }


    public void handle(InRequestContext requestContext) {
        try {
            for (RequestInterceptor interceptor : handleInterceptors) {
                interceptor.preHandle(requestContext);
                // Pushed only after its preHandle returns normally, so the context records just
                // the interceptors that passed.
                requestContext.push(interceptor);
            }

            RequestTask requestTask = createRequestTask(requestContext);
            // A ResourceBusyException from a full executor is caught below like any other failure.
            this.requestTaskExecutor.execute(requestTask);
        } catch (Throwable ex) {
            requestContext.writeException(ex);
        }
    }

    /**
     * Environment decided once in the constructor; both task types share the same execute-stage
     * interceptor list.
     */
    private RequestTask createRequestTask(InRequestContext requestContext) {
        return PRD?new RequestTaskImpl(requestContext, executeInterceptors,serviceRegistry):
                new MockRequestTask(requestContext, executeInterceptors, serviceRegistry);
    }

}
