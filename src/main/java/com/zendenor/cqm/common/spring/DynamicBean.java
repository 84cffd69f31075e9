package com.zendenor.cqm.common.spring;

/**
 * Bean definitions to add to the running context, as the XML of a Spring beans document.
 */
public class DynamicBean {

    /**
     * Must not be null, since DynamicResource encodes it to UTF-8 bytes when it is built.
     */
    private String beanXml;

    public String getBeanXml() {
        return beanXml;
    }

    public void setBeanXml(String beanXml) {
        this.beanXml = beanXml;
    }
}
