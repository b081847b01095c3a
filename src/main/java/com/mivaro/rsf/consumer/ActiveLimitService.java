/*
 * Pairs an increment that can reject a call with ExceedActiveLimitException and a matching
 * decrement.
 */
package com.mivaro.rsf.consumer;

public interface ActiveLimitService {

    void incActiveLimitCounter(ExecutionContext executionContext) throws ExceedActiveLimitException;

    void decActiveLimitCounter(ExecutionContext executionContext);
}
