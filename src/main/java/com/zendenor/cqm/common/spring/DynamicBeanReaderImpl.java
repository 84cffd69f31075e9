/*
 * Registers extra bean definitions into the running Spring context. Spring first passes in the
 * context through setApplicationContext. The @PostConstruct init then builds an XML definition
 * reader over that context's bean factory. Each loadBean call wraps the DynamicBean in a
 * DynamicResource, parses its XML into the factory and logs the time taken in milliseconds.
 */
package com.zendenor.cqm.common.spring;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.ResourceEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 动态加载Bean
 */
public class DynamicBeanReaderImpl implements DynamicBeanReader,
        ApplicationContextAware {

    private static final Log logger = LogFactory
            .getLog(DynamicBeanReaderImpl.class);
    /**
     * Stays null until Spring calls setApplicationContext, which happens before init runs.
     */
    private ConfigurableApplicationContext applicationContext = null;
    private XmlBeanDefinitionReader beanDefinitionReader;

    @PostConstruct
    public void init() {
        // The cast requires a bean factory that is also a BeanDefinitionRegistry, so parsed
        // definitions land in the live factory.
        beanDefinitionReader = new XmlBeanDefinitionReader(
                (BeanDefinitionRegistry) applicationContext.getBeanFactory());
        // Lets DTD and schema references in the XML resolve through the context's own resource
        // loading.
        beanDefinitionReader.setEntityResolver(new ResourceEntityResolver(applicationContext));
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    @Override
    public void loadBean(DynamicBean dynamicBean) {
        long startTime = System.currentTimeMillis();
        // Throws if the XML cannot be parsed, and in that case the timing line below is not
        // logged.
        beanDefinitionReader.loadBeanDefinitions(new DynamicResource(dynamicBean));
        logger.info("初始化bean【" + dynamicBean.getBeanXml() + "】耗时" + (System.currentTimeMillis() - startTime) + "毫秒。");
    }
}
