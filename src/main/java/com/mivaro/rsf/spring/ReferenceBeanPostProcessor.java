/*
 * Injects remote service objects into beans wherever a field or a one-argument method carries
 * @Reference. This happens while Spring populates properties. postProcessPropertyValues walks the
 * bean's class and each superclass below Object, resolves every annotation through findService,
 * and writes the result by reflection. The other callbacks pass beans through unchanged.
 * findService derives a contract name from the annotation or the target type, then fetches either
 * a ServiceAgent or a typed service from the ConsumerContext for the configured properties file.
 */
package com.mivaro.rsf.spring;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.consumer.ConsumerContext;
import com.mivaro.rsf.consumer.ConsumerContextFactory;
import com.mivaro.rsf.consumer.ServiceAgent;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.StringUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class ReferenceBeanPostProcessor
        implements InstantiationAwareBeanPostProcessor, MergedBeanDefinitionPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName) throws BeansException {
        // Returning null lets Spring create the bean normally instead of using a substitute
        // object.
        return null;
    }

    @Override
    public boolean postProcessAfterInstantiation(Object bean, String beanName) throws BeansException {
        // Returning true keeps property population enabled, which is what makes Spring call
        // postProcessPropertyValues below.
        return true;
    }

    @Override
    public PropertyValues postProcessPropertyValues(PropertyValues pvs, PropertyDescriptor[] pds, Object bean,
            String beanName) throws BeansException {

        Class<?> beanClass = bean.getClass();
        // getDeclaredFields and getDeclaredMethods cover only one class, so the loop climbs the
        // hierarchy. This reaches inherited private members and stops before Object.
        do {
            for (Field field : beanClass.getDeclaredFields()) {
                Reference reference = field.getAnnotation(Reference.class);
                if (reference != null) {
                    Object service = findService(reference, field.getType());
                    // Needed so private or non-public fields can be written.
                    ReflectionUtils.makeAccessible(field);
                    try {
                        field.set(bean, service);
                    } catch (Throwable ex) {
                        // Any failure, including a service whose type does not match the field, is
                        // reported as a creation failure of this bean.
                        throw new BeanCreationException(beanName, "Injection of reference dependencies failed", ex);
                    }
                }
            }
            for (Method method : beanClass.getDeclaredMethods()) {
                Reference reference = method.getAnnotation(Reference.class);
                // A superclass method that the bean's class overrides is skipped, so an overridden
                // method is injected at most once, and only when the overriding method itself
                // carries @Reference.
                if (null != reference && method.equals(ClassUtils.getMostSpecificMethod(method, bean.getClass()))) {
                    // This check comes before the lookup, and its IllegalStateException propagates
                    // unwrapped.
                    if (method.getParameterTypes().length != 1) {
                        throw new IllegalStateException(
                                "The method " + method.getName() + " should have one parameter only.");
                    }
                    Object service = findService(reference, method.getParameterTypes()[0]);
                    ReflectionUtils.makeAccessible(method);
                    try {
                        method.invoke(bean, service);
                    } catch (Throwable ex) {
                        throw new BeanCreationException(beanName, "Injection of reference dependencies failed", ex);
                    }
                }
            }
            beanClass = beanClass.getSuperclass();
        } while (beanClass != null && beanClass != Object.class);

        // Injection is done directly on the bean, so the property values pass through untouched.
        return pvs;
    }

    @Override
    public void postProcessMergedBeanDefinition(RootBeanDefinition beanDefinition, Class<?> beanType,
            String beanName) {
        // Do nothing now.
    }

    /**
     * An explicit contractName wins, and naming a contract class as well is an error. Otherwise a
     * contract class supplies its name, and failing that the injection type does, though never for
     * ServiceAgent. For example, a field of type T annotated with only implCode="v2" looks up
     * ServiceKey(T.getName(), "v2") through getService.
     */
    private Object findService(Reference reference, Class<?> serviceType) {
        // Retrieve contractName from the annotation
        String contractName = reference.contractName();
        Class<?> contract = reference.contract();
        if (contractName.length() == 0) {
            // if contract specified, use its class name
            if (contract != void.class) {
                contractName = contract.getName();
            }
        } else {
            // contract and contractName shouldn't be specified together
            if (contract != void.class) {
                throw new RSFException("Contract and contractName shouldn't be specified together.");
            }
        }
        // Retrieve scmPropertiesFile from reference
        String scmPropertiesFile = reference.scmPropertiesFile();
        // An explicitly empty value falls back to the same file as the annotation's default.
        if (StringUtils.isEmpty(scmPropertiesFile)) {
            scmPropertiesFile = "/scm.properties";
        }

        Object service = null;
        // serviceType is ServiceAgent, contractName is required
        if (serviceType == ServiceAgent.class) {
            if (contractName.length() == 0) {
                throw new RSFException("Either contract or contractName should be specified.");
            }
            ConsumerContext context = ConsumerContextFactory.getConsumerContext(scmPropertiesFile);
            // implCode defaults to the empty string when the annotation does not set it.
            ServiceKey serviceKey = new ServiceKey(contractName, reference.implCode());
            service = context.getServiceAgent(serviceKey);
        } else {
            // serviceType is interface
            if (contractName.length() != 0) {
                // At this point a non-void contract means the name came from the contract class,
                // so the class must be assignable to the injection target's type.
                if (contract != void.class) {
                    if (!serviceType.isAssignableFrom(contract)) {
                        throw new IllegalStateException("Illegal contract in @Reference annotation.");
                    }
                }
            } else {
                // use serviceType as contractName
                contractName = serviceType.getName();
            }
            ConsumerContext context = ConsumerContextFactory.getConsumerContext(scmPropertiesFile);
            ServiceKey serviceKey = new ServiceKey(contractName, reference.implCode());
            service = context.getService(serviceKey);
        }
        return service;
    }

}
