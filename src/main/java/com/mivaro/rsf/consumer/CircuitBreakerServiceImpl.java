/*
 * Guards remote calls with one circuit breaker per service method, or per method and provider when
 * the execution context names a provider. beforeExecution builds the key, rebuilds the breaker
 * whenever the configured settings differ from the cached ones, and refuses the call with
 * CircuitBreakerException when the breaker does not permit it. Otherwise it counts one running
 * execution and stores the breaker on the context. afterExecution must then run with that same
 * context: it reads the breaker back, records success or the failure Throwable, and decrements the
 * running count.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.circuitBreaker.CircuitBreaker;
import com.mivaro.rsf.model.CircuitBreakerConfig;
import com.mivaro.rsf.provider.ResourceBusyException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.ObjectUtils;

/**
 *
 * 熔断服务
 *
 */
public class CircuitBreakerServiceImpl implements CircuitBreakerService {
    // 熔断器判定失败的条件
    private static final List<Class> FAIL_CONDITIONS = Arrays.asList(
            ResourceBusyException.class,
            TimeoutException.class,
            CommunicateException.class,
            ExceedRetryLimitException.class);

    /**
     * Attribute key that hands the breaker from beforeExecution to afterExecution, so the
     * decrement lands on the same breaker instance that was incremented even if the config changes
     * in between.
     */
    private static final String CIRCUIT_BREAKER_ATTR = "_CIRCUIT_BREAKER_";

    /**
     * Shared by all calling threads; a Pair is fully filled before it is put and is only ever
     * replaced, never modified, so a reader never sees a breaker that disagrees with its config.
     */
    private ConcurrentMap<String, Pair> pairs = new ConcurrentHashMap<String, Pair>();

    /**
     * 方法执行前调用
     */
    @Override
    public void beforeExecution(ExecutionContext executionContext) throws CircuitBreakerException {

        String serviceMethodId = executionContext.getServiceMethodId();
        ProviderQualification providerQualification = executionContext.getProviderQualification();
        // Example: method id "m1" with provider identification "p1" gives key "m1/p1"; without a
        // provider the key is just "m1", so those calls share one breaker.
        String key = serviceMethodId + (providerQualification == null ? "" : "/" + providerQualification.getIdentification());
        Pair pair = pairs.get(key);
        CircuitBreakerConfig existedConfig = pair == null ? null : pair.config;
        // The config is read again on every call, so a changed setting applies from the next
        // invocation; ObjectUtils.equals treats two nulls as equal, so a method without config
        // skips the update path.
        CircuitBreakerConfig config = executionContext.getService().getCircuitBreakerConfig(executionContext.getMethodId());
        // 配置信息不一致时，更新为最新配置
        if (!ObjectUtils.equals(existedConfig, config)) {
            // The unlocked comparison is only a fast path; updateCircuitBreaker repeats it under
            // the lock so concurrent callers seeing the same change build a single new breaker,
            // and replacing it drops the old breaker's state.
            pair = updateCircuitBreaker(key, config);
        }
        // 熔断器不为空时，记录执行次数
        if (pair != null && pair.circuitBreaker != null) {
            // 熔断状态判断是否允许调用
            if (!pair.circuitBreaker.isCallPermitted()) {
                // Thrown before the increment and before the attribute is set, so a rejected call
                // is not counted as running.
                throw new CircuitBreakerException();
            }
            // 执行次数加一
            pair.circuitBreaker.incCurrentExecutions();
            // 熔断器存入executionContext中，供afterExecution方法对执行次数进行减一操作
            executionContext.setAttribute(CIRCUIT_BREAKER_ATTR, pair.circuitBreaker);
        }
    }

    /**
     * 更新熔断器信息
     *
     * @param key    根据providerQualification串+serviceMethodId生成的唯一识别码
     * @param config 熔断器配置类
     */
    private synchronized Pair updateCircuitBreaker(String key, CircuitBreakerConfig config) {

        Pair pair = pairs.get(key);
        CircuitBreakerConfig existedConfig = pair == null ? null : pair.config;
        if (!ObjectUtils.equals(existedConfig, config)) {
            pair = new Pair();
            pair.config = config;
            // The name is "CB-" plus the key, e.g. "CB-m1/p1"; for a null config the pair is still
            // stored with a null breaker, which records that the method runs unguarded.
            pair.circuitBreaker = buildCircuitBreaker("CB-" + key, config);
            pairs.put(key, pair);
        }
        return pair;
    }

    /**
     * 构建熔断器
     */
    private CircuitBreaker buildCircuitBreaker(String name, CircuitBreakerConfig config) {

        // 若熔断器配置项为空，则该方法不熔断
        if (config == null) {
            // A null breaker makes beforeExecution skip both the permission check and the
            // counting.
            return null;
        } else {
            CircuitBreaker.Builder builder = new CircuitBreaker.Builder();
            builder.name(name);
            builder.ringBufferSizeInClosedState(config.getRingBufferSizeInClosedState());
            builder.failureRateThresholdInClosedState(config.getFailureRateThresholdInClosedState());
            builder.waitDurationInOpenState(config.getWaitDurationInOpenState());
            builder.ringBufferSizeInHalfOpenState(config.getRingBufferSizeInHalfOpenState());
            builder.failureRateThresholdInHalfOpenState(config.getFailureRateThresholdInHalfOpenState());
            // The half-open state is switched on here regardless of config; the other limits are
            // copied unchanged from CircuitBreakerConfig.
            builder.hasHalfOpenState(true);
            builder.maxConcurrentExecutionsInHalfOpenState(config.getMaxConcurrentExecutionsInHalfOpenState());
            // One shared list of four exception types is passed to every breaker built here as its
            // failure conditions.
            builder.failureConditions(FAIL_CONDITIONS);
            return builder.build();
        }
    }

    /**
     * 方法执行后调用
     */
    @Override
    public void afterExecution(ExecutionContext executionContext) {

        CircuitBreaker circuitBreaker = (CircuitBreaker) executionContext.getAttribute(CIRCUIT_BREAKER_ATTR); // 从executionContext中取beforeExecution存入的熔断器
        // No attribute means beforeExecution found no breaker or threw before storing it, so there
        // is nothing to record or decrement.
        if (circuitBreaker == null) {
            return;
        }
        if (executionContext.invokeSuccess()) {
            circuitBreaker.recordSuccess();
        } else {
            Object result = executionContext.getResult();
            // A failed invocation whose result is not a Throwable records nothing, yet the running
            // count is still decremented below.
            if (result != null && result instanceof Throwable) {
                circuitBreaker.recordFailure((Throwable) result);
            }
        }
        // Runs on both the success and the failure path, keeping the count balanced with the
        // increment in beforeExecution.
        circuitBreaker.decCurrentExecutions();
    }

    /**
     * @ClassName: Pair
     * @Description: 跟serviceMethodId和providerQualification绑定的一对对象
     */
    private class Pair {
        /**
         * May be null, in which case circuitBreaker is null as well.
         */
        CircuitBreakerConfig config;
        CircuitBreaker circuitBreaker;
    }

}
