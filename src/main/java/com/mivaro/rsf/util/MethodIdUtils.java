package com.mivaro.rsf.util;

/**
 * 方法id：方法名(参数类名,...)，例如 sayHello(java.lang.String,int)。
 * 也用作 ZooKeeper 路径的一段，所以不含 '/'。
 */
public class MethodIdUtils {

    public static String getMethodId(String methodName, Class[] argTypes) {
        StringBuilder sb = new StringBuilder(methodName).append('(');
        if (argTypes != null) {
            for (int i = 0; i < argTypes.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(argTypes[i].getName());
            }
        }
        return sb.append(')').toString();
    }
}
