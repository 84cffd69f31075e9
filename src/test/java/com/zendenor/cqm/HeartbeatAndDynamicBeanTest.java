/*
 * Checks that the agent writes a per-host report for the start job, and that a bean added to the
 * running context through DynamicBeanReader can be the target of a job.
 */
package com.zendenor.cqm;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.zendenor.cqm.agent.listener.IPListener;
import com.zendenor.cqm.agent.servlet.SartQuartzServlet;
import com.zendenor.cqm.common.model.JobDetail;
import com.zendenor.cqm.common.spring.DynamicBean;
import com.zendenor.cqm.common.spring.DynamicBeanReader;
import com.zendenor.cqm.common.util.DateUtil;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class HeartbeatAndDynamicBeanTest {

	@BeforeClass
	public static void start() throws Exception {
		Agent.start();
	}

	@Test
	public void heartbeatReportsEveryScheduledJob() throws Exception {
		// Fixed-width, zero-padded fields make string order match time order, so compareTo >= 0
		// below means a report written in or after this second.
		final String since = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
		Agent.waitFor("a report of the start job", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONObject report = Agent.read("/quartz/jobstate/start/report", IPListener.ipAddr);
				return report != null && report.getString("lastReportTime").compareTo(since) >= 0;
			}
		});
		// OK is expected because the start job's one run only counts a key and does not throw.
		assertEquals("OK", Agent.read("/quartz/jobstate/start/report", IPListener.ipAddr).getString("lastReportState"));
	}

	@Test
	public void jobTargetsABeanLoadedAtRunTime() throws Exception {
		DynamicBean dynamicBean = new DynamicBean();
		// One bean, id counter, of class AtomicInteger; its XML is read through DynamicResource as
		// UTF-8 bytes.
		dynamicBean.setBeanXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans-3.2.xsd\">"
				+ "<bean id=\"counter\" class=\"java.util.concurrent.atomic.AtomicInteger\" /></beans>");
		SartQuartzServlet.webApplicationContext.getBean(DynamicBeanReader.class).loadBean(dynamicBean);

		JobDetail job = Agent.job("dynamic", "* * * * * ?", "incrementAndGet");
		// The target is given by class name only; the counter check shows the job reached the bean
		// loaded above.
		job.setTargetObject(AtomicInteger.class.getName());
		Agent.publish(job);
		// Looked up by id, the same instance the job increments, so the test needs no access to
		// the agent's internals.
		final AtomicInteger counter = (AtomicInteger) SartQuartzServlet.webApplicationContext.getBean("counter");
		Agent.waitFor("the dynamic bean to count", new Callable<Boolean>() {
			public Boolean call() {
				return counter.get() > 0;
			}
		});
		Agent.publish();
	}
}
