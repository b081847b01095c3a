/*
 * Contract for provider qualifiers defined at runtime: compile takes qualifier text, register
 * records a service under its key, and getProviderQualifier looks up the qualifier for an
 * invocation.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;

public interface DynamicProviderQualifierRepository {
    
    void compile(String providerQualifierText) throws Exception;
    
    void register(ServiceKey serviceKey, Service service);
    
    ProviderQualifier getProviderQualifier(Invocation invocation);
    
}
