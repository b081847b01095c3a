package com.mivaro.rsf.util;

/**
 * 文件复制工具，方法执行完会关闭流
 */
public abstract class FileCopyUtils extends org.springframework.util.FileCopyUtils {
}
