/*
 * Drives one running agent through edits of /quartz/jobconfig.json and checks the scheduler, the
 * state nodes and the TestTarget calls that follow. Each test publishes its jobs next to the
 * harness's start and failover jobs and ends with an empty publish, so the jobs it added are gone
 * before the next test.
 */
package com.zendenor.cqm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zendenor.cqm.agent.listener.IPListener;
import com.zendenor.cqm.agent.servlet.SartQuartzServlet;
import com.zendenor.cqm.common.model.JobDetail;
import com.zendenor.cqm.common.model.JobReport;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;

public class ConfigSyncTest {

	@BeforeClass
	public static void start() throws Exception {
		Agent.start();
	}

	@Test
	public void configEditsAddPauseResumeUpdateAndRemoveAJob() throws Exception {
		JobDetail job = Agent.job("sync", "* * * * * ?", "count", "java.lang.String", "\"sync\"");
		Agent.publish(job);
		// Waiting for a run, plus the pause in waitForRuns, means the state node holds a finished
		// run before nextTime is read.
		Agent.waitForRuns("sync");
		assertNotNull(Agent.state("sync").getString("nextTime"));

		job.setCommand("pause");
		Agent.publish(job);
		Agent.waitForState("sync", "Pause");
		// A paused job is expected to have no triggers left, not just a paused one.
		assertFalse(Agent.scheduled("sync"));
		int runs = TestTarget.runs("sync");
		// 2.5 seconds covers at least two firings of a once-a-second cron, so an unchanged count
		// shows nothing ran.
		Thread.sleep(2500);
		assertEquals(runs, TestTarget.runs("sync"));
		assertEquals("Pause", Agent.state("sync").getString("state"));

		job.setCommand("resume");
		Agent.publish(job);
		Agent.waitForRuns("sync");
		assertNotNull(Agent.waitForState("sync", "OK").getString("nextTime"));

		// With no command, the republished job is an update: only its cron changes, from every
		// second to every second even second.
		job.setCommand(null);
		job.setCronExpression("0/2 * * * * ?");
		Agent.publish(job);
		Agent.waitFor("the new cron", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Index 0 assumes the job still has exactly one trigger after the update.
				return "0/2 * * * * ?".equals(((CronTrigger) Agent.scheduler().getTriggersOfJob("sync",
						Scheduler.DEFAULT_GROUP)[0]).getCronExpression());
			}
		});
		Agent.waitForRuns("sync");

		// Leaving sync out of the config is expected to delete both its state node and its Quartz
		// job.
		Agent.publish();
		Agent.waitFor("sync removed", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Agent.state("sync") == null;
			}
		});
		assertNull(Agent.scheduler().getJobDetail("sync", Scheduler.DEFAULT_GROUP));
	}

	@Test
	public void aJobRunsOnATargetThatIsNoBeanAndNotOnAHostWhoseIpIsPartOfThisOne() throws Exception {
		JobDetail plain = Agent.job("plain", "* * * * * ?", "clear");
		// ArrayList is no Spring bean, so the run can only succeed if the agent falls back to the
		// class itself; clear takes no arguments.
		plain.setTargetObject("java.util.ArrayList");
		JobDetail elsewhere = Agent.job("elsewhere", "* * * * * ?", "count", "java.lang.String", "\"elsewhere\"");
		elsewhere.setIps(IPListener.ipAddr.split(",")[0].substring(1));
		Agent.publish(plain, elsewhere);
		Agent.waitForState("plain", "OK");
		assertFalse(Agent.scheduled("elsewhere"));
		Agent.publish();
	}

	@Test
	public void argumentsReachTheTargetMethod() throws Exception {
		// Arguments come in type and value pairs: bean names the Spring bean by class, the
		// Object[] value is a JSON array, and JobReport is built from a JSON object.
		Agent.publish(Agent.job("arguments", "* * * * * ?", "take", "bean", TestTarget.class.getName(),
				"java.lang.Object[]", "[1,\"two\",3]", JobReport.class.getName(), "{\"lastReportState\":\"OK\"}"));
		Agent.waitFor("the arguments", new Callable<Boolean>() {
			public Boolean call() {
				return TestTarget.received != null;
			}
		});
		// Removing the job before the asserts keeps it from running on into other tests when an
		// assert fails.
		Agent.publish();
		assertSame(SartQuartzServlet.webApplicationContext.getBean(TestTarget.class), TestTarget.received[0]);
		assertArrayEquals(new Object[] { 1, "two", 3 }, (Object[]) TestTarget.received[1]);
		assertEquals("OK", ((JobReport) TestTarget.received[2]).getLastReportState());
	}

	@Test
	public void runStateIsRunningThenOkOrErrorWithItsMessage() throws Exception {
		// holding fires once, three seconds ahead, and blocks in hold on the latch, so its Running
		// state stays visible until the countDown below.
		Agent.publish(Agent.job("holding", Agent.cronAt(System.currentTimeMillis() + 3000), "hold"),
				Agent.job("failing", "* * * * * ?", "fail"));
		Agent.waitForState("holding", "Running");
		TestTarget.release.countDown();
		assertNotNull(Agent.waitForState("holding", "OK").getString("nextTime"));
		JSONObject failed = Agent.waitForState("failing", "Error");
		Agent.publish();
		// The message written to the state node is expected to carry the target exception's text.
		assertTrue(failed.getString("errorMessage"), failed.getString("errorMessage").contains("target failed"));
	}
}
