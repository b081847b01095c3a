/*
 * Registers service implementations by turning their annotations, or an explicit ServiceKey, into
 * service metadata. It announces that metadata to the configuration center, confirms the
 * repository knows the service, and then stores the implementation object in a map keyed by
 * ServiceKey. The Object-based register overloads resolve one ServiceKey per @Implement annotation
 * and all funnel into register(ServiceKey, Object, Class), which does the metadata step before
 * storing the object. Lookups read the map through an unmodifiable view, which RequestTaskImpl
 * uses to find the object to invoke.
 */
package com.mivaro.rsf.provider;

import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.ServiceNotFoundException;
import com.mivaro.rsf.provider.annotation.AnnotationParser;
import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Implement;
import com.mivaro.rsf.provider.annotation.Method;
import com.mivaro.rsf.util.ClassUtils;
import com.mivaro.rsf.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务注册接口实现类。
 *
 */
public class ServiceRegistryImpl implements ServiceRegistry {

    private static Logger logger = LoggerFactory.getLogger(ServiceRegistryImpl.class);

    /** 服务实现缓存 */
    private Map<ServiceKey, Object> serviceImplObjects = new HashMap<ServiceKey, Object>();
    /** 服务实现缓存的不可修改视图，返回给调用者以防止其修改对该对象的引用。 */
    private Map<ServiceKey, Object> umServiceImplObjects = Collections.unmodifiableMap(serviceImplObjects);

    /** SCM配置对象 */
    private SCMClient scmClient;
    /** 配置中心 */
    private Configuration configuration;
    /** 配置仓库 */
    private Repository repository;

    /**
     * 构造方法。
     * @param scmClient SCM客户端
     * @param repository 配置仓库
     * @param configuration 配置中心
     */
    public ServiceRegistryImpl(SCMClient scmClient, Repository repository, Configuration configuration) {
        this.scmClient = scmClient;
        this.repository = repository;
        this.configuration = configuration;
    }

    @Override
    public void register(Object serviceImplObject) {
        // Uses the runtime class, so annotations are read from the object's actual class rather
        // than any declared type.
        register(serviceImplObject, serviceImplObject.getClass());
    }

    @Override
    public void register(Object serviceImplObject, Class serviceImplClass) {
        List<Implement> implementList = AnnotationParser.parseImplements(serviceImplClass);
        // A class without @Implement annotations cannot be registered this way. Each annotation
        // found yields a separate registration of the same object.
        if (implementList == null || implementList.isEmpty()) {
            throw new AnnotationNotFoundException("Can not find Implements or Implement annotation in "
                    + serviceImplClass.getName());
        }

        for (Implement implement : implementList) {
            register(serviceImplObject, serviceImplClass, implement);
        }
    }

    @Override
    public void register(ServiceKey serviceKey, Object serviceImplObject) {
        register(serviceKey, serviceImplObject, serviceImplObject.getClass());
    }

    protected void register(ServiceKey serviceKey, Class serviceImplClass) {
        Service service = parseAnnotation(serviceKey, serviceImplClass);

        try {
            logger.info("Start register service " + service);
            // A false return only skips the success log; whether registration proceeds is decided
            // by the repository lookup below.
            if (configuration.registerService(service)) {
                logger.info("Register service " + service + " success.");
            }
        } catch (Exception ex) {
            // 注册到配置中心失败时，只告警，不阻断该服务提供方的服务暴露。
            logger.error("Fail to register service " + service);
        }

        // The repository must already know the service; otherwise ServiceNotFoundException is
        // thrown, and in the three-argument register the object is never stored.
        Service srv = repository.getService(serviceKey);
        if (srv == null) {
            throw new ServiceNotFoundException("No service [" + serviceKey + "] found in repository.");
        }
    }

    protected Service parseAnnotation(ServiceKey serviceKey, Class serviceImplClass) {
        // 检查@Contract
        Class contractClz = null;
        try {
            // If the contract name cannot be loaded as a class, contractClz stays null and the
            // metadata comes only from the implementation class.
            contractClz = ClassUtils.forName(serviceKey.getContract());
        } catch (Exception ex ) {
            // 服务接口可能不是可加载的Java类
            logger.warn("Failed to find class {}.", serviceKey.getContract());
        }

        // 获取@Contract
        Contract ca = AnnotationParser.parseContract(serviceImplClass);
        // A @Contract on the implementation class wins; the interface's @Contract is used only
        // when the class has none.
        if (ca == null && contractClz != null) {
            ca = AnnotationParser.parseContract(contractClz);
        }
        // 获取@Method
        Map<String, Method> methods = new HashMap<String, Method>();
        if (contractClz != null) {
            //contractClz有0个,1个或多个@Method标记
            methods.putAll(AnnotationParser.parseMethods(contractClz));
        }
        //serviceImplClass有0个,1个或多个@Method标记, 覆盖contractClz中的同名@Method标记
        methods.putAll(AnnotationParser.parseMethods(serviceImplClass));
        //组装服务的元数据
        ServiceImpl service = new ServiceImpl(serviceKey.getContract(), serviceKey.getImplCode());
        // The app code comes from the SCM client and the default communication from local
        // configuration, not from annotations.
        service.setAppCode(scmClient.getAppCode());
        service.setDefaultCommunication(configuration.getLocalConfigServiceDefaultCommu());
        service.setContractInfo(ca);
        service.setMethodsInfo(methods);

        return service;
    }

    @Override
    public void register(ServiceKey serviceKey, Object serviceImplObject, Class serviceImplClass) {
        // 注册元数据信息
        register(serviceKey, serviceImplClass);
        // 自己保存对象关系
        serviceImplObjects.put(serviceKey, serviceImplObject);
    }

    protected void register(Object serviceImpl, Class<?> serviceImplClass, Implement implement) {
        //优先使用contractStr指定的contract接口
        String contract = implement.contractStr();
        if (StringUtils.isEmpty(contract)) {
            //其次，使用@Implement中指定的contract class
            Class<?> contractClass = implement.contract();
            if (contractClass == void.class) {
                //再次，如果serviceImpl只实现了一个接口，就绑定接口class
                Class<?>[] allInterfaces = ClassUtils.getAllInterfacesForClass(serviceImplClass);
                if (allInterfaces.length == 1) {
                    contractClass = allInterfaces[0];
                } else {
                    //否则需要通过contract或contactStr显示指定
                    throw new RSFException("Attribute contract or contactStr must be specified in @Implement "
                            + "annotation when more than one interface is implemented by the class " + serviceImplClass);
                }
            }
            // For example, a class implementing only FooService with neither attribute set
            // registers under FooService's fully qualified name.
            contract = contractClass.getName();
        }
        String implCode = implement.implCode();
        //以#开头时，implCode取自同名的系统属性
        if (implCode != null && implCode.startsWith("#")) {
            // For example, implCode "#app.impl" reads the system property app.impl. An unset or
            // empty property throws RSFException, so the service is not registered.
            String propertyName = StringUtils.substringAfter(implCode, "#");
            implCode = System.getProperty(propertyName);
            if (StringUtils.isEmpty(implCode)) {
                throw new RSFException("Can not find system property named " + propertyName);
            }
        }
        // An implCode without # is used as written. Registering the same ServiceKey twice replaces
        // the earlier object in the HashMap.
        ServiceKey serviceKey = new ServiceKey(contract, implCode);

        register(serviceKey, serviceImpl, serviceImplClass);
    }

    @Override
    public Object getRegisteredServiceObject(ServiceKey serviceKey) {
        // Returns null for an unregistered key; RequestTaskImpl turns that null into an
        // RSFException.
        return umServiceImplObjects.get(serviceKey);
    }

    @Override
    public Map<ServiceKey, Object> getRegisteredServiceObjects() {
        // The view is live: later registrations show up through it, but callers cannot modify the
        // map.
        return umServiceImplObjects;
    }

}
