/*
 * Checks how JobDetail sorts under its orderField, and what the JobDetail and SchedulerCtrl main
 * methods print, by capturing System.out.
 */
package com.zendenor.cqm;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.zendenor.cqm.agent.SchedulerCtrl;
import com.zendenor.cqm.common.model.JobDetail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class JobDetailTest {

	@Test
	public void compareToOrdersByTheChosenFieldAndElseById() {
		JobDetail a = new JobDetail();
		a.setId("a");
		a.setTargetMethod("z");
		JobDetail b = new JobDetail();
		b.setId("b");
		b.setTargetMethod("y");
		List<JobDetail> jobs = Arrays.asList(b, a);
		// With no orderField the ids decide: a before b, although a's targetMethod z would sort
		// after y.
		Collections.sort(jobs);
		assertEquals(Arrays.asList(a, b), jobs);

		a.setOrderField("targetMethod");
		b.setOrderField("targetMethod");
		Collections.sort(jobs);
		// Ordered by targetMethod, y before z puts b first.
		assertEquals(Arrays.asList(b, a), jobs);

		// a's description stays null; the expected a, b holds whether null sorts first or the
		// comparison falls back to id.
		b.setDescription("set");
		a.setOrderField("description");
		b.setOrderField("description");
		Collections.sort(jobs);
		assertEquals(Arrays.asList(a, b), jobs);
	}

	@Test
	public void mainsPrintASampleJobListAndWhetherTheSpringConfigIsThere() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush and UTF-8 make the captured bytes complete and decodable as written.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			JobDetail.main(new String[0]);
			SchedulerCtrl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break, so the check holds on every platform's line separator.
		String[] lines = printed.toString("UTF-8").split("\\R");
		// The first line is a JSON array of two sample jobs; the second job's second argument is
		// typed java.util.List.
		List<JobDetail> jobs = JSON.parseArray(lines[0], JobDetail.class);
		assertEquals(2, jobs.size());
		assertEquals("java.util.List", jobs.get(1).getArguments().get(1).getArgumentType());
		// The second printed line comes from SchedulerCtrl.main and is expected to be true.
		assertEquals("true", lines[1]);
	}
}
