/*
 * Registers this process's service providers as ephemeral ZooKeeper nodes in one or two legacy
 * path layouts ("providers" and "ps" under each service) and reads other processes' provider lists
 * back. One instance is kept per SCM client; its constructor reads the compatibility flags and,
 * unless both are off, connects and subscribes to session events. addProvider records each
 * provider in meAsProviders and queues the node writes, handleNewSession rewrites them all after a
 * session change, and shutdown deletes them. On the read side, getProvidersPair syncs and watches
 * the child lists of each enabled layout, with a local-disk cache as a fallback. ProvidersImpl
 * merges those lists into Provider objects.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.framework.zookeeper.DataListener;
import com.mivaro.framework.zookeeper.Deserializer;
import com.mivaro.framework.zookeeper.IZkStateListener;
import com.mivaro.framework.zookeeper.ZkChildren;
import com.mivaro.framework.zookeeper.ZkClient;
import com.mivaro.framework.zookeeper.ZkConnection;
import com.mivaro.framework.zookeeper.exception.DataException;
import com.mivaro.framework.zookeeper.exception.ZkNodeExistsException;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ProviderInfo;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.RepositoryException;
import com.mivaro.rsf.serialization.jdk.JavaSerializer;
import com.mivaro.rsf.util.FileCopyUtils;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.MD5Utils;
import com.mivaro.rsf.util.ServerNameGetter;
import com.mivaro.rsf.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own ZooKeeper state listener, so session renewals drive re-registration of the
 * providers this process has announced.
 */
@Deprecated
public class CompatibleZKDiscovery implements IZkStateListener{

    protected static final Logger logger = LoggerFactory.getLogger(CompatibleZKDiscovery.class);

    //不与2.2.X版本兼容
    public static final Boolean NOT_COMPATIBLE_WITH_22X = true;

    public static final String FILE_SEPARATOR = "-";

    /**
     * Root of every path built here; getServicePath hangs the services subtree below it.
     */
    public static final String ROOT = "/rsfV1";

    public static final String PATH_SEPARATOR = "/";

    public static final String SERVICES = ROOT + PATH_SEPARATOR + "services";


    private SCMClientImpl scmClient;
    private ZkClient zkClient;
    private GlobalConfig globalConfig;

    /**
     * Providers announced by this process, grouped by service key; this set is what
     * handleNewSession re-registers and removeProviders deletes.
     */
    protected ConcurrentHashMap<ServiceKey, Set<Provider>> meAsProviders = new ConcurrentHashMap<ServiceKey, Set<Provider>>();

    /**
     * Lazily filled cache of watched child lists per service, populated under a lock on the map
     * itself in getProvidersPair.
     */
    private final Map<ServiceKey, ProvidersPair> providersPairs = new ConcurrentHashMap<ServiceKey, ProvidersPair>();

    /**
     * Guards shutdown so its cleanup runs at most once even if called concurrently.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(false);


    private boolean compatibleWith21x = true;

    private boolean compatibleWith22x = true;

    /**
     * Shared registry of instances keyed by SCM client, so callers with the same client share one
     * ZooKeeper connection.
     */
    private static Map<SCMClientImpl, CompatibleZKDiscovery> INSTANCES = new ConcurrentHashMap<SCMClientImpl, CompatibleZKDiscovery>();

    private static final JavaSerializer SERIALIZER = new JavaSerializer();

    /**
     * Static, so creation is serialized across all SCM clients, not per client.
     */
    private static final Lock lock = new ReentrantLock();



    @Override
    public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
    }

    @Override
    public void handleNewSession() throws Exception {
        // When both layouts are disabled the constructor never created zkClient, so there is
        // nothing to re-register.
        if(!compatibleWith22x && !compatibleWith21x){
            return ;
        }
        logger.info("handleNewSession start execute.");
        // Ephemeral nodes vanish with the old session, so every recorded provider is written
        // again, synchronously inside the callback rather than as a background job.
        for(Map.Entry<ServiceKey, Set<Provider>> entry : meAsProviders.entrySet()){
            ServiceKey serviceKey = entry.getKey();
            Set<Provider> set = entry.getValue();
            for(Provider provider : set){
                //兼容老版本
                addProviderInfoUntilSuccess(serviceKey,provider);
                addProviderUntilSuccess(serviceKey,provider);
            }
        }
        logger.info("handleNewSession end execute.");
    }

    @Override
    public void handleSessionEstablishmentError(Throwable error) throws Exception {
    }


    /**
     * Double-checked lookup: the unlocked read serves the common case, and the read is repeated
     * under the lock so two racing callers cannot both construct an instance for the same client.
     */
    public static CompatibleZKDiscovery getInstance(SCMClientImpl scmClient, GlobalConfig globalConfig){
        CompatibleZKDiscovery instance = INSTANCES.get(scmClient);
        if(instance != null){
            return instance;
        }
        lock.lock();
        try {
            instance = INSTANCES.get(scmClient);
            if(instance != null){
                return instance;
            }
            instance = new CompatibleZKDiscovery(scmClient, globalConfig);
            INSTANCES.put(scmClient, instance);
            return instance;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Any failure here, including a missing ZooKeeper list, surfaces as an RSFException from
     * construction.
     */
    protected CompatibleZKDiscovery(SCMClientImpl scmClient, GlobalConfig globalConfig){
        try {
            this.scmClient = scmClient;
            this.globalConfig = globalConfig;
            Properties properties = globalConfig.parseProperties();
            String value = properties.getProperty("compatible.21x");
            // A missing or empty property means true; otherwise Boolean.valueOf applies, so "TRUE"
            // gives true but "yes" or "1" gives false.
            compatibleWith21x = StringUtils.isNotEmpty(value) ? Boolean.valueOf(value):true; //默认true
            if(NOT_COMPATIBLE_WITH_22X){
                compatibleWith22x = false;
            }else {
                value = properties.getProperty("compatible.22x");
                compatibleWith22x = StringUtils.isNotEmpty(value) ? Boolean.valueOf(value):true; //默认true
            }
            // Returning here leaves zkClient null, which is why every public entry point checks
            // the same two flags first.
            if(!compatibleWith22x && !compatibleWith21x){
                return ;
            }

            String zkList = getZKServerList();
            if (StringUtils.isEmpty(zkList)) {
                throw new Exception("Can not find register.zkList in global configuration.");
            }
            // The connection authenticates with digest credentials built from the trimmed app code
            // and secret key of the SCM client.
            zkClient = new ZkClient(zkList.trim(),
                ZkConnection.digestCredentials(scmClient.getAppCode().trim(), scmClient.getSecretKey().trim()));
            // Subscribing this instance makes handleNewSession run after reconnects.
            zkClient.subscribeStateChanges(this);
        } catch (Exception ex) {
            throw new RSFException(ex);
        }
    }

    protected ZkClient getZkClient(){
        return zkClient;
    }

    private String getZKServerList(){
        Properties properties = globalConfig.parseProperties();
        return properties.getProperty("register.zkList");
    }


    /**
     * Disables the instance, deregisters its own provider nodes and closes the connection.
     */
    public void shutdown(){
        if(!compatibleWith22x && !compatibleWith21x){
            return ;
        }

        if(shutdown.compareAndSet(false, true)){
            if(zkClient != null){
                // Removing the registry entry first means a later getInstance for the same client
                // builds a new instance instead of returning this closing one.
                INSTANCES.remove(this.scmClient);
                try {
                    // Failures while deleting nodes are only logged, so the connection is still
                    // closed.
                    removeProviders();
                }catch (Throwable ex){
                    logger.error("Exception", ex);
                }
                zkClient.close();
            }
        }
    }

    /**
     * Writes the 2.2-layout node for one provider, named by provider.toString() under the
     * service's "ps" path.
     */
    private void addProviderUntilSuccess(ServiceKey key, Provider provider){
        if(!compatibleWith22x){
            return ;
        }
        String providersPath = getProvidersPath(key);
        String path = providersPath + PATH_SEPARATOR + provider.toString();
        try {
            // The node carries no data; its name alone identifies the provider.
            zkClient.createEphemeral(path, ZooDefs.Ids.OPEN_ACL_UNSAFE, 315360000000L);
        }catch (ZkNodeExistsException ex){
            //Node altreay exist ?
            logger.warn("Node " + path+ " has exists.");
            // The node already exists, so its current state is read to decide whether it must be
            // replaced.
            Stat stat = new Stat();
            ZkClient.ReadResult readResult = zkClient.readData(path, stat, 315360000000L);
            // The node disappeared between the failed create and the read, so it is simply created
            // again.
            if(!readResult.existed){
                //正好被删除
                zkClient.createEphemeral(path, ZooDefs.Ids.OPEN_ACL_UNSAFE, 315360000000L);
            }else {
                // A node left by another session, such as this client's expired previous session,
                // would be removed with that session, so it is deleted and recreated under the
                // current one; a node already owned by this session is left alone.
                if(zkClient.getSessionId() != stat.getEphemeralOwner()){
                    zkClient.delete(path, 315360000000L);
                    zkClient.createEphemeral(path, ZooDefs.Ids.OPEN_ACL_UNSAFE, 315360000000L);
                }
            }
        }
        logger.info("Provider {" + provider +"} of service {" + key + "} has write to zookeeper.");
    }

    /**
     * Deletion errors, for example a node that is already gone, are logged and the method still
     * reports removal.
     */
    private void removeProvider(ServiceKey key, Provider provider){
        if(!compatibleWith22x){
            return ;
        }
        String providersPath = getProvidersPath(key);
        String path = providersPath + PATH_SEPARATOR + provider.toString();
        try {
            zkClient.delete(path, 30000L);
        } catch (Exception ex) {
            logger.error("Exception:", ex);
        }
        logger.info("Provider {" + provider + "} of service {" + key + "} has remove from zookeeper.");
    }

    /**
     * Writes the 2.1-layout node, whose name comes from a ProviderInfo built from the provider's
     * schema, host, port and version and whose data holds the version string as UTF-8 bytes via
     * serialize.
     */
    @Deprecated
    private void addProviderInfoUntilSuccess(ServiceKey key, Provider provider){
        if(!compatibleWith21x){
            return ;
        }
        String providersPath = getProviderInfosPath(key);
        ProviderInfo providerInfo = new ProviderInfo(provider.getSchema(), provider.getHost(), provider.getPort(), provider.getVersion());
        String path = providersPath + PATH_SEPARATOR + providerInfo.toString();
        String version = providerInfo.getVersion();
        try {
            zkClient.createEphemeral(path, serialize(version), ZooDefs.Ids.OPEN_ACL_UNSAFE, 315360000000L);
        }catch (ZkNodeExistsException ex){
            //Node altreay exist ?
            logger.warn("Node " + path+ " has exists.");
            Stat stat = new Stat();
            ZkClient.ReadResult readResult = zkClient.readData(path, stat, 315360000000L);
            if(!readResult.existed){
                //正好被删除
                zkClient.createEphemeral(path, serialize(version), ZooDefs.Ids.OPEN_ACL_UNSAFE, 315360000000L);
            }else {
                // Same ownership rule as the 2.2 writer: only a node held by a different session
                // is replaced.
                if(zkClient.getSessionId() != stat.getEphemeralOwner()){
                    zkClient.delete(path, 315360000000L);
                    zkClient.createEphemeral(path, serialize(version), ZooDefs.Ids.OPEN_ACL_UNSAFE, 315360000000L);
                }
            }
        }
        logger.info("ProviderInfo {" + providerInfo +"} of service {" + key + "} has write to zookeeper.");
    }

    /**
     * Builds the same ProviderInfo name as the writer so the node it deletes matches the one that
     * was created.
     */
    @Deprecated
    private void removeProviderInfo(ServiceKey key, Provider provider){
        if(!compatibleWith21x){
            return ;
        }
        String providersPath = getProviderInfosPath(key);
        ProviderInfo providerInfo = new ProviderInfo(provider.getSchema(), provider.getHost(), provider.getPort(), provider.getVersion());
        String path = providersPath + PATH_SEPARATOR + providerInfo.toString();
        try {
            zkClient.delete(path, 30000L);
        } catch (Exception ex) {
            logger.error("Exception:", ex);
        }
        logger.info("ProviderInfo {" + providerInfo + "} of service {" + key + "} has remove from zookeeper.");
    }

    /**
     * Records the provider before queuing the write, so a session change that happens before the
     * job runs still re-registers it.
     */
    public void addProvider(final ServiceKey serviceKey, final Provider provider){
        if(!compatibleWith22x && !compatibleWith21x){
            return ;
        }
        Set<Provider> infos = meAsProviders.get(serviceKey);
        if(infos == null){
            infos = new CopyOnWriteArraySet<Provider>();
            // putIfAbsent settles a race between two callers for a new key, and the loser adopts
            // the winner's set so no provider is lost.
            Set<Provider> existed = meAsProviders.putIfAbsent(serviceKey, infos);
            if(existed != null){
                infos = existed;
            }
        }
        // The set is a CopyOnWriteArraySet, so iteration in handleNewSession or removeProviders is
        // not disturbed by concurrent additions, and a provider equal to one already present is
        // not added twice.
        infos.add(provider);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(compatibleWith21x) {
                    addProviderInfoUntilSuccess(serviceKey, provider);
                }
                if(compatibleWith22x) {
                    addProviderUntilSuccess(serviceKey, provider);
                }
            }
        };
        // The writes run as a background job on the ZooKeeper client, so this method returns
        // before the nodes exist.
        zkClient.addBackgroundJob("addProvider", runnable);
    }

    /**
     * Deletes every recorded node in each enabled layout, then forgets them so a later session
     * change writes nothing.
     */
    protected void removeProviders(){
        if(!compatibleWith22x && !compatibleWith21x){
            return ;
        }
        for(Map.Entry<ServiceKey, Set<Provider>> entry : meAsProviders.entrySet()){
            ServiceKey serviceKey = entry.getKey();
            Set<Provider> set = entry.getValue();
            for(Provider provider : set){
                if(compatibleWith22x) {
                    removeProvider(serviceKey, provider);
                }
                if(compatibleWith21x) {
                    removeProviderInfo(serviceKey, provider);
                }
            }
        }
        meAsProviders.clear();
    }

    /**
     * For example contract "com.x.Foo" with an empty impl code gives
     * "/rsfV1/services/com.x.Foo/impls/default/providers".
     */
    @Deprecated
    protected static String getProviderInfosPath(ServiceKey key){
        return getServicePath(key) + PATH_SEPARATOR + "providers";
    }

    /**
     * The same example gives ".../impls/default/ps".
     */
    protected static String getProvidersPath(ServiceKey key){
        return getServicePath(key) + PATH_SEPARATOR + "ps";
    }

    /**
     * An empty impl code is replaced by "default", so the keys with and without an impl code
     * differ only in that last segment.
     */
    private static String getServicePath(ServiceKey key){
        return SERVICES + PATH_SEPARATOR + key.getContract() + PATH_SEPARATOR + "impls"
                + PATH_SEPARATOR + (StringUtils.isEmpty(key.getImplCode())? "default":key.getImplCode());
    }

    /**
     * Reads objects written by serialize through the shared JavaSerializer and is used to load the
     * cached lists.
     */
    public static class ObjectDeserializer<T> implements Deserializer<T> {

        @Override
        public T deserialize(byte[] data) {
            // An empty file, as left by saveObjectToLocal for a null object, yields null rather
            // than an error.
            if (data == null || data.length == 0) {
                return null;
            }
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                return (T) SERIALIZER.deserialize(stream);
            } catch (Exception e) {
                throw new RSFException("deserialize error.", e);
            }
        }
    }

    /**
     * Strings become raw UTF-8 bytes, not Java-serialized objects, so they suit node data but
     * cannot be read back with ObjectDeserializer.
     */
    public static byte[] serialize(Object object){
        if (object == null) {
            return null;
        }

        try {
            if(object instanceof String){
                String data = (String)object;
                return data.getBytes("UTF-8");
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            SERIALIZER.serialize(baos, object);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RSFException("", e);
        }
    }

    /**
     * Throws when the cache file is absent, which getProvidersPair treats as a failed fallback.
     */
    public <T> T loadObjectFromLocal(String path,Deserializer<T> deserializer) throws Exception{
        String filePath = getLocalFilePath(path);
        File file = new File(filePath);
        if(!file.exists()){
            throw new IOException("LocalFile " + filePath + " is not exist.");
        }
        FileInputStream in = new FileInputStream(file);
        byte[] bytes = FileCopyUtils.copyToByteArray(in);
        return deserializer.deserialize(bytes);
    }

    /**
     * I/O errors are logged, not thrown, so a failed cache write never breaks a sync or a watch
     * callback.
     */
    public <T> void saveObjectToLocal(String path, T object){
        String filePath = getLocalFilePath(path);
        File file = new File(filePath);
        try {
            if(!file.exists()){
                file.createNewFile();
            }
            // A null object still leaves an empty file behind, because the file is created first.
            if(object != null){
                byte[] bytes = serialize(object);
                FileCopyUtils.copy(bytes, file);
            }
        } catch (IOException ex) {
            logger.error("Exception when save object to local.",ex);
        }
    }

    /**
     * The cache file name is an MD5 of app code, SCM server, server name and the given path joined
     * with "-", placed in the user's home directory, so different apps, servers or services do not
     * share a file.
     */
    private String getLocalFilePath(String path){
        SCMConfiguration scmConfiguration = globalConfig.getScmConfiguration();
        String md5 = MD5Utils.getMD5(
                scmConfiguration.getAppCode() + FILE_SEPARATOR +
                        scmConfiguration.getScmServer() + FILE_SEPARATOR +
                        ServerNameGetter.getServerName() + FILE_SEPARATOR +
                        path
        );

        return System.getProperty("user.home") + PATH_SEPARATOR + StringFilter(md5);
    }

    /**
     * Removes every character listed in the class below and trims the result before it becomes a
     * file name.
     */
    private static String StringFilter(String str) throws PatternSyntaxException {
        // 清除掉所有特殊字符
        String regEx = "[`~!@#$%^&*()+=|{}':;',//[//].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }


    /**
     * Compares two lists as multisets: ["b","a"] and ["a","b"] are equal, while ["a","a"] and
     * ["a","b"] are not.
     */
    protected boolean _listEquals(List<String> one, List<String> two){
        if(one == null && two == null){
            return true;
        }
        if(one == null || two == null || one.size() != two.size()){
            return false;
        }
        // Sorting copies keeps the caller's lists, which may be live cached data, in their
        // original order.
        one = new ArrayList<String>(one);
        two = new ArrayList<String>(two);
        Collections.sort(one);
        Collections.sort(two);
        return one.equals(two);
    }


    /**
     * Holds, for one service, the watcher, latest child names and readiness flag for each layout,
     * "info" for 2.1 and "p" for 2.2.
     */
    protected class ProvidersPair{

        ZkChildren infoChildren;
        List<String> infoData;
        /**
         * Volatile because watch callbacks set it on another thread while getProviders reads it.
         */
        volatile boolean infoInitialized = false;

        ZkChildren pChildren;
        List<String> pData;
        volatile boolean pInitialized = false;
    }

    /**
     * Builds the pair at most once per key, and only publishes it to the map after both enabled
     * layouts have synced and been watched, so other callers block on the map lock instead of
     * seeing a half-built pair.
     */
    protected ProvidersPair getProvidersPair(final ServiceKey key){
        ProvidersPair pair = providersPairs.get(key);
        if(pair == null){
            synchronized (providersPairs){
                pair = providersPairs.get(key);
                if(pair == null){

                    pair = new ProvidersPair();

                    if(compatibleWith22x) {
                        final ProvidersPair fPair = pair;

                        //处理rsf-core2.2版本
                        final String path = getProvidersPath(key);
                        // The local cache key per service, such as "providers-" followed by the
                        // service key text, later hashed by getLocalFilePath.
                        final String localPathPostfix = "providers" + FILE_SEPARATOR + key;
                        pair.pChildren = new ZkChildren(zkClient, path);
                        try {
                            // A successful sync also refreshes the disk cache so a later failed
                            // sync can fall back to it.
                            pair.pChildren.sync(false);
                            pair.pData = pair.pChildren.getData();
                            pair.pInitialized = true;
                            //save local
                            saveObjectToLocal(localPathPostfix, pair.pData);
                        } catch (DataException ex) {
                            // When ZooKeeper cannot be read, the last cached list is used; if that
                            // also fails, the layout stays uninitialized and getProviders throws.
                            logger.warn("Sync providers fail,will try load from local,serviceKey is "+key,ex);
                            try {
                                Deserializer<List<String>> deserializer = new ObjectDeserializer<List<String>>();
                                pair.pData = loadObjectFromLocal(localPathPostfix,deserializer);
                                pair.pInitialized = true;
                            } catch (Exception e) {
                                logger.error("Exception when Load " + path + " from local file,Sync fail.",e);
                            }
                        } finally {
                            //monitor
                            pair.pChildren.monitor(!pair.pInitialized ? null : pair.pData, new DataListener<List<String>>() {
                                @Override
                                public void dataChanged(List<String> oldData, List<String> newData) {
                                    // Updates the data and cache when the layout was never
                                    // initialized or the names changed; a pure reorder is ignored.
                                    if (!fPair.pInitialized || !_listEquals(oldData, newData)) {
                                        fPair.pData = newData;
                                        fPair.pInitialized = true;
                                        //save local
                                        saveObjectToLocal(localPathPostfix, fPair.pData);
                                    }
                                }
                            }, true);
                        }
                    }


                    // Same sync, fallback and watch sequence as above, but for the 2.1 "providers"
                    // path and its own cache file.
                    if(compatibleWith21x) {
                        //处理rsf-core2.1...版本(兼容处理)
                        final ProvidersPair fPair = pair;
                        final String path = getProviderInfosPath(key);
                        final String localPathPostfix = "providerInfos" + FILE_SEPARATOR + key;
                        pair.infoChildren = new ZkChildren(zkClient, path);
                        try {
                            pair.infoChildren.sync(false);
                            pair.infoData = pair.infoChildren.getData();
                            pair.infoInitialized = true;
                            //save local
                            saveObjectToLocal(localPathPostfix, pair.infoData);
                        } catch (DataException ex) {
                            logger.warn("Sync providerInfos fail,will try load from local,serviceKey is "+key,ex);
                            try {
                                Deserializer<List<String>> deserializer = new ObjectDeserializer<List<String>>();
                                pair.infoData = loadObjectFromLocal(localPathPostfix,deserializer);
                                pair.infoInitialized = true;
                            } catch (Exception e) {
                                logger.error("Exception when Load " + path + " from local file,Sync fail.",e);
                            }
                        } finally {
                            //monitor
                            pair.infoChildren.monitor(!pair.infoInitialized ? null : pair.infoData, new DataListener<List<String>>() {
                                @Override
                                public void dataChanged(List<String> oldData, List<String> newData) {
                                    if (!fPair.infoInitialized || !_listEquals(oldData, newData)) {
                                        fPair.infoData = newData;
                                        fPair.infoInitialized = true;
                                        //save local
                                        saveObjectToLocal(localPathPostfix, fPair.infoData);
                                    }
                                }
                            }, true);
                        }
                    }
                    providersPairs.put(key, pair);
                }
            }
        }
        return pair;
    }

    /**
     * Fails with RepositoryException when any enabled layout has neither synced nor loaded from
     * cache, rather than returning an empty answer.
     */
    public Providers getProviders (ServiceKey key){
        if(!compatibleWith22x && !compatibleWith21x){
            return EMPTY_PROVIDERS;
        }
        ProvidersPair pair = getProvidersPair(key);
        if(compatibleWith21x) {
            if (!pair.infoInitialized) {
                throw new RepositoryException("Sync fail.");
            }
        }
        if(compatibleWith22x) {
            if (!pair.pInitialized) {
                throw new RepositoryException("Sync fail.");
            }
        }
        // Wraps the lists held by the pair at this moment; later updates replace the fields of the
        // pair, not these references.
        return new ProvidersImpl(pair.infoData, pair.pData);
    }

    /**
     * Returned when both layouts are off; get always yields an empty set.
     */
    private static Providers EMPTY_PROVIDERS = new Providers() {
        @Override
        public Set<Provider> get() {
            return Collections.EMPTY_SET;
        }
    };

    /**
     * Adds a caller's listener beside the cache watch, comparing against the lists held in expect.
     */
    public void monitorProviders(final ServiceKey key, Providers expect, final ProviderListener listener){
        if(!compatibleWith22x && !compatibleWith21x){
            return ;
        }
        //基本情况下，不可能为null
        final ProvidersPair pair = getProvidersPair(key);
        // The cast requires expect to be a ProvidersImpl, as returned by getProviders when a
        // layout is enabled.
        final ProvidersImpl providers = (ProvidersImpl)expect;

        if(compatibleWith22x) {
            pair.pChildren.monitor(providers.pData, new DataListener<List<String>>() {
                @Override
                public void dataChanged(List<String> oldData, List<String> newData) {
                    logger.info("Providers (2.2) of service {} changed,old is {},new is {}.", key, oldData, newData);
                    // A 2.2 change is reported with the pair's current 2.1 list on both sides, so
                    // only the 2.2 part differs between old and new.
                    ProvidersImpl oldP = new ProvidersImpl(pair.infoData, oldData);
                    ProvidersImpl newP = new ProvidersImpl(pair.infoData, newData);
                    listener.onChanged(key, oldP, newP);
                }
            });
        }

        if(compatibleWith21x) {
            pair.infoChildren.monitor(providers.infoData, new DataListener<List<String>>() {
                @Override
                public void dataChanged(List<String> oldData, List<String> newData) {
                    logger.info("Providers (2.1) of service {} changed,old is {},new is {}.", key, oldData, newData);

                    // Likewise a 2.1 change keeps the pair's current 2.2 list fixed on both sides.
                    ProvidersImpl oldP = new ProvidersImpl(oldData, pair.pData);
                    ProvidersImpl newP = new ProvidersImpl(newData, pair.pData);
                    listener.onChanged(key, oldP, newP);
                }
            });
        }
    }

    /**
     * Callback receiving the full merged view before and after a change, not just the changed
     * layout.
     */
    public static interface ProviderListener {

        void onChanged(ServiceKey serviceKey, Providers oldP, Providers newP);
    }

    public static interface Providers{

        Set<Provider> get();
    }

    /**
     * Snapshot of the two name lists whose get rebuilds Provider objects on every call.
     */
    private class ProvidersImpl implements Providers{

        List<String> infoData;
        List<String> pData;

        public ProvidersImpl(List<String> infoData, List<String> pData){
            this.infoData = infoData;
            this.pData = pData;
        }

        /**
         * Parses 2.2 names into Providers, parses 2.1 names with a fixed version "2.1.4", then
         * merges so a 2.2 entry wins for the same schema, host and port.
         */
        @Override
        public Set<Provider> get() {
            Set<Provider> pList = new HashSet<Provider>();
            if(pData != null){
                for(String p: pData){
                    Provider provider = new Provider(p);
                    provider.setSdSchemaVersion(Provider.SD_SCHEMA_220);
                    addProvider(pList, provider);
                }
            }
            Set<ProviderInfo> infoList = new HashSet<ProviderInfo>();
            if(infoData != null){
                for(String p: infoData){
                    infoList.add(new ProviderInfo(p, "2.1.4"));
                }
            }
            return mergeProviders(infoList, pList);
        }

        /**
         * Keeps one provider per schema, host and port; on a clash the later one wins when its
         * createTime is greater or equal, so entries created at 100 and 200 keep the one created
         * at 200.
         */
        private void addProvider(Set<Provider> set, Provider provider){
            Provider existed = null;
            for(Provider p : set) {
                if (p.getSchema().equals(provider.getSchema())
                        && p.getHost().equals(provider.getHost())
                        && p.getPort() == provider.getPort()
                        ) {
                    existed = p;
                    break;
                }
            }
            if(existed == null){
                set.add(provider);
            }else {
                if(provider.getCreateTime() >= existed.getCreateTime()){
                    set.remove(existed);
                    set.add(provider);
                }
            }
        }

        /**
         * A 2.1 entry is added only when no 2.2 entry shares its schema, host and port.
         */
        @Deprecated
        private Set<Provider> mergeProviders(Set<ProviderInfo> infos, Set<Provider> providers){
            //优先使用providers
            Set<Provider> ps = new HashSet<Provider>();
            if(providers != null){
                ps.addAll(providers);
            }
            Set<Provider> set = new HashSet<Provider>();
            set.addAll(ps);
            if(infos != null){
                for(ProviderInfo info: infos){
                    boolean found = false;
                    for(Provider p:ps){
                        if(p.getSchema().equals(info.getSchema()) &&
                                p.getHost().equals(info.getHost()) &&
                                p.getPort() == info.getPort()){
                            found = true;
                            break;
                        }
                    }
                    if(!found){
                        // Converted 2.1 entries carry only schema, host, port and version, with
                        // createTime -1, and are tagged with the 2.1.4 schema version.
                        Provider p = new Provider(info.getSchema(), info.getHost(), info.getPort(), null, null, null, info.getVersion(), -1L);
                        p.setSdSchemaVersion(Provider.SD_SCHEMA_214);
                        set.add(p);
                    }
                }
            }
            return set;
        }
    }
}
