package com.mivaro.rsf.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Properties 与 key=value 文本的互转
 */
public class PropertiesUtils {

    /**
     * 解析文本，null 或空串得到空的 Properties
     */
    public static Properties fromString(String text) {
        Properties properties = new Properties();
        if (text != null) {
            try {
                properties.load(new StringReader(text));
            } catch (IOException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return properties;
    }

    /**
     * 输出为 fromString 能读回的文本（去掉 store 写入的日期注释行）
     */
    public static String toString(Properties properties) {
        StringWriter writer = new StringWriter();
        try {
            properties.store(writer, null);
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
        String text = writer.toString();
        return text.startsWith("#") ? text.substring(text.indexOf('\n') + 1) : text;
    }
}
