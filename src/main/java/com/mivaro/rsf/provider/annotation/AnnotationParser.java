package com.mivaro.rsf.provider.annotation;

import com.mivaro.rsf.util.MethodIdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取@Contract、@Implement(@Implements)和@Method。
 */
public class AnnotationParser {

    /**
     * 类上的@Contract，没有时返回null。
     */
    public static Contract parseContract(Class<?> clazz) {
        return clazz.getAnnotation(Contract.class);
    }

    /**
     * 类上直接标记的@Implement和@Implements中的全部@Implement。
     */
    public static List<Implement> parseImplements(Class<?> clazz) {
        List<Implement> list = new ArrayList<Implement>();
        Implement implement = clazz.getAnnotation(Implement.class);
        if (implement != null) {
            list.add(implement);
        }
        Implements impls = clazz.getAnnotation(Implements.class);
        if (impls != null) {
            list.addAll(Arrays.asList(impls.value()));
        }
        return list;
    }

    /**
     * 以methodId为键的@Method，不为null。
     */
    public static Map<String, Method> parseMethods(Class<?> clazz) {
        Map<String, Method> methods = new HashMap<String, Method>();
        for (java.lang.reflect.Method m : clazz.getMethods()) {
            Method method = m.getAnnotation(Method.class);
            if (method != null) {
                methods.put(MethodIdUtils.getMethodId(m.getName(), m.getParameterTypes()), method);
            }
        }
        return methods;
    }
}
