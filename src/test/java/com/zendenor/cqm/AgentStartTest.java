package com.zendenor.cqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AgentStartTest {

	@Test
	public void startSchedulesThisHostsJobsAndRecordsTheirState() throws Exception {
		Agent.start();
		assertTrue(Agent.scheduled("start"));
		assertEquals("Ready", Agent.startState.getString("state"));
		assertNotNull(Agent.startState.getString("nextTime"));

		assertNotNull(Agent.waitForState("start", "OK").getString("nextTime"));
		assertTrue(TestTarget.runs("start") > 0);
	}
}
