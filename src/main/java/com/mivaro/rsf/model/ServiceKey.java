/*
 * Identifies a service by its contract and implementation code, and treats an empty implCode as
 * "default" in its string form, equality and hash code alike. Keys built with a null, empty or
 * "default" implCode are therefore interchangeable, and fromString reads back the
 * "contract/implCode" text that toString writes.
 */
package com.mivaro.rsf.model;

import com.mivaro.rsf.util.StringUtils;

import java.io.Serializable;

/**
 * Service的键
 *
 */
public class ServiceKey implements Serializable {

    private static final long serialVersionUID = 266334452680152115L;

    public static final String DEFAULT_IMPL_CODE = "default";

    private String contract;

    private String implCode;

    public ServiceKey(String contract, String implCode) {
        this.contract = contract;
        this.implCode = implCode;
    }

    /**
     * Takes the first two parts of the split and ignores any beyond them; input that splits into
     * fewer than two parts throws when it is indexed.
     */
    public static ServiceKey fromString(String serviceKeyStr) {
        String[] array = StringUtils.split(serviceKeyStr, "/");
        return new ServiceKey(array[0], array[1]);
    }

    public String getContract() {
        return contract;
    }

    public String getImplCode() {
        return implCode;
    }

    public static String getKeyStr(String contract, String implCode) {
        // For example, getKeyStr("Order", null) and getKeyStr("Order", "") both yield
        // "Order/default".
        return contract + "/" + (StringUtils.isEmpty(implCode) ? DEFAULT_IMPL_CODE : implCode);
    }

    @Override
    public String toString() {
        return getKeyStr(contract, implCode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceKey that = (ServiceKey) o;
        // Normalizing both sides first makes new ServiceKey("A", null) equal to new
        // ServiceKey("A", "default").
        String thisImplCode = StringUtils.isEmpty(implCode) ? DEFAULT_IMPL_CODE : implCode;
        String thatImplCode = StringUtils.isEmpty(that.implCode) ? DEFAULT_IMPL_CODE : that.implCode;

        if (contract != null ? !contract.equals(that.contract) : that.contract != null)
            return false;
        if (!thisImplCode.equals(thatImplCode)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = contract != null ? contract.hashCode() : 0;
        // 与equals一致，空的implCode按默认值计算
        String ic = StringUtils.isEmpty(implCode) ? DEFAULT_IMPL_CODE : implCode;
        result = 31 * result + ic.hashCode();
        return result;
    }
}
