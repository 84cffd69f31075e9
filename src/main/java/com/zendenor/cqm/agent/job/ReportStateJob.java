/*
 * For every job name registered in the Quartz scheduler, writes a JSON heartbeat (current time and
 * state "OK") to that job's ZooKeeper report node, tagged with the host IP list that IPListener
 * collected at startup. Groups are walked first, then the job names inside each group. Each job's
 * write has its own try block, so one failure is logged and the loop moves on. A
 * SchedulerException while listing groups or names ends the whole pass.
 */
package com.zendenor.cqm.agent.job;

import com.alibaba.fastjson.JSON;
import com.zendenor.cqm.agent.JobStateService;
import com.zendenor.cqm.agent.SchedulerCtrl;
import com.zendenor.cqm.agent.listener.IPListener;
import com.zendenor.cqm.common.model.JobReport;
import com.zendenor.cqm.common.util.DateUtil;
import com.zendenor.cqm.common.zk.ZKClientUtil;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.stereotype.Service;

/**
 * ZK报告节点在线状态
 */
@Service
public class ReportStateJob {
	private static final Logger logger = Logger.getLogger(JobStateService.class);
	
	public void run() {
		logger.info("ReportStateJob is running......");
		Scheduler scheduler = SchedulerCtrl.getSchedulerFactoryBeanFromSpringFactory().getScheduler();
		try {
			String[] jobGroupNames = scheduler.getJobGroupNames();
			// With no job groups there is nothing to report, so no node is written.
			if (null == jobGroupNames || jobGroupNames.length <= 0) {
				return;
			}
			for (int i = 0; i < jobGroupNames.length; i++) {
				String groupName = jobGroupNames[i];
				String[] jobNames = scheduler.getJobNames(groupName);
				if (null == jobNames || jobNames.length <= 0) {
					continue;
				}
				for (int j = 0; j < jobNames.length; j++) {
					try {
						// For a job named "syncOrders" this gives
						// "/quartz/jobstate/syncOrders/report".
						String reportFileName = "/quartz/jobstate/" + jobNames[j] + "/report";
						
						JobReport report = new JobReport();
						report.setLastReportTime(DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
						report.setLastReportState("OK");
						
						byte[] data = JSON.toJSONString(report).getBytes("UTF-8");
						// The IP list is passed alongside the path, and the payload is the UTF-8
						// bytes of JSON such as {"lastReportState":"OK","lastReportTime":"..."}.
						ZKClientUtil.setData(reportFileName, IPListener.ipAddr, data);
					} catch (Exception e) {
						logger.error("", e);
					}
				}
			}
		} catch (SchedulerException e) {
			// Reached only when the scheduler cannot list groups or job names, so no further nodes
			// are written in this pass.
			e.printStackTrace();
		}
	}
}
