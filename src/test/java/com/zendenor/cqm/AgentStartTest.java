/*
 * Checks that the shared harness schedules and runs this host's start job, and that the agent
 * servlet will not start without its Spring context.
 */
package com.zendenor.cqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendenor.cqm.agent.servlet.SartQuartzServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

public class AgentStartTest {

	@Test
	public void startSchedulesThisHostsJobsAndRecordsTheirState() throws Exception {
		Agent.start();
		assertTrue(Agent.scheduled("start"));
		// Read right after start, before the start job fires ten seconds after the harness began,
		// so its state is still Ready.
		assertEquals("Ready", Agent.startState.getString("state"));
		assertNotNull(Agent.startState.getString("nextTime"));

		assertNotNull(Agent.waitForState("start", "OK").getString("nextTime"));
		assertTrue(TestTarget.runs("start") > 0);
	}

	@Test
	public void startFailsWhenTheAgentCannotLoad() throws Exception {
		// The servlet's static context is restored in finally, so later tests in this JVM still
		// reach the harness agent's beans.
		WebApplicationContext context = SartQuartzServlet.webApplicationContext;
		Server server = new Server();
		// A bare handler has no web.xml; init order 1 loads the servlet at startup, so its failure
		// surfaces in server.start().
		new ServletContextHandler(server, "/").addServlet(SartQuartzServlet.class, "/").setInitOrder(1);
		try {
			server.start();
			fail("started without its Spring context");
		} catch (Exception expected) {
		} finally {
			server.stop();
			SartQuartzServlet.webApplicationContext = context;
		}
	}
}
