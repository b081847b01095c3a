/*
 * Holds one Serializer per serialization kind in a ConcurrentHashMap keyed by the kind's constant
 * name. It is preloaded with the Hessian, JSON, Kryo and Java serializers. Lookups return the
 * registered instance, so each serializer is shared by all callers.
 */
package com.mivaro.rsf.serialization;

import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.serialization.hessian.HessianSerializer;
import com.mivaro.rsf.serialization.jdk.JavaSerializer;
import com.mivaro.rsf.serialization.json.JsonSerializer;
import com.mivaro.rsf.serialization.kryo.KryoSerializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerializerFactory {
    
    private Map<String, Serializer> map = new ConcurrentHashMap<String, Serializer>();
    
    public SerializerFactory() {
        register(new HessianSerializer());
        register(new JsonSerializer());
        register(new KryoSerializer());
        register(new JavaSerializer());
        
    }
    
    /**
     * 注册序列器
     * @param serializer
     */
    public void register(Serializer serializer) {
        Serialization serialization = serializer.getSerialization();
        // Registering a second serializer for the same kind replaces the first.
        map.put(serialization.name(), serializer);
    }
    
    
    /**
     * 获取序列化器
     * @param serialization
     * @return
     */
    public Serializer getSerializer(Serialization serialization) {
        
        Serializer serializer = map.get(serialization.name());
        if (serializer != null) {
            return serializer;
        }
        
        // An unknown kind fails with IllegalArgumentException instead of returning null.
        throw new IllegalArgumentException("Unsupported serialization" + serialization.name() + ".");
    }
}
