package com.mivaro.rsf.provider.annotation;

import com.mivaro.rsf.model.ServiceImpl;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务方法的配置，未标记的方法取ServiceImpl中的默认值。
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Method {

    boolean idempotent() default false;

    /**
     * 单次请求超时(毫秒)
     */
    long timeout() default ServiceImpl.DEFAULT_TIMEOUT;

    int retryTimes() default 0;

    String description() default "";
}
