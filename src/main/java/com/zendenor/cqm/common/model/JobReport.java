/*
 * Heartbeat payload that ReportStateJob serialises to JSON and writes to a job's ZooKeeper report
 * node.
 */
package com.zendenor.cqm.common.model;

/**
 * ZK 代理状态通知
 */
public class JobReport {
	
	/**
	 * Text timestamp, formatted yyyy-MM-dd HH:mm:ss by ReportStateJob.
	 */
	private String lastReportTime;
	private String lastReportState;

	public String getLastReportTime() {
		return lastReportTime;
	}

	public void setLastReportTime(String lastReportTime) {
		this.lastReportTime = lastReportTime;
	}

	public String getLastReportState() {
		return lastReportState;
	}

	public void setLastReportState(String lastReportState) {
		this.lastReportState = lastReportState;
	}
}
