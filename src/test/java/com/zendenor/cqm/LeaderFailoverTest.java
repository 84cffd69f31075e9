/*
 * Checks that a single-machine job runs here only while its leader node under /quartz/leaders
 * holds this host's address, that taking over clears the old leader's state nodes, and that config
 * reloads keep a led job and drop one left without a leader. The harness set failover's leader to
 * another host before the agent started.
 */
package com.zendenor.cqm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendenor.cqm.agent.listener.IPListener;
import com.zendenor.cqm.common.model.JobDetail;
import com.zendenor.cqm.common.zk.ZKClientUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LeaderFailoverTest {

	@Test
	public void singleMachineJobFollowsItsLeaderThereAndBack() throws Exception {
		Agent.start();
		// failover's leader is still OTHER_HOST, so this host neither schedules it nor writes its
		// state.
		assertFalse(Agent.scheduled("failover"));
		assertNull(Agent.state("failover"));

		// The leader is written before the job is published, so the job can run as soon as the
		// config arrives.
		setLeader("leading", IPListener.ipAddr);
		JobDetail leading = Agent.job("leading", "* * * * * ?", "count", "java.lang.String", "\"leading\"");
		leading.setMultimachine(false);
		Agent.publish(leading);
		Agent.waitForRuns("leading");

		// Stale state and report nodes of the other host, which this host is expected to delete
		// once it leads.
		ZKClientUtil.setData("/quartz/jobstate/failover", Agent.OTHER_HOST, "{}".getBytes("UTF-8"));
		ZKClientUtil.setData("/quartz/jobstate/failover/report", Agent.OTHER_HOST, "{}".getBytes("UTF-8"));
		setLeader("failover", IPListener.ipAddr);
		Agent.waitForState("failover", "OK");
		Agent.waitForRuns("failover");
		assertNull(Agent.read("/quartz/jobstate/failover", Agent.OTHER_HOST));
		assertNull(Agent.read("/quartz/jobstate/failover/report", Agent.OTHER_HOST));

		// Handing the leader back is expected to unschedule the job here and remove this host's
		// state node.
		setLeader("failover", Agent.OTHER_HOST);
		Agent.waitFor("failover to leave this host", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !Agent.scheduled("failover") && Agent.state("failover") == null;
			}
		});

		setLeader("failover", IPListener.ipAddr);
		Agent.waitForState("failover", "OK");
		Agent.waitForRuns("failover");

		leading.setDescription("edited");
		Agent.publish(leading);
		// Two seconds let the config reload happen; a reload must not drop failover while this
		// host still leads it.
		Thread.sleep(2000);
		assertTrue(Agent.scheduled("failover"));
		Agent.waitForRuns("failover");
		assertNotNull(Agent.state("failover"));
	}

	@Test
	public void aJobKeptThroughAReloadWithoutItsLeaderIsRemovedWithTheConfig() throws Exception {
		Agent.start();
		setLeader("orphan", IPListener.ipAddr);
		JobDetail orphan = Agent.job("orphan", "* * * * * ?", "count", "java.lang.String", "\"orphan\"");
		orphan.setMultimachine(false);
		Agent.publish(orphan);
		Agent.waitForRuns("orphan");

		// orphan now has no leader node, yet stays in the config through the next publish.
		ZKClientUtil.deleteData("/quartz/leaders/orphan/leader");
		Agent.publish(orphan, Agent.job("marker", "* * * * * ?", "count", "java.lang.String", "\"marker\""));
		// A run of marker shows the second publish has been applied before the config is emptied.
		Agent.waitForRuns("marker");
		Agent.publish();
		Agent.waitFor("orphan removed", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !Agent.scheduled("orphan") && Agent.state("orphan") == null;
			}
		});
	}

	/**
	 * The leader node holds the address as UTF-8 bytes.
	 */
	private static void setLeader(String jobId, String ip) throws Exception {
		ZKClientUtil.setData("/quartz/leaders/" + jobId, "leader", ip.getBytes("UTF-8"));
	}
}
