package com.mivaro.rsf.consumer.balance;

/**
 * Base for load balancers that hold another LoadBalancer, stored by setOriginal.
 */
public abstract class CustomLoadBalancer implements LoadBalancer {

    protected LoadBalancer original;

    public void setOriginal(LoadBalancer original) {
        this.original = original;
    }
}
