/*
 * Checks ThreadWorker and TimerChecker. On start a ThreadWorker subclass gets do_start, then
 * do_work is called repeatedly on m_task_thread until it returns false or stop is called, and stop
 * runs do_stop. TimerChecker.run repeats do_check until it passes or the time budget, measured on
 * the shadowed clock, is used up.
 */
package com.valvilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
	static class Counter extends ThreadWorker {
		final AtomicInteger calls = new AtomicInteger();
		final int limit;
		final CountDownLatch ended = new CountDownLatch(1);
		/**
		 * The test reads these right after start or stop returns, so both hooks must have run by
		 * then.
		 */
		boolean started, stopped;

		Counter(int limit, boolean innerDelay) {
			super("Counter", innerDelay);
			this.limit = limit;
		}

		Counter(int limit) {
			super("Counter");
			this.limit = limit;
		}

		@Override
		protected void do_start() {
			started = true;
		}

		@Override
		protected void do_stop() {
			stopped = true;
		}

		@Override
		protected boolean do_work() {
			// Returning false on the limit-th call ends the loop, so calls equals limit exactly,
			// e.g. 3 for Counter(3).
			if (calls.incrementAndGet() >= limit) {
				ended.countDown();
				return false;
			}
			return true;
		}
	}

	@Test
	public void runsWorkOnItsThreadUntilDoWorkIsFalse() throws Exception {
		Counter worker = new Counter(3);
		worker.start();
		assertTrue(worker.started);
		assertTrue(worker.ended.await(5, TimeUnit.SECONDS));
		worker.m_task_thread.join(5000);
		assertFalse(worker.m_task_thread.isAlive());
		assertEquals(3, worker.calls.get());

		Counter fast = new Counter(1000, false);
		fast.start();
		assertTrue(fast.ended.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void stopEndsTheThread() throws Exception {
		Counter worker = new Counter(Integer.MAX_VALUE);
		worker.start();
		// Waits until the loop is running, so stop ends an active loop rather than one still
		// starting.
		while (!worker.m_thread_running) {
			TimeUtil.Delay(1);
		}
		worker.stop();
		assertTrue(worker.stopped);
		assertFalse(worker.m_task_thread.isAlive());
		int calls = worker.calls.get();
		// No call may happen after stop returns, so the count must stay put for 30 ms.
		TimeUtil.Delay(30);
		assertEquals(calls, worker.calls.get());
	}

	static class Spinner extends ThreadWorker {
		long spins;

		Spinner() {
			super("Spinner", false);
		}

		@Override
		protected boolean do_work() {
			spins++;
			return true;
		}
	}

	/**
	 * do_work never returns false, so only stop can end this loop. The timeout fails the test if
	 * stop never gets through.
	 */
	@Test(timeout = 10000)
	public void stopReachesABusyWorker() throws Exception {
		Spinner busy = new Spinner();
		busy.start();
		TimeUtil.Delay(500);
		busy.stop();
		assertFalse(busy.m_thread_running);
	}

	@Test
	public void timerCheckerWaitsForItsCondition() {
		final AtomicInteger checks = new AtomicInteger();
		TimerChecker passes = new TimerChecker("Check", 1000, 1) {
			@Override
			public boolean do_check() {
				// Each check advances the clock by 100 ms, so the third check passes at 300 ms,
				// inside the 1000 budget.
				ShadowSystemClock.advanceBy(Duration.ofMillis(100));
				return checks.incrementAndGet() == 3;
			}
		};
		assertTrue(passes.run());
		assertEquals(3, checks.get());

		checks.set(0);
		TimerChecker times_out = new TimerChecker("Check", 1000, 1) {
			@Override
			public boolean do_check() {
				// At 300 ms per check the clock reaches 300, 600, 900 and then 1200, past the 1000
				// budget, so run returns false after four checks.
				ShadowSystemClock.advanceBy(Duration.ofMillis(300));
				checks.incrementAndGet();
				return false;
			}
		};
		assertFalse(times_out.run());
		assertEquals(4, checks.get());
	}
}
