/*
 * Keeps a parsed Properties copy of one configuration node fetched through SCMClient, by default
 * the node "rsf.global". The constructor syncs the node, parses its text and registers a listener
 * that re-parses it on every change. As a result, parseProperties() returns the latest
 * successfully parsed snapshot, while getValue() reads the node's raw text. The static helpers
 * read typed values out of any Properties object, with a default.
 */
package com.mivaro.rsf.util;

import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.framework.scm.client.SCMListener;
import com.mivaro.framework.scm.client.SCMNode;

import java.io.StringReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSF层的服务路由表配置管理
 */
public class GlobalConfig {
    private static final Logger logger = LoggerFactory.getLogger(GlobalConfig.class);

    private final static String DEFAULT_PATH = "rsf.global";

    private SCMNode scmNode;

    private SCMConfiguration scmConfiguration;

    // 缓存解析后的配置
    private volatile Properties properties = new Properties();

    public GlobalConfig(SCMConfiguration scmConfiguration, SCMClient scmClient) {
        this(scmConfiguration, scmClient, DEFAULT_PATH);
    }

    public GlobalConfig(SCMConfiguration scmConfiguration, SCMClient scmClient, final String path) {
        this.scmConfiguration = scmConfiguration;
        this.scmNode = scmClient.getGlobalConfig(path);
        scmNode.sync();
        String value = scmNode.getValue();
        // update value
        properties = parseProperties(value);
        // 监听变更
        scmNode.monitor(value, new SCMListener() {

            @Override
            public void execute(String oldValue, String newValue) {
                logger.info("GlobalConfig {} has changed.old is {},new is {}.", path, oldValue, newValue);
                // If the new text fails to parse, parseProperties throws, this assignment is
                // skipped and readers keep the previous snapshot.
                properties = parseProperties(newValue);
            }
        });
    }

    public String getValue() {
        return scmNode.getValue();
    }

    public Properties parseProperties() {
        return properties;
    }

    /**
     * Lets other components watch the same node. LDCHelper uses it to rebuild its own tables from
     * the raw text.
     */
    public void monitor(String expect, SCMListener listener) {
        scmNode.monitor(expect, listener);
    }

    /**
     * 解析属性
     *
     * @param value
     * @return
     */
    public static Properties parseProperties(String value) {
        // Null or empty text gives an empty Properties. Any other text is read in the
        // Properties.load line format, and a load failure is logged and rethrown wrapped in a
        // RuntimeException.
        Properties properties = new Properties();
        if (StringUtils.isNotEmpty(value)) {
            try {
                properties.load(new StringReader(value));
            } catch (Exception e) {
                logger.error("Parse properties error.", e);
                throw new RuntimeException(e);
            }

        }
        return properties;
    }

    public static String getStringValue(Properties properties, final String key,
                                        final String defaultValue) {
        // The default is used only when the key is absent. A key present with an empty value
        // returns the empty string, and the result is not trimmed.
        return properties.getProperty(key, defaultValue);
    }

    public SCMConfiguration getScmConfiguration() {
        return scmConfiguration;
    }

    public static boolean getBooleanValue(Properties properties, final String key,
                                          final boolean defaultValue) {
        // An empty value counts as unset. Otherwise the trimmed text is true only for a
        // case-insensitive "true", so "yes" or "1" give false.
        String value = properties.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    public static Integer getIntegerValue(Properties properties, final String key,
                                          final Integer defaultValue) {
        String value = properties.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        // Surrounding spaces are trimmed, so " 30 " gives 30. Any non-numeric text throws
        // NumberFormatException to the caller.
        return Integer.parseInt(value.trim());
    }

    public static Long getLongValue(Properties properties, final String key,
                                    final Long defaultValue) {
        String value = properties.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        return Long.parseLong(value.trim());
    }
}
