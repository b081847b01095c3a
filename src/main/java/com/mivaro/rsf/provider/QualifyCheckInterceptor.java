/*
 * Rejects an incoming request when it carries an "ldcConfigMd5" attachment that differs from the
 * value LDCHelper reports, but only while the check is switched on. The switch is read from the
 * global config text at construction. It is read again whenever that text changes, through the
 * registered listener, so the flag can change while requests are in flight.
 */
package com.mivaro.rsf.provider;

import com.mivaro.framework.scm.client.SCMListener;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.LDCHelper;
import com.mivaro.rsf.util.StringUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualifyCheckInterceptor implements RequestInterceptor {
    private static Logger logger = LoggerFactory.getLogger(QualifyCheckInterceptor.class);

    private LDCHelper ldcHelper;
    /**
     * Volatile because the config listener writes it and request threads read it.
     */
    private volatile boolean checkEnable = false;

    public QualifyCheckInterceptor(GlobalConfig globalConfig, LDCHelper ldcHelper) {
        this.ldcHelper = ldcHelper;
        String text = globalConfig.getValue();
        parseConfiguration(text);
        globalConfig.monitor(text, new SCMListener() {
            public void execute(String oldText, String newText) {
                parseConfiguration(newText);
            }
        });
    }

    /**
     * A missing or empty key leaves the flag at its previous value, and parse errors are logged
     * with the flag unchanged. Boolean.valueOf yields true only for "true", ignoring case.
     */
    private void parseConfiguration(String text) {
        try {
            Properties properties = GlobalConfig.parseProperties(text);
            String value = GlobalConfig.getStringValue(properties, "provider.qualifyCheck.enable", null);
            if (StringUtils.isNotEmpty(value)) {
                checkEnable = Boolean.valueOf(value.trim());
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    public void preHandle(InRequestContext context) throws Exception {
        if (checkEnable) {
            Invocation invocation = context.getInvocation();
            String ldcMd5 = invocation.getAttachment("ldcConfigMd5");
            // Requests without the attachment always pass.
            if (StringUtils.isNotEmpty(ldcMd5)) {
                if (!ldcMd5.equals(ldcHelper.getLdcConfigMd5())) {
                    throw new RSFException("Provider qualify check failed,request is rejected.");
                }
            }
        }
    }

    public void onCompletion(InRequestContext context, Object result, Throwable ex) throws Exception {
    }
}
