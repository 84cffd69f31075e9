/*
 * Quartz job listener that records a job's state through JobStateService.saveOrUpdateJobState
 * around each execution. It writes Running before the job starts, then OK or Error afterwards.
 * Each record carries the host IP list and the trigger's next fire time formatted as yyyy-MM-dd
 * HH:mm:ss. SartQuartzServlet registers it as a global listener, so it sees every job.
 */
package com.zendenor.cqm.agent.listener;

import com.zendenor.cqm.agent.JobStateService;
import com.zendenor.cqm.common.model.JobState;
import com.zendenor.cqm.common.util.DateUtil;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

public class JobStateListener implements JobListener {

	public JobStateListener() {
		
	}

	@Override
	public String getName() {
		// The name is the fully qualified class name, so every instance of this listener reports
		// the same name to the scheduler.
		return this.getClass().getName();
	}

	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
		JobState jobState = new JobState();
		jobState.setIp(IPListener.ipAddr);
		// The Quartz job name serves as the job id under which state is stored.
		jobState.setJobId(context.getJobDetail().getName());
		Date nextTime = context.getNextFireTime();
		jobState.setNextTime(DateUtil.format(nextTime, "yyyy-MM-dd HH:mm:ss"));
		jobState.setState(JobState.JobStateEnum.Running.toString());

		try {
			// Failures are printed rather than rethrown, so a state-store error does not stop the
			// job from running.
			JobStateService.saveOrUpdateJobState(jobState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A vetoed execution records nothing, so the stored state keeps its previous value.
	 */
	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {

	}

	@Override
	public void jobWasExecuted(JobExecutionContext context,
			JobExecutionException jobException) {

		JobState jobState = new JobState();
		jobState.setIp(IPListener.ipAddr);
		jobState.setJobId(context.getJobDetail().getName());
		Date nextTime = context.getNextFireTime();
		jobState.setNextTime(DateUtil.format(nextTime, "yyyy-MM-dd HH:mm:ss"));
		// Any exception reported by the job turns the state to Error and stores its message.
		if (jobException != null) {
			jobState.setErrorMessage(jobException.getMessage());
			jobState.setState(JobState.JobStateEnum.Error.toString());
		} else {
			jobState.setState(JobState.JobStateEnum.OK.toString());
		}

		try {
			JobStateService.saveOrUpdateJobState(jobState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
