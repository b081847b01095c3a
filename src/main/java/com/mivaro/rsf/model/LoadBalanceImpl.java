package com.mivaro.rsf.model;

import java.io.Serializable;

public class LoadBalanceImpl implements LoadBalance, Serializable {

    private static final long serialVersionUID = 6399927901411647182L;

    private Type type;

    /**
     * Shared round-robin instance used as the default.
     */
    public static LoadBalance DEFAULT = new LoadBalanceImpl(LoadBalance.Type.ROUND_ROBIN);

    public LoadBalanceImpl(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return this.type;
    }

    /**
     * Equal exactly when the types match; two instances with a null type are equal and both hash
     * to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LoadBalanceImpl that = (LoadBalanceImpl)o;

        if (type != that.type) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return type != null ? type.hashCode() : 0;
    }
}
