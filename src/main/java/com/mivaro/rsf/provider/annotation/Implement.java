package com.mivaro.rsf.provider.annotation;

import com.mivaro.rsf.model.ServiceKey;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记服务实现类。contractStr优先，其次contract；都未指定时取实现类唯一的接口。
 * implCode以#开头时取同名系统属性的值。
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Implement {

    String contractStr() default "";

    Class<?> contract() default void.class;

    String implCode() default ServiceKey.DEFAULT_IMPL_CODE;
}
