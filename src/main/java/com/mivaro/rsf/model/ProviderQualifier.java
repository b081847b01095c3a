package com.mivaro.rsf.model;

import com.mivaro.rsf.consumer.Qualification;

import java.util.List;

/**
 * desc 这个接口用于判断 contract, implCode 在 providers 下是否是预期内容
 */
@Deprecated
public interface ProviderQualifier {

    /**
     * @param appCode 应用代码
     * @param contract 契约名字
     * @param implCode 实现代码
     * @return 资质列表
     */
    List<Qualification> qualify(String appCode, String contract, String implCode);
}
