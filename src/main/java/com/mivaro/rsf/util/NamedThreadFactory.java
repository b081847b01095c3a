package com.mivaro.rsf.util;

/**
 * 线程名为 prefix-序号 的线程工厂，与框架的 NamedThreadFactory 相同
 */
public class NamedThreadFactory extends com.mivaro.framework.commons.utils.NamedThreadFactory {

    public NamedThreadFactory(String prefix, boolean daemon) {
        super(prefix, daemon);
    }
}
