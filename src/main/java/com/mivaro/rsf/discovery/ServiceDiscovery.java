/*
 * Contract for looking up providers per service key, subscribing to their changes, flagging one
 * provider unavailable and shutting down.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;

import java.util.List;

public interface ServiceDiscovery {
	List<Provider> getProviders(ServiceKey serviceKey);
	
	void subscribe(ServiceKey serviceKey, List<Provider> providers,Listener listener);

	void setBusinessActivityManager(BusinessActivityManager businessActivityManager);

	void notifyUnavailable(Provider provider);

	void shutdown();
}
