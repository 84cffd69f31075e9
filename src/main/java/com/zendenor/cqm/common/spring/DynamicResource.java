package com.zendenor.cqm.common.spring;

import java.nio.charset.Charset;

import org.springframework.core.io.ByteArrayResource;

/**
 * Resource whose content is the bean XML of a DynamicBean, for XmlBeanDefinitionReader.
 */
public class DynamicResource extends ByteArrayResource {

    public DynamicResource(DynamicBean dynamicBean) {
        // The bytes are UTF-8, so the XML prolog should declare UTF-8 or nothing. The description
        // names this resource in reader errors.
        super(dynamicBean.getBeanXml().getBytes(Charset.forName("UTF-8")), "dynamic bean XML");
    }
}
