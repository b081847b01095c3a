package com.mivaro.rsf.util;

/**
 * 字符串工具，沿用 commons-lang3 的语义（split 为 null 时返回 null，分隔符按字面匹配）
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
