/*
 * ServiceAgent bound to one ServiceKey, built on AbstractServiceAgent with an injected Executor.
 * Construction initializes provider agents for the key through ProviderAgentManager. The
 * full-argument invoke, invokeWithCallback and asyncInvoke overrides refuse to run unless that
 * initialization completed, and then delegate to the superclass.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;
import com.mivaro.rsf.model.ServiceKey;

public class ServiceAgentImpl extends AbstractServiceAgent {
    private volatile boolean initialized = false;
    private Executor executor;
    private ProviderAgentManager providerAgentManager;

    public ServiceAgentImpl(ProviderAgentManager providerAgentManager,
                            Executor executor,
                            ServiceKey serviceKey) {
        super(serviceKey);

        // Both fields must be assigned before init runs, because init uses providerAgentManager.
        this.providerAgentManager = providerAgentManager;
        this.executor = executor;

        // init runs inside the constructor, so a fully constructed agent has initialized set. If
        // initProviderAgents throws, construction fails and no agent is produced.
        init();
    }

    @Override
    protected Executor getExecutor() {
        return executor;
    }

    @Override
    public String getContract() {
        return serviceKey.getContract();
    }

    @Override
    public String getImplCode() {
        return serviceKey.getImplCode();
    }

    private void init() {
        if (!initialized) {
            logger.info("ServiceAgent of " + serviceKey + " " +
                    "initialize begin.");
            providerAgentManager.initProviderAgents(serviceKey);

            // Set only after initProviderAgents returns, so a failed initialization leaves the
            // flag false. Because the field is volatile, the write is visible to threads calling
            // checkInitialized.
            initialized = true;

            logger.info("ServiceAgent of " + serviceKey + " " +
                    "has initialized.");
        }
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new RSFException("ServiceAgent has not initialized.");
        }
    }

    @Override
    public Object invoke(String method, Object[] args,
                         Class[] argTypes, Options options) throws ServiceException,
            RSFException {
        checkInitialized();

        return super.invoke(method, args, argTypes, options);
    }

    @Override
    public void invokeWithCallback(String method, Object[] args, Class[] argTypes, Callback callback,
                                   Options options) throws RSFException {
        checkInitialized();
        super.invokeWithCallback(method, args, argTypes, callback, options);
    }

    @Override
    public Future asyncInvoke(String method, Object[] args, Class[] argTypes,
                              Options options) throws RSFException {
        checkInitialized();
        return super.asyncInvoke(method, args, argTypes, options);
    }
}
