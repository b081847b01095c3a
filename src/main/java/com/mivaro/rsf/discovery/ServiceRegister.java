/*
 * Contract for registering one provider under a set of service keys.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;

import java.util.Set;

public interface ServiceRegister {
	void register(Provider provider, Set<ServiceKey> serviceKeys);

	void shutdown();
}
