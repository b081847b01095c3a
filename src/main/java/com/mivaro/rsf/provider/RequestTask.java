/*
 * Runnable unit of request work that exposes its request context.
 */
package com.mivaro.rsf.provider;

public interface RequestTask extends Runnable {

    public InRequestContext getRequestContext();

}
