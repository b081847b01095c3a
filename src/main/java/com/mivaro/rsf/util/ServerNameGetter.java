package com.mivaro.rsf.util;

import java.net.InetAddress;

/**
 * 服务器名（本机主机名），用于本地缓存的目录和文件名
 */
public class ServerNameGetter {

    private static final String SERVER_NAME = findServerName();

    public static String getServerName() {
        return SERVER_NAME;
    }

    private static String findServerName() {
        String name = null;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (Throwable ex) {
            // 取不到主机名时使用默认值
        }
        if (name == null || name.isEmpty()) {
            return "localhost";
        }
        // 只保留可用作文件名的字符
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
