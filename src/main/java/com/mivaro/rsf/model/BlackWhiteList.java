package com.mivaro.rsf.model;

import java.util.Map;

/**
 * 批量设置黑白名单抽象接口
 */
@Deprecated
public interface BlackWhiteList {

    /**
     * 判断指定host是否通过黑白名单策略
     */
    boolean pass(String host);

    /**
     * 获取策略map
     *
     * @return <k: strategyId; v: strategy>
     */
    Map<String, String> getStrategies();
}
