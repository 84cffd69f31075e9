/*
 * Bean of one job's state on one host, written as JSON; the tests read its state, nextTime and
 * errorMessage fields back from ZooKeeper.
 */
package com.zendenor.cqm.common.model;

/**
 * State of one job on one host, written as JSON to /quartz/jobstate/&lt;jobId&gt;/&lt;ip&gt;.
 */
public class JobState {

	public enum JobStateEnum {
		Ready, Pause, Running, OK, Error
	}

	private String jobId;
	private String ip;
	private String nextTime;
	/**
	 * A plain String, not JobStateEnum; the tests expect it to hold Ready, Pause, Running, OK or
	 * Error, the names in that enum.
	 */
	private String state;
	private String errorMessage;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getNextTime() {
		return nextTime;
	}

	public void setNextTime(String nextTime) {
		this.nextTime = nextTime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
