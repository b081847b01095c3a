/*
 * Contract for a registry of execution contexts keyed by string id.
 */
package com.mivaro.rsf.consumer;

public interface ExecutionContextContainer {

    void add(ExecutionContext context);

    void remove(String id);

    ExecutionContext get(String id);

}
