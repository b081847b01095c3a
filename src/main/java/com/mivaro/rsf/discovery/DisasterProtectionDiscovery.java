/*
 * Wraps another ServiceDiscovery and serves provider lists from local cache files when they are
 * present. Once an hour it writes the delegate's current providers as JSON to a file named PREFIX
 * plus the hour, unless an override is loaded. Two overrides exist: the fixed
 * FAULT_TOLERANCE_FILE, watched by a file monitor that polls every 500 ms, and an hour file named
 * by the "fault.tolerance.hour" config property, reloaded when the config changes. getData prefers
 * the fixed file, then the hour file, then the delegate. Every reload replaces a volatile map and
 * notifies listeners with null.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.framework.scm.client.SCMListener;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.serialization.json.JsonSerializer;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.ServerNameGetter;
import com.mivaro.rsf.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 容灾加载类
 *
 */
public class DisasterProtectionDiscovery extends ServiceDiscoveryProxy {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Computed once at class load: user home, then server name, then "dp_cache". All instances
     * share this directory.
     */
    private static final String CACHE_DIR = System.getProperty("user.home") + IOUtils.DIR_SEPARATOR + ServerNameGetter.getServerName()
            + IOUtils.DIR_SEPARATOR + "dp_cache";

    /**
     * Sanitized per app code and SCM server, so different configurations in one directory use
     * distinct file names.
     */
    private String PREFIX;

    private String FAULT_TOLERANCE_FILE;

    /**
     * Volatile because executor tasks and the monitor's callbacks replace the whole map while
     * getData reads it. Null means no override.
     */
    private volatile Map<ServiceKey, List<Provider>> specifyFileFTProviders;

    private volatile Map<ServiceKey, List<Provider>> hourFileFTProviders;

    private FileAlterationMonitor monitor;

    private JsonSerializer jsonSerializer = new JsonSerializer();

    /**
     * JSON key holding the provider's toString form. It is read back through the Provider string
     * constructor.
     */
    protected static final String PROVIDER_KEY = "ps";

    /**
     * JSON key holding sdSchemaVersion. Files without it load with SD_SCHEMA_230.
     */
    protected static final String SD_SCHEMA_KEY = "ss";

    public DisasterProtectionDiscovery(ExecutorService executorService, ScheduledExecutor scheduledExecutor,
                                       Lock lock, ServiceDiscovery serviceDiscovery, GlobalConfig globalConfig) {
        super(executorService, lock, serviceDiscovery);

        SCMConfiguration scmConfiguration = globalConfig.getScmConfiguration();
        PREFIX = StringFilter("providers_cache_" + scmConfiguration.getAppCode() + "_" + scmConfiguration.getScmServer() + "_");
        FAULT_TOLERANCE_FILE = PREFIX + "fault_tolerance";

        // Fixed delay: the first snapshot is written one hour after construction, and each later
        // one an hour after the previous run ends.
        scheduledExecutor.scheduleWithFixedDelay(new WriterForFaultTolerance(), 1, 1, TimeUnit.HOURS);
        // Loaded synchronously before the monitor starts, so an existing fixed file takes effect
        // at once. A missing file gives null.
        specifyFileFTProviders = loadFromFile(CACHE_DIR + IOUtils.DIR_SEPARATOR + FAULT_TOLERANCE_FILE);

        // 监控文件变化, 指定文件变化时需要更新指定容灾数据
        monitorFile();

        String value = globalConfig.getValue();
        Properties properties = GlobalConfig.parseProperties(value);
        String hourStr = properties.getProperty("fault.tolerance.hour");
        // For example, "fault.tolerance.hour=14" loads PREFIX+"14", the file the writer produces
        // during hour 14. An empty or missing property disables the hour override.
        hourFileFTProviders = StringUtils.isEmpty(hourStr) ? null : loadFromFile(CACHE_DIR + IOUtils.DIR_SEPARATOR + PREFIX + hourStr);
        globalConfig.monitor(value, new SCMListener() {
            @Override
            public void execute(String oldValue, String newValue) {
                loadHourFaultToleranceFile(newValue);
            }
        });
    }

    /**
     * 过滤文件名非法特殊字符
     *
     * @param str
     * @return
     */
    private static String StringFilter(String str) throws PatternSyntaxException {
        // 清除掉所有特殊字符
        String regEx = "[`~!@#$%^&*()+=|{}':;',//[//].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        // Every character matched by the class is removed, then the result is trimmed.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }


    /**
     * 读取文件
     *
     * @param filePath
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<ServiceKey, List<Provider>> loadFromFile(String filePath) {
        // Returns null if the file is missing or empty, or if any parse step throws, for example a
        // non-numeric "ss" value. A single bad entry therefore discards the whole file.
        File file = new File(filePath);
        try {
            byte[] data = FileUtils.readFileToByteArray(file);
            if (data == null || data.length == 0) {
                return null;
            }

            Map<ServiceKey, List<Provider>> map = new ConcurrentHashMap<ServiceKey, List<Provider>>();

            Map<String, List<Map<String, String>>> dataStr = (Map<String, List<Map<String, String>>>) jsonSerializer
                    .deserialize(new ByteArrayInputStream(data));

            if (dataStr != null) {
                for (Map.Entry<String, List<Map<String, String>>> dataEntry : dataStr.entrySet()) {
                    ServiceKey serviceKey = ServiceKey.fromString(dataEntry.getKey());
                    List<Provider> providers = new ArrayList<Provider>();
                    for (Map<String, String> psMap : dataEntry.getValue()) {
                        Provider provider = new Provider(psMap.get(PROVIDER_KEY));
                        if (psMap.containsKey(SD_SCHEMA_KEY)) {
                            provider.setSdSchemaVersion(Integer.parseInt(psMap.get(SD_SCHEMA_KEY)));
                        } else {
                            provider.setSdSchemaVersion(Provider.SD_SCHEMA_230);
                        }
                        providers.add(provider);
                    }
                    map.put(serviceKey, providers);
                }
            }

            // A file whose JSON is null yields an empty, non-null map. getData then falls through
            // for every key, but saveCurrentProviders still treats an override as loaded.
            return map;
        } catch (FileNotFoundException ex) {
            // ignore
        } catch (IOException ie) {
            logger.warn("Read providers info from file " + filePath + " failed.", ie);
        } catch (Exception e) {
            logger.warn("Read providers info from file " + filePath + " failed.", e);
        }
        return null;
    }

    /**
     * Parses the new config text, not the startup value. Clearing the property sets the hour map
     * back to null, which re-enables hourly writes.
     */
    private void loadHourFaultToleranceFile(final String text) {
        execute(new Runnable() {
            @Override
            public void run() {
                Properties properties = GlobalConfig.parseProperties(text);
                String hourStr = properties.getProperty("fault.tolerance.hour");
                hourFileFTProviders = StringUtils.isEmpty(hourStr) ? null : loadFromFile(CACHE_DIR + IOUtils.DIR_SEPARATOR
                        + PREFIX + hourStr);
                notifyListeners(null);
            }
        });
    }

    private void loadSpecifyFaultToleranceFile() {
        execute(new Runnable() {
            @Override
            public void run() {
                specifyFileFTProviders = loadFromFile(CACHE_DIR + IOUtils.DIR_SEPARATOR + FAULT_TOLERANCE_FILE);
                notifyListeners(null);
            }
        });
    }

    private void monitorFile() {
        File parentDir = FileUtils.getFile(CACHE_DIR);
        try {
            // A failure here propagates out of the constructor, so the instance is never created.
            FileUtils.forceMkdir(parentDir);
        } catch (IOException e) {
            throw new RuntimeException("Can not create fault tolerance directory", e);
        }

        // Only the fixed file name is observed, so the hourly files written into the same
        // directory trigger no reload.
        FileAlterationObserver observer = new FileAlterationObserver(parentDir,
                FileFilterUtils.nameFileFilter(FAULT_TOLERANCE_FILE));
        observer.addListener(new FileAlterationListenerAdaptor() {
            @Override
            public void onFileCreate(File file) {
                super.onFileCreate(file);
                loadSpecifyFaultToleranceFile();
            }

            @Override
            public void onFileChange(File file) {
                super.onFileChange(file);
                loadSpecifyFaultToleranceFile();
            }

            @Override
            public void onFileDelete(File file) {
                super.onFileDelete(file);
                execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Deleting the fixed file ends that override, and getData falls back
                            // to the hour file or the delegate.
                            specifyFileFTProviders = null;
                            notifyListeners(null);
                        } catch (Exception e) {
                            logger.error("OnFileDelete occurs exception: ", e);
                        }
                    }
                });
            }
        });

        FileAlterationMonitor monitor = new FileAlterationMonitor(500, observer);
        try {
            monitor.start();
            // The field is set only after a successful start, so shutdown skips stopping a monitor
            // that never ran. On failure, only the initial load and config changes take effect.
            this.monitor = monitor;
        } catch (Exception e) {
            logger.error("Running monitor occurs exception, disaster protection invalid", e);
        }
    }

    /**
     * Intentionally empty: no copy of the delegate's updates is kept, because getData reads them
     * live through getOriginalData.
     */
    @Override
    protected void updateData(ServiceKey serviceKey, List<Provider> data) {
        // nothing
    }

    @Override
    protected List<Provider> getData(ServiceKey serviceKey) {
        // Priority is specify file, then hour file, then delegate. A missing or empty list for the
        // key falls through to the next source.
        // Each field is read once, as another thread may set it to null meanwhile.
        Map<ServiceKey, List<Provider>> specifyFile = specifyFileFTProviders;
        if (specifyFile != null) {
            List<Provider> list = specifyFile.get(serviceKey);
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        Map<ServiceKey, List<Provider>> hourFile = hourFileFTProviders;
        if (hourFile != null) {
            List<Provider> list = hourFile.get(serviceKey);
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        return getOriginalData(serviceKey);
    }

    /**
     * 写入容灾
     */
    private class WriterForFaultTolerance implements Runnable {

        /**
         * Writes the same layout loadFromFile reads: a key string mapped to a list of {"ps", "ss"}
         * maps. A null provider list becomes an empty list.
         */
        private Map<String, List<Map<String, String>>> convertToStringMap(Map<ServiceKey, List<Provider>> data) {
            if (data == null) {
                return null;
            }
            Map<String, List<Map<String, String>>> res = new HashMap<String, List<Map<String, String>>>();
            for (Map.Entry<ServiceKey, List<Provider>> dataEntry : data.entrySet()) {
                List<Map<String, String>> psStr = new ArrayList<Map<String, String>>();
                if (dataEntry.getValue() != null) {
                    for (Provider p : dataEntry.getValue()) {
                        Map<String, String> psInfo = new HashMap<String, String>();
                        psInfo.put(PROVIDER_KEY, p.toString());
                        psInfo.put(SD_SCHEMA_KEY, Integer.toString(p.getSdSchemaVersion()));
                        psStr.add(psInfo);
                    }
                }
                res.put(dataEntry.getKey().toString(), psStr);
            }
            return res;
        }

        private void saveCurrentProviders() {
            // Skipping while an override is active keeps the written snapshots unchanged during
            // that time.
            if (specifyFileFTProviders != null || hourFileFTProviders != null) {
                // 当前在容灾状态中，不需要写失败处理
                return;
            }
            Calendar calendar = Calendar.getInstance();
            // The hour runs 0–23 in local time, so at most 24 files rotate, and each is
            // overwritten at the same hour the next day.
            int hour = calendar.getTime().getHours();

            File file = new File(CACHE_DIR + IOUtils.DIR_SEPARATOR + PREFIX + hour);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // IOExceptions are logged and the file is left as it was. Other exceptions are not
                // caught here.
                jsonSerializer.serialize(baos, convertToStringMap(getOriginalData()));
                FileUtils.writeByteArrayToFile(file, baos.toByteArray());
            } catch (IOException ie) {
                logger.warn("Save providers info failed", ie);
            }
        }

        @Override
        public void run() {
            saveCurrentProviders();
        }
    }

    @Override
    public void shutdown() {
        // The delegate is shut down first, then the file monitor is stopped. A failure while
        // stopping is only logged.
        super.shutdown();
        if (monitor != null) {
            try {
                monitor.stop();
            } catch (Exception e) {
                logger.warn("Shutting down file monitor occurs exception", e);
            }
        }
    }

}
