/*
 * Reads each service key's provider list from a ZooKeeper node at /rsfV2/services/<key>/providers,
 * caches it per key, and keeps a copy in a local file to fall back on when the node cannot be
 * synced. getDataPair builds a key's cache entry on first use. It syncs the node, decodes the
 * comma-separated providers, saves the raw data under the user's home directory and installs a
 * monitor that refreshes the entry and the file on change. getProviders returns the cached list,
 * and subscribe hangs a caller's listener on the same node. shutdown closes the one ZkClient that
 * every node shares.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.framework.zookeeper.DataListener;
import com.mivaro.framework.zookeeper.Deserializer;
import com.mivaro.framework.zookeeper.ZkClient;
import com.mivaro.framework.zookeeper.ZkConnection;
import com.mivaro.framework.zookeeper.ZkNode;
import com.mivaro.framework.zookeeper.exception.DataException;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.CompressUtils;
import com.mivaro.rsf.util.Environment;
import com.mivaro.rsf.util.FileCopyUtils;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.MD5Utils;
import com.mivaro.rsf.util.ServerNameGetter;
import com.mivaro.rsf.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get providers data<br>
 * ZK节点数据定义<br>
 * /rsfV2/services/${serviceKey}/providers : provides list <br>
 */
public class V2ServiceDiscovery implements ServiceDiscovery {
    protected static final Logger logger = LoggerFactory.getLogger(V2ServiceDiscovery.class);

    private static final String ZK_LIST_PREFIX = "discovery.zkList.";

    public final static String FILE_SEPARATOR = "-";
    public final static String ROOT = "/rsfV2";
    public final static String PATH_SEPARATOR = "/";
    public final static String SERVICES = ROOT + "/services";

    private ZkClient zkClient;

    /**
     * Holds one entry per service key, created under the instance lock in getDataPair and never
     * removed.
     */
    private ConcurrentMap<ServiceKey, DataPair> dataPairs = new ConcurrentHashMap<ServiceKey, DataPair>();

    /**
     * Shared by every node and by the local file loader; turns stored bytes back into the provider
     * string through CompressUtils.
     */
    private static final ProvidersDeserializer DESERIALIZER = new ProvidersDeserializer();

    private GlobalConfig globalConfig;

    public V2ServiceDiscovery(SCMClientImpl scmClient, GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
        try {
            String zkList = getZKServerList();
            if (StringUtils.isEmpty(zkList)) {
                throw new Exception("Can not find discovery.zkList in global configuration.");
            }
            // Connects with digest credentials built from the SCM client's trimmed app code and
            // secret key, and any failure is rethrown as RSFException.
            this.zkClient = new ZkClient(zkList.trim(),
                    ZkConnection.digestCredentials(scmClient.getAppCode().trim(), scmClient.getSecretKey().trim()));
        } catch (Exception ex) {
            throw new RSFException(ex);
        }
    }

    @Override
    public void setBusinessActivityManager(BusinessActivityManager businessActivityManager) {
    }

    private String getZKServerList() {
        Properties properties = globalConfig.parseProperties();
        // The key ends with the LDC from Environment, so each LDC reads its own server list.
        String value = properties.getProperty(ZK_LIST_PREFIX + Environment.getLDC());
        if (StringUtils.isEmpty(value)) {
            throw new RSFException("Can not find " + ZK_LIST_PREFIX + Environment.getLDC() + " in global configuration.");
        }
        return value;
    }

    @Override
    public List<Provider> getProviders(ServiceKey serviceKey) {
        DataPair pair = getDataPair(serviceKey);
        // initialized is false only when both the sync and the local file load failed and no
        // change event has arrived since.
        if (!pair.initialized) {
            throw new RSFException("Sync fail.");
        }
        return pair.data;
    }

    @Override
    public void subscribe(final ServiceKey key, List<Provider> expect, final Listener listener) {
        DataPair pair = getDataPair(key);
        // The expected list is encoded into the sorted, comma-joined form and passed to monitor as
        // the starting value, and the listener receives each new value as a decoded list.
        pair.node.monitor(encodeProviders(expect), new DataListener<String>() {
            @Override
            public void dataChanged(String oldData, String newData) {
                logger.info("Providers (v2) of service {} changed,old is {},new is {}.", key, oldData, newData);
                List<Provider> newList = decodeProviders(newData);
                listener.onChange(key, newList);
            }
        });
    }

    /**
     * The provider strings are sorted so that the same set always encodes to the same string
     * whatever the list order; for example [b, a] gives "a,b". Null or empty input gives null.
     */
    private static String encodeProviders(List<Provider> providers) {
        if (providers == null || providers.isEmpty()) {
            return null;
        }

        List<String> list = new ArrayList<String>();
        for (Provider provider : providers) {
            list.add(provider.toString());
        }
        Collections.sort(list);
        return StringUtils.join(list.toArray(new String[list.size()]), ",");
    }

    /**
     * Empty pieces between commas are skipped, so "a,,b" yields two providers, each tagged with
     * SD_SCHEMA_230. Null or empty input gives an empty list, never null.
     */
    private static List<Provider> decodeProviders(String str) {
        List<Provider> list = new ArrayList<Provider>();
        if (StringUtils.isEmpty(str)) {
            return list;
        }
        String[] array = StringUtils.split(str, ",");
        for (String s : array) {
            if (StringUtils.isNotEmpty(s)) {
                Provider provider = new Provider(s);
                provider.setSdSchemaVersion(Provider.SD_SCHEMA_230);
                list.add(provider);
            }
        }
        return list;
    }

    /**
     * 从本地文件读取对象
     */
    private <T> T loadObjectFromLocal(String path, Deserializer<T> deserializer) throws Exception {
        // Reads the whole file at the derived path and runs it through the deserializer; a missing
        // file raises IOException, so the caller's fallback fails.
        String filePath = getLocalFilePath(path);
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IOException("LocalFile " + filePath + " is not exist.");
        }
        FileInputStream in = new FileInputStream(file);
        byte[] bytes = FileCopyUtils.copyToByteArray(in);
        return deserializer.deserialize(bytes);

    }

    /**
     * Creates the file if it is absent, but a null object writes nothing and leaves any earlier
     * copy in place. IO errors are only logged.
     */
    private void saveObjectToLocal(String path, String object) {
        String filePath = getLocalFilePath(path);
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            if (object != null) {
                byte[] bytes = object.getBytes("UTF-8");
                FileCopyUtils.copy(bytes, file);
            }
        } catch (IOException ex) {
            logger.error("Exception when save object to local.", ex);
        }
    }

    private String getLocalFilePath(String path) {
        SCMConfiguration scmConfiguration = globalConfig.getScmConfiguration();
        // The file name is the MD5 of app code, SCM server, server name and path joined with "-",
        // so each app, server and key suffix gets its own file in the user's home directory.
        String md5 = MD5Utils.getMD5(scmConfiguration.getAppCode() + FILE_SEPARATOR + scmConfiguration.getScmServer()
                + FILE_SEPARATOR + ServerNameGetter.getServerName() + FILE_SEPARATOR + path);
        return System.getProperty("user.home") + PATH_SEPARATOR + StringFilter(md5);
    }

    /**
     * 过滤字符串
     */
    private static String StringFilter(String str) throws PatternSyntaxException {

        // Removes every character of this class from the string, then trims it.
        Pattern p = Pattern.compile("[`~!@#$%^&*()+=|{}':;',//[//].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Null-safe equality: two nulls are equal, and a null against a non-null is not.
     */
    private <T> boolean _equals(T data1, T data2) {
        if (data1 == null) {
            if (data2 != null) {
                return false;
            }
        } else if (!data1.equals(data2)) {
            return false;
        }
        return true;
    }

    private String getServicePath(ServiceKey serviceKey) {
        return SERVICES + PATH_SEPARATOR + serviceKey;
    }

    private String getProvidersPath(ServiceKey key) {
        return getServicePath(key) + PATH_SEPARATOR + "providers";
    }

    @SuppressWarnings("Duplicates")
    private DataPair getDataPair(ServiceKey key) {
        // The suffix pl-<key> goes into the local file name, so each service key has its own
        // backup.
        final String localPathSuffix = "pl" + FILE_SEPARATOR + key;
        // Double-checked lookup: the unlocked get serves existing entries, and the second get
        // under the lock stops two threads from building the same entry.
        DataPair dataPair = dataPairs.get(key);
        if (dataPair == null) {
            synchronized (this) {
                dataPair = dataPairs.get(key);
                if (dataPair == null) {
                    dataPair = new DataPair();
                    String zkPath = getProvidersPath(key);
                    dataPair.node = new ZkNode<String>(zkClient, zkPath, DESERIALIZER, true, false, true);
                    final DataPair fDataPair = dataPair;
                    String nodeData = null;
                    try {
                        // A failed sync arrives as DataException, and the last saved local copy is
                        // then used instead.
                        dataPair.node.sync(false);
                        nodeData = dataPair.node.getData();
                        dataPair.data = decodeProviders(nodeData);
                        dataPair.initialized = true;
                        // Keeps the local copy current, so a later start can still load the
                        // providers when sync fails.
                        saveObjectToLocal(localPathSuffix, nodeData);
                    } catch (DataException de) {
                        logger.warn("Sync " + key + " fail, will try load from local file.", de);
                        try {
                            nodeData = loadObjectFromLocal(localPathSuffix, DESERIALIZER);
                            dataPair.data = decodeProviders(nodeData);
                            dataPair.initialized = true;
                        } catch (Exception e) {
                            logger.error("Exception when Load " + key + " from local file,Sync fail.", e);
                        }
                    } finally {
                        // Runs whether or not the sync or the file load worked, starting from the
                        // loaded data when initialized and from null otherwise.
                        dataPair.node.monitor(!dataPair.initialized ? null : nodeData, new DataListener<String>() {
                            @Override
                            public void dataChanged(String oldData, String newData) {
                                // An uninitialized entry accepts any event, even one whose old and
                                // new data are equal, so the first event after a failed start
                                // fills it.
                                if (!fDataPair.initialized || !_equals(oldData, newData)) {
                                    fDataPair.data = decodeProviders(newData);
                                    fDataPair.initialized = true;
                                    saveObjectToLocal(localPathSuffix, newData);
                                }
                            }
                        }, true);
                        // The entry is published only after the monitor is installed, so threads
                        // past the unlocked get never see it half set up, though it may still be
                        // uninitialized.
                        dataPairs.put(key, dataPair);
                    }
                }
            }
        }
        return dataPair;
    }

    @Override
    public void notifyUnavailable(Provider provider) {

    }

    @Override
    public void shutdown() {
        if (zkClient != null) {
            zkClient.close();
        }
    }

    /**
     * The per-key cache entry: the node, the last decoded list, and whether any data has been
     * loaded. data and initialized are volatile because the monitor callback writes them while
     * getProviders reads them without a lock.
     */
    private static class DataPair {
        private ZkNode<String> node;
        private volatile List<Provider> data;
        private volatile boolean initialized = false;
    }

    /**
     * Turns raw bytes into the provider string through CompressUtils.
     */
    private static class ProvidersDeserializer implements Deserializer<String> {

        @Override
        public String deserialize(byte[] data) {
            return CompressUtils.deserialize(data);
        }
    }

}
