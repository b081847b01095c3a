package com.mivaro.rsf.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Set at most one of contract and contractName. void.class and "" both mean unset. An empty
 * scmPropertiesFile also falls back to "/scm.properties".
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Reference {

    /**
     * Interface class.
     */
    Class<?> contract() default void.class;

    /**
     * Interface full-qualified class name.
     */
    String contractName() default "";

    /**
     * Implementation version code.
     */
    String implCode() default "";

    /**
     * scm.properties file used to initialize RSF Consumer Context. Default is "/scm.properties".
     */
    String scmPropertiesFile() default "/scm.properties";

}
