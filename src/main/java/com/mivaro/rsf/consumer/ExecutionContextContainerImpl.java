/*
 * Keeps in-flight execution contexts in a concurrent map keyed by invocation id, so responses can
 * find their context. It logs the map size every minute on the scheduler it is given.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.util.ScheduledExecutor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionContextContainerImpl implements ExecutionContextContainer {

    private static Logger logger = LoggerFactory.getLogger(ExecutionContextContainerImpl.class);
    
    /**
     * An entry stays until remove is called with its id, and the size log shows how many are
     * present.
     */
    private ConcurrentMap<String, ExecutionContext> contextMap = new ConcurrentHashMap<String, ExecutionContext>();

    public ExecutionContextContainerImpl(ScheduledExecutor scheduledExecutor) {
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                logger.info("Current contextMap size is " + contextMap.size());
            }
        }, 1, 1, TimeUnit.MINUTES);
    }


    @Override
    public void add(ExecutionContext context) {
        String id = context.getInvocationId();
        // putIfAbsent makes the check and the insert one atomic step; a second context with the
        // same id is rejected and the first stays.
        ExecutionContext old = contextMap.putIfAbsent(id, context);
        if(old != null) {
            throw new RSFException("Duplicated invocation id:" + id);
        }
    }

    @Override
    public void remove(String id) {
        // Does nothing if the id is absent.
        contextMap.remove(id);
    }

    @Override
    public ExecutionContext get(String id) {
        return contextMap.get(id);
    }


}
