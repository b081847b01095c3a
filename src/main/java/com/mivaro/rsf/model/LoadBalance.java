package com.mivaro.rsf.model;

public interface LoadBalance {
    Type getType();

    /**
     * Only random and round-robin exist; LoadBalanceImpl.DEFAULT uses round-robin.
     */
    enum Type {
        RANDOM, ROUND_ROBIN
    }
}
