package com.mivaro.rsf.util;

/**
 * 类工具
 */
public abstract class ClassUtils extends org.springframework.util.ClassUtils {

    /**
     * 用线程上下文类加载器加载类
     */
    public static Class<?> forName(String name) throws ClassNotFoundException {
        return forName(name, getDefaultClassLoader());
    }
}
