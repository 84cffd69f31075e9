/*
 * Contract for registering Spring beans from a DynamicBean at runtime.
 */
package com.zendenor.cqm.common.spring;

/**
 * 动态加载Bean
 */
public interface DynamicBeanReader {
	void loadBean(DynamicBean dynamicBean);
}
