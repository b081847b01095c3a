/*
 * Entry point that accepts an incoming request context and can be shut down.
 */
package com.mivaro.rsf.provider;

public interface RequestHandler {

    public void handle(InRequestContext requestContext);

    public void shutdown();

}
