/*
 * Reads deployment settings from the running process. The LDC name comes from the environment
 * variable or system property "ldc" and is cached after the first success. Provider and consumer
 * region and group names come from rsf.* system properties, and each falls back to "_default_"
 * when unset.
 */
package com.mivaro.rsf.util;

/**
 * 环境配置
 */
public abstract class Environment {

    private static final String DEFAULT = "_default_";

    private static volatile String LDC = null;

    /**
     * 获得LDC
     */
    public static String getLDC() {
        // Once found, the value is kept for the life of the JVM, so later changes to the variable
        // or property are not seen.
        if (LDC != null) {
            return LDC;
        }

        // The environment variable wins over the system property. A failed lookup throws without
        // caching anything, so a later call tries both sources again.
        String attribute = System.getenv("ldc");
        if (StringUtils.isEmpty(attribute)) {
            attribute = System.getProperty("ldc");

            if (StringUtils.isEmpty(attribute)) {
                throw new RuntimeException("Can not find ldc in environment.");
            }
        }

        LDC = attribute;
        return LDC;
    }

    /**
     * 获得服务提供方单元
     */
    public static String getProviderRegion() {

        // rsf.provider.region takes precedence over rsf.provider.cell, and the consumer lookup
        // below uses the same order.
        String region = System.getProperty("rsf.provider.region");
        if (StringUtils.isNotEmpty(region)) {
            return region;
        }
        region = System.getProperty("rsf.provider.cell");
        if (StringUtils.isNotEmpty(region)) {
            return region;
        }

        return DEFAULT;
    }

    /**
     * 获取消费方单元
     */
    public static String getConsumerRegion() {
        String region = System.getProperty("rsf.consumer.region");
        if (StringUtils.isNotEmpty(region)) {
            return region;
        }
        region = System.getProperty("rsf.consumer.cell");
        if (StringUtils.isNotEmpty(region)) {
            return region;
        }

        return DEFAULT;
    }

    /**
     * 获取服务提供方集群名
     */
    public static String getProviderGroup() {
        String group = System.getProperty("rsf.provider.group");
        if (StringUtils.isNotEmpty(group)) {
            return group;
        }

        return DEFAULT;
    }

    /**
     * 获取服务消费方集群名
     */
    public static String getConsumerGroup() {
        String group = System.getProperty("rsf.consumer.group");
        if (StringUtils.isNotEmpty(group)) {
            return group;
        }

        return DEFAULT;
    }

}
