package com.mivaro.rsf.model.repo;

/**
 * App的配置的监听器
 *
 */
public interface AppConfigsListener {

    /**
     * 当app的配置改变时调用
     *
     * @param rawValue 新值
     */
    void onChanged(String rawValue);
}
