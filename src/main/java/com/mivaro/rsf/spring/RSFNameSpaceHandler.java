/*
 * Maps two custom XML elements, servicesPublish and servicesReference, to parsers. Each parser
 * registers a single infrastructure bean under a fixed name: the services publisher listener for
 * one, the reference post-processor for the other. Repeating either element is harmless because
 * each parser checks the registry before registering.
 */
package com.mivaro.rsf.spring;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class RSFNameSpaceHandler extends NamespaceHandlerSupport {

    /**
     * Spring calls this once when the namespace is resolved, binding each element's local name to
     * its parser.
     */
    public void init() {
        registerBeanDefinitionParser("servicesPublish", new ServicesPublishBeanDefinitionParser());
        registerBeanDefinitionParser("servicesReference", new ServicesReferencesBeanDefinitionParser());
    }

    class ServicesPublishBeanDefinitionParser implements BeanDefinitionParser {

        /**
         * The fixed name serves both as the registered bean's id and as the marker checked on
         * later parses.
         */
        static final String BEAN_NAME = "rsf.servicesPublish";

        /**
         * Only need one instance of BeanContainerServicesPublisher
         */
        public BeanDefinition parse(Element element, ParserContext parserContext) {
            // A second servicesPublish element finds this name already present and registers
            // nothing.
            if (!parserContext.getRegistry().containsBeanDefinition(BEAN_NAME)) {
                RootBeanDefinition def = new RootBeanDefinition();
                def.setBeanClassName(BeanContainerServicesPublisher.class.getName());
                parserContext.registerBeanComponent(new BeanComponentDefinition(def, BEAN_NAME));
            }
            // Returning null is enough because the bean is registered directly with the parser
            // context, and no definition stands for the element itself.
            return null;
        }

    }

    class ServicesReferencesBeanDefinitionParser implements BeanDefinitionParser {

        /**
         * This name plays the same role as the publish parser's name, so only one
         * ReferenceBeanPostProcessor is ever registered through this element.
         */
        static final String BEAN_NAME = "rsf.servicesReference";

        /**
         * Only need one instance of ReferenceBeanPostProcessor
         */
        public BeanDefinition parse(Element element, ParserContext parserContext) {
            if (!parserContext.getRegistry().containsBeanDefinition(BEAN_NAME)) {
                RootBeanDefinition def = new RootBeanDefinition();
                def.setBeanClassName(ReferenceBeanPostProcessor.class.getName());
                parserContext.registerBeanComponent(new BeanComponentDefinition(def, BEAN_NAME));
            }
            return null;
        }

    }

}
