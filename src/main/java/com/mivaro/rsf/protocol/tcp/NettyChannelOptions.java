/*
 * Reads idle and connect-timeout settings for Netty channels from the global properties once, at
 * construction, and exposes them through getters. Each of the five channel.options keys is
 * optional; a missing or empty value keeps the built-in default. Values are parsed into locals and
 * copied to the fields only after all five parse. So one bad number, or a failure to load the
 * properties, leaves every field at its default and is only logged.
 */
package com.mivaro.rsf.protocol.tcp;

import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.StringUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty Channel Options
 */
public class NettyChannelOptions {
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public NettyChannelOptions(GlobalConfig globalConfig) {
        parseProperties(globalConfig);
    }

    private void parseProperties(GlobalConfig globalConfig) {
        // Locals start from the defaults, so keys that are absent keep them.
        int ri = DEF_CLIENT_READER_IDLE;
        int ci = DEF_CLIENT_CLOSE_IDLE;
        int sri = DEF_SERVER_READER_IDLE;
        int minT = MIN_CONNECT_TIMEOUT;
        int maxT = MAX_CONNECT_TIMEOUT;
        try {
            Properties properties = globalConfig.parseProperties();
            String readerIdleStr = (String) properties.get("channel.options.clientReaderIdle");
            if (StringUtils.isNotEmpty(readerIdleStr)) {
                // Surrounding whitespace is allowed, e.g. " 45 " parses as 45; non-numeric text
                // throws NumberFormatException and jumps to the catch.
                ri = Integer.valueOf(readerIdleStr.trim());
            }
            String closeIdleStr = (String) properties.get("channel.options.clientCloseIdle");
            if (StringUtils.isNotEmpty(closeIdleStr)) {
                ci = Integer.valueOf(closeIdleStr.trim());
            }
            String serverReaderIdleStr = (String) properties.get("channel.options.serverReaderIdle");
            if (StringUtils.isNotEmpty(serverReaderIdleStr)) {
                sri = Integer.valueOf(serverReaderIdleStr.trim());
            }
            String minConnectTimeoutStr = (String) properties.get("channel.options.minConnectTimeout");
            if (StringUtils.isNotEmpty(minConnectTimeoutStr)) {
                minT = Integer.valueOf(minConnectTimeoutStr.trim());
            }
            String maxConnectTimeoutStr = (String) properties.get("channel.options.maxConnectTimeout");
            if (StringUtils.isNotEmpty(maxConnectTimeoutStr)) {
                maxT = Integer.valueOf(maxConnectTimeoutStr.trim());
            }
            // Fields are assigned only here, after every parse has succeeded, so a partly valid
            // configuration is not applied half-way.
            this.clientReaderIdle = ri;
            this.clientCloseIdle = ci;
            this.serverReaderIdle = sri;
            this.minConnectTimeout = minT;
            this.maxConnectTimeout = maxT;
        } catch (Exception ex) {
            // The error is not rethrown, so construction never fails on bad configuration and
            // callers get the defaults.
            logger.error("Exception", ex);
        }
    }

    private static final int DEF_CLIENT_READER_IDLE = 30;
    private static final int DEF_CLIENT_CLOSE_IDLE = 40000;
    private static final int DEF_SERVER_READER_IDLE = 120;
    /**
     * The two connect-timeout bounds are in milliseconds; the other defaults carry no unit here.
     */
    private static final int MIN_CONNECT_TIMEOUT = 2000;    // millisecond
    private static final int MAX_CONNECT_TIMEOUT = 10000;    // millisecond

    /**
     * Field initialisers run before the constructor body, so these defaults do not overwrite what
     * parseProperties assigns, even though they are declared further down.
     */
    private int clientReaderIdle = DEF_CLIENT_READER_IDLE;
    private int clientCloseIdle = DEF_CLIENT_CLOSE_IDLE;
    private int serverReaderIdle = DEF_SERVER_READER_IDLE;
    private int minConnectTimeout = MIN_CONNECT_TIMEOUT;
    private int maxConnectTimeout = MAX_CONNECT_TIMEOUT;

    public int getClientReaderIdle() {
        return clientReaderIdle;
    }

    public int getClientCloseIdle() {
        return clientCloseIdle;
    }

    public int getServerReaderIdle() {
        return serverReaderIdle;
    }

    public int getMinConnectTimeout() {
        return minConnectTimeout;
    }

    public int getMaxConnectTimeout() {
        return maxConnectTimeout;
    }
}
