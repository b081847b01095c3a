/*
 * Supplies per-method provider qualifiers written as Java source. register stores each service's
 * metadata; getProviderQualifier finds the method's script, has DynamicCompiler compile and load
 * it, instantiates the class and caches the instance per service method until the script text
 * changes. The class name given to the compiler is taken from the source with two regular
 * expressions. Inside getProviderQualifier, compile and instantiation errors are logged and
 * replaced by a ScriptCompileFailProviderQualifier carrying the cause. Both maps are concurrent,
 * so registration and lookup may run on different threads.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.ProviderQualifierConfig;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.DynamicCompiler;
import com.mivaro.rsf.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SCRIPT类型的提供者筛选器仓库：方法ProviderQualifierConfig中的脚本是一个实现ProviderQualifier的Java类源码，
 * 首次使用时编译，脚本变化后重新编译；编译失败由ScriptCompileFailProviderQualifier代替。
 */
public class DynamicProviderQualifierRepositoryImpl implements DynamicProviderQualifierRepository {

    private static Logger logger = LoggerFactory.getLogger(DynamicProviderQualifierRepositoryImpl.class);

    /**
     * Group 1 captures the dotted package name from a declaration such as package a.b;.
     */
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("\\bpackage\\s+([\\w.]+)\\s*;");

    /**
     * The first match in the text wins, so the intended class must be the first place where the
     * word class is followed by a name.
     */
    private static final Pattern CLASS_PATTERN = Pattern.compile("\\bclass\\s+(\\w+)");

    private final Map<ServiceKey, Service> services = new ConcurrentHashMap<ServiceKey, Service>();

    // serviceKey/methodId -> 脚本及其编译结果
    private final Map<String, Object[]> qualifiers = new ConcurrentHashMap<String, Object[]>();

    @Override
    public void compile(String providerQualifierText) throws Exception {
        // Compiles without loading or caching anything; unlike load, it lets compile errors reach
        // the caller.
        DynamicCompiler.getInstance().compile(getClassName(providerQualifierText), providerQualifierText);
    }

    @Override
    public void register(ServiceKey serviceKey, Service service) {
        // A null service is ignored, so an existing entry for the key is kept, not removed.
        if (service != null) {
            services.put(serviceKey, service);
        }
    }

    @Override
    public ProviderQualifier getProviderQualifier(Invocation invocation) {
        Service service = services.get(invocation.getServiceKey());
        ProviderQualifierConfig config = service == null ? null : service.getProviderQualifierConfig(invocation.getMethodId());
        String script = config == null ? null : config.getScript();
        // No registered service, no config for the method, or a blank script all mean no
        // qualifier, and the caller gets null.
        if (StringUtils.isBlank(script)) {
            return null;
        }

        String key = invocation.getServiceKey() + "/" + invocation.getMethodId();
        Object[] compiled = qualifiers.get(key);
        // Rebuilds when the key is new or the cached text differs, so after a script change the
        // old instance is replaced on the next call.
        if (compiled == null || !script.equals(compiled[0])) {
            compiled = new Object[]{script, load(script)};
            qualifiers.put(key, compiled);
        }
        return (ProviderQualifier) compiled[1];
    }

    private ProviderQualifier load(String script) {
        try {
            Class<?> clazz = DynamicCompiler.getInstance().compileAndLoad(getClassName(script), script);
            // The compiled class needs an accessible no-argument constructor and must implement
            // ProviderQualifier; otherwise the thrown error leads to the fallback below.
            return (ProviderQualifier) clazz.newInstance();
        } catch (Throwable e) {
            logger.error("Compile provider qualifier script fail.", e);
            // The fallback is cached like a good result, so a broken script is retried only when
            // its text changes, not on every call.
            return new ScriptCompileFailProviderQualifier(new RSFException("Compile provider qualifier script fail.", e));
        }
    }

    private String getClassName(String script) {
        Matcher classMatcher = CLASS_PATTERN.matcher(script);
        // With no class keyword the simple name is empty, e.g. a source holding only package a.b;
        // yields "a.b.".
        String className = classMatcher.find() ? classMatcher.group(1) : "";
        Matcher packageMatcher = PACKAGE_PATTERN.matcher(script);
        // E.g. package com.x; followed by class Q gives com.x.Q, and a source without a package
        // declaration gives just Q.
        return packageMatcher.find() ? packageMatcher.group(1) + "." + className : className;
    }
}
