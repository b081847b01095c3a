package com.mivaro.rsf.provider;

import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.ServiceNotFoundException;

/**
 * 服务发布者。
 * 对外提供将服务实现发布成RSF服务的便捷方法。
 *
 */
public abstract class ServicePublisher {
    /** 默认的RSF服务端 */
    private static final ProviderServer defaultServer = new ProviderServerImpl("/scm.properties");

    /**
     * 将服务实现对象{@code serviceImpl}对应的服务发布出去。
     * <p>服务实现类需要标注{@code @Implements}或{@code @Contract}。
     *
     * @param serviceImpl 服务实现对象
     */
    public static void publish(Object serviceImpl)
            throws AnnotationNotFoundException, ServiceNotFoundException, ExportException {
        // All publish methods share one static server, built from /scm.properties when this class
        // is first loaded.
        defaultServer.register(serviceImpl);
    }

    /**
     * 将服务实现对象{@code serviceImpl}对应的服务发布出去。
     * <p>服务实现类不需要标注{@code @Implements}，只要标注{@code @Contract}即可。
     * 需要在{@code implClass}参数中提供所需的元数据。
     *
     * @param serviceImpl 服务实现对象
     * @param implClass 服务实现类的class对象
     */
    public static void publish(Object serviceImpl, Class implClass)
            throws AnnotationNotFoundException, ServiceNotFoundException, ExportException {
        // Metadata is read from implClass rather than from serviceImpl's runtime class.
        defaultServer.register(serviceImpl, implClass);
    }

    /**
     * 根据传入的服务接口和服务实现类标识代码，将服务实现对象{@code serviceImpl}对应的服务发布出去。
     *
     * @param contract 服务接口全限定名称
     * @param implCode 服务实现类标识代码
     * @param serviceImpl 服务实现对象
     */
    public static void publishService(String contract, String implCode, Object serviceImpl)
            throws ServiceNotFoundException, ExportException {
        // The key is given directly, so no @Implement annotation is read. The contract's metadata
        // still comes from the serviceImpl class and the contract interface.
        defaultServer.register(new ServiceKey(contract, implCode), serviceImpl);
    }

    /**
     * 根据传入的服务接口和服务实现类标识代码，将服务实现对象{@code serviceImpl}对应的服务发布出去。
     *
     * @param contract 服务接口全限定名称
     * @param implCode 服务实现类标识代码
     * @param serviceImpl 服务实现对象
     * @param implClass 服务实现类的class对象
     */
    public static void publishService(String contract, String implCode, Object serviceImpl, Class<?> implClass)
            throws ServiceNotFoundException, ExportException {
        defaultServer.register(new ServiceKey(contract, implCode), serviceImpl, implClass);
    }

    /**
     * 启动该发布者对应的默认RSF服务端。
     */
    public static void startServer() {
        defaultServer.start();
    }

    /**
     * 销毁该发布者对应的默认RSF服务端。
     */
    public static void destroy() {
        // Stops the shared server. Every service published through this class goes offline at
        // once.
        defaultServer.stop();
    }

}
