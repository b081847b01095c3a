/*
 * RSFException subtype with only an implicit constructor, which leaves it non-retryable.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;

/**
 * 服务熔断异常.
 */
public class CircuitBreakerException extends RSFException {

    private static final long serialVersionUID = -3863587351023719167L;

}
