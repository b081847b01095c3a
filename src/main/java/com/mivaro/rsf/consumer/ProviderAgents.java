package com.mivaro.rsf.consumer;

import java.util.List;

/**
 * All the provider agents under a same service.
 *
 */
public interface ProviderAgents {

	List<ProviderAgent> members();

	/**
	 * match the provider agent by a given condition
	 * 
	 * @param qualification
	 *            the condition
	 * @return matched provider agent list
	 */
	List<ProviderAgent> match(ProviderQualification qualification);

	/**
	 * Called when membership is unchanged but weights may have changed.
	 */
	void refreshMatchCache();
}
