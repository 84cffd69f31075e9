/*
 * Contract for loading the Quartz job configuration kept in ZooKeeper.
 */
package com.zendenor.cqm.agent;

public interface IZPQuartzService
{

	/**
	 * 从zk中读取quartz的job配置信息
	 * 
	 */
	public void loadQuartzConfigFromZk();

}
