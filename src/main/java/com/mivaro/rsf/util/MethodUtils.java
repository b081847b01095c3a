package com.mivaro.rsf.util;

/**
 * 反射调用工具
 */
public class MethodUtils extends org.apache.commons.lang3.reflect.MethodUtils {
}
