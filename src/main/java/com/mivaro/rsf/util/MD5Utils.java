package com.mivaro.rsf.util;

/**
 * MD5 摘要：UTF-8 字节的小写十六进制。服务方用框架的 MD5Utils 校验 mac，故直接沿用其算法
 */
public class MD5Utils extends com.mivaro.framework.commons.utils.MD5Utils {
}
