package com.mivaro.rsf.model.repo;

/**
 * 值的Holder
 *
 */
public interface ValueHolder<T> {

    /**
     * 获取当前值
     *
     * @return 当前值
     */
    T get();
}
