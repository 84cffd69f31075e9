/*
 * Writes and deletes per-machine job state in ZooKeeper under /quartz/jobstate. A state is
 * serialized to JSON with fastjson, encoded as UTF-8 and stored for its job id and machine ip.
 * Removal clears both that machine's state node and its entry under the job's report child.
 */
package com.zendenor.cqm.agent;

import com.alibaba.fastjson.JSON;
import com.zendenor.cqm.common.model.JobState;
import com.zendenor.cqm.common.zk.ZKClientUtil;

import org.apache.log4j.Logger;

public class JobStateService
{
	private static final Logger logger = Logger.getLogger(JobStateService.class);

	public static final String jobstatePath = "/quartz/jobstate";

	/**
	 * 
	 * 作业状态保存到 zk
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：描述作业状态
	 * 
	 * @param jobState
	 * @throws Exception
	 * 
	 */
	public static void saveOrUpdateJobState(JobState jobState) throws Exception
	{
		String fullFileName = jobstatePath + "/" + jobState.getJobId();
		byte[] data = JSON.toJSONString(jobState).getBytes("UTF-8");
		ZKClientUtil.setData(fullFileName, jobState.getIp(), data);
	}

	/**
	 * 
	 * 删除作业状态
	 * <p>
	 * 项目：cqm-agent
	 * 
	 * @param jobId
	 * @param ip
	 * @throws Exception
	 * 
	 */
	public static void removeJobState(String jobId, String ip) throws Exception
	{
		// Both deletes are per ip, so the state and report that other machines hold for the same
		// job stay in place.
		String jobStateFileName = jobstatePath + "/" + jobId + "/" + ip;
		ZKClientUtil.deleteData(jobStateFileName);

		String reportFileName = jobstatePath + "/" + jobId + "/report/" + ip;
		ZKClientUtil.deleteData(reportFileName);

	}

}
