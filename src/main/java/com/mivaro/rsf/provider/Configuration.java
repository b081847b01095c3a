package com.mivaro.rsf.provider;

import com.mivaro.rsf.model.Service;

/**
 * Title: 框架配置内容接口
 */
public interface Configuration {
    /**
     * 是否与配置中心保持连接，包括从配置中心拉取数据和将配置记录上传到配置中心
     */
    boolean connectWithRepository();

    /**
     * 返回本地配置服务默认通讯协议
     */
    String getLocalConfigServiceDefaultCommu();

    /**
     * 返回重复调用校验的Sedis配置项路径
     */
    String getDupInvokeCheckerSedisScmPath();

    /**
     * 注册本地配置服务
     * <p>如果提供与配置中心保持连接接口，并且需要向配置中心记录本机输出服务，应该实现该接口</p>
     */
    boolean registerService(Service configService);
}
