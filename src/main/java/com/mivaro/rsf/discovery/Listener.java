package com.mivaro.rsf.discovery;

import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;

import java.util.List;

/**
 * Callback for provider changes. Implementations must handle a null provider list.
 */
public interface Listener {

    /**
     *
     * @param serviceKey
     * @param providers may be null means that provider not found
     */
    void onChange(ServiceKey serviceKey, List<Provider> providers);

}
