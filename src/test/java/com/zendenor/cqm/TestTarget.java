/*
 * Spring bean whose methods the test jobs call: count tallies runs per key, take stores its
 * arguments, hold blocks until released, and fail throws. All state is static, so tests read it
 * without reaching the agent's bean instance.
 */
package com.zendenor.cqm;

import com.zendenor.cqm.common.model.JobReport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

/**
 * Job target of the tests, found by the agent's component-scan.
 */
@Service
public class TestTarget {

	/**
	 * Keyed by the argument of count, which the tests set to the job id.
	 */
	private static final Map<String, AtomicInteger> runs = new ConcurrentHashMap<String, AtomicInteger>();

	public static volatile Object[] received;

	/**
	 * Count of one: once counted down, every later hold call returns at once.
	 */
	public static final CountDownLatch release = new CountDownLatch(1);

	public static int runs(String key) {
		AtomicInteger count = runs.get(key);
		return count == null ? 0 : count.get();
	}

	public void count(String key) {
		// putIfAbsent before get lets two first runs of one key share a single counter.
		runs.putIfAbsent(key, new AtomicInteger());
		runs.get(key).incrementAndGet();
	}

	public void take(TestTarget bean, Object[] array, JobReport report) {
		received = new Object[] { bean, array, report };
	}

	public void hold() throws InterruptedException {
		release.await();
	}

	public void fail() {
		throw new IllegalStateException("target failed");
	}
}
