package com.zendenor.cqm;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zendenor.cqm.agent.SchedulerCtrl;
import com.zendenor.cqm.agent.listener.IPListener;
import com.zendenor.cqm.common.model.Argument;
import com.zendenor.cqm.common.model.JobDetail;
import com.zendenor.cqm.common.zk.ZKClientUtil;
import com.zendenor.cqm.common.zk.ZkConfigUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.quartz.Scheduler;

/**
 * Test harness: one in-process ZooKeeper at the address of the test zk.properties and one agent
 * webapp (src/main/webapp, web.xml included) under Jetty, started once per JVM.
 */
public final class Agent {

	/** Address of another host, never one of this machine's. */
	public static final String OTHER_HOST = "203.0.113.254";

	/**
	 * Taken when the class loads. The start job fires 10 s after this, which gives the webapp time
	 * to start and write Ready first.
	 */
	private static final long startedAt = System.currentTimeMillis();

	private static Server server;

	/** State of the start job as read right after the webapp started. */
	public static JSONObject startState;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		String[] zkHost = new ZkConfigUtil().getZkProperties().getProperty("zk_host").split(":");
		File dataDir = Files.createTempDirectory("zookeeper").toFile();
		NIOServerCnxnFactory cnxnFactory = new NIOServerCnxnFactory();
		cnxnFactory.configure(new InetSocketAddress(zkHost[0], Integer.parseInt(zkHost[1])), 100);
		// Tick of 2000 ms. One temp directory holds both the snapshots and the log.
		cnxnFactory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));

		// Another host leads the failover job before the agent starts, so that job begins
		// unscheduled here.
		ZKClientUtil.setData("/quartz/leaders/failover", "leader", OTHER_HOST.getBytes("UTF-8"));
		// The config is written before the webapp starts, so the agent finds it at startup.
		publish();
		// Port 0 takes any free port.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the webapp share these classes, so statics such as
		// TestTarget's counts are the ones the tests read.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		startState = state("start");
	}

	/**
	 * Writes /quartz/jobconfig.json with the jobs there from the start (a multimachine job "start"
	 * firing once, ten seconds after the harness started, and a single-machine job "failover"),
	 * followed by the given jobs.
	 */
	public static void publish(JobDetail... jobs) throws Exception {
		// Each publish replaces the whole config. A job left out is removed, so tests end with
		// publish().
		JobDetail failover = job("failover", "* * * * * ?", "count", "java.lang.String", "\"failover\"");
		failover.setMultimachine(false);
		List<JobDetail> list = new ArrayList<JobDetail>();
		list.add(job("start", cronAt(startedAt + 10000), "count", "java.lang.String", "\"start\""));
		list.add(failover);
		list.addAll(Arrays.asList(jobs));
		ZKClientUtil.setData("/quartz", "jobconfig.json", JSON.toJSONString(list).getBytes("UTF-8"));
	}

	/** A cron expression that fires once a day, at the given time. */
	public static String cronAt(long millis) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		// For example, 14:05:30 gives "30 5 14 * * ?", read in the default time zone.
		return time.get(Calendar.SECOND) + " " + time.get(Calendar.MINUTE) + " " + time.get(Calendar.HOUR_OF_DAY)
				+ " * * ?";
	}

	/**
	 * A multimachine job of this host on TestTarget; each argument is a type and a value.
	 */
	public static JobDetail job(String id, String cron, String method, String... arguments) {
		JobDetail job = new JobDetail();
		job.setId(id);
		job.setIps("127.0.0.1");
		job.setCronExpression(cron);
		job.setTargetObject(TestTarget.class.getName());
		job.setTargetMethod(method);
		job.setMultimachine(true);
		List<Argument> list = new ArrayList<Argument>();
		// Arguments come in type/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < arguments.length; i += 2) {
			Argument argument = new Argument();
			argument.setArgumentType(arguments[i]);
			argument.setArgumentValue(arguments[i + 1]);
			list.add(argument);
		}
		job.setArguments(list);
		return job;
	}

	public static Scheduler scheduler() {
		return SchedulerCtrl.getSchedulerFactoryBeanFromSpringFactory().getScheduler();
	}

	public static boolean scheduled(String jobId) throws Exception {
		// True only while the job has a trigger in the default group. A paused job has none.
		return scheduler().getTriggersOfJob(jobId, Scheduler.DEFAULT_GROUP).length > 0;
	}

	/** The JSON of path/fileName in ZooKeeper, or null where there is no such node. */
	public static JSONObject read(String path, String fileName) throws Exception {
		try {
			// Only a missing node maps to null. Other ZooKeeper errors propagate.
			return JSON.parseObject(new String(ZKClientUtil.getDataNoWatcher(path, fileName), "UTF-8"));
		} catch (KeeperException.NoNodeException e) {
			return null;
		}
	}

	/** This host's /quartz/jobstate/&lt;jobId&gt;/&lt;ip&gt;, or null. */
	public static JSONObject state(String jobId) throws Exception {
		return read("/quartz/jobstate/" + jobId, IPListener.ipAddr);
	}

	/** Waits until this host's state of the job is the given one, and returns the state seen. */
	public static JSONObject waitForState(final String jobId, final String state) throws Exception {
		// One-element holder, because the anonymous class can capture only final locals.
		final JSONObject[] seen = new JSONObject[1];
		waitFor(jobId + " in state " + state, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				seen[0] = state(jobId);
				return seen[0] != null && state.equals(seen[0].getString("state"));
			}
		});
		return seen[0];
	}

	/**
	 * Waits until the TestTarget runs keyed by key have risen, and then until that run's state is
	 * written, so that a change made next falls between two runs of a job that fires every second.
	 */
	public static void waitForRuns(final String key) throws Exception {
		final int before = TestTarget.runs(key);
		waitFor("a run of " + key, new Callable<Boolean>() {
			public Boolean call() {
				return TestTarget.runs(key) > before;
			}
		});
		// Gives the agent time to write the run's state after the target returns.
		Thread.sleep(200);
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 40 s deadline, polled every 100 ms. The condition is checked before the deadline, so it
		// can still pass on the last poll.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
