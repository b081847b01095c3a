package com.mivaro.rsf.util;

/**
 * Ant 风格的匹配（*、?、**），用于 IP 与 LDC/区域/分组的匹配
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher {
}
