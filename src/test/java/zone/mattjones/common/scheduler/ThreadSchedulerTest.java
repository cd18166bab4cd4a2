package zone.mattjones.common.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

public class ThreadSchedulerTest {
	
	private final ThreadScheduler scheduler = new ThreadScheduler();
	private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
	
	@After
	public void tearDown() {
		// Also runs after the shutdown test has already shut this scheduler down, so a second
		// shutdown must be tolerated.
		scheduler.shutdown();
	}
	
	/**
	 * Schedules a task that records its name, marked if it ran before its delay, then counts
	 * the latch down.
	 */
	private long schedule(String name, long delayMs, CountDownLatch done) {
		long start = System.currentTimeMillis();
		return scheduler.scheduleTask(() -> {
			// Start is read before scheduling, so a task run on time is never marked early.
			boolean early = System.currentTimeMillis() - start < delayMs;
			ran.add(early ? name + " ran early" : name);
			done.countDown();
		}, delayMs);
	}
	
	@Test
	public void oneShotTasksRunAfterTheirDelayInOrderOfDueTime() throws Exception {
		CountDownLatch done = new CountDownLatch(4);
		schedule("last", 300, done);
		schedule("first", 100, done);
		schedule("tie 1", 200, done);
		schedule("tie 2", 200, done);
		
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The two 200 ms tasks are expected in the order they were scheduled.
		assertEquals(Arrays.asList("first", "tie 1", "tie 2", "last"), ran);
		
		// Due at once, so the worker takes tasks off the list while the rest are scheduled.
		CountDownLatch many = new CountDownLatch(1000);
		for (int i = 0; i < 1000; i++) {
			scheduler.scheduleTask(many::countDown, 0);
		}
		assertTrue(many.await(10, TimeUnit.SECONDS));
	}
	
	@Test
	public void repeatingTaskRunsAgainAfterEachRun() throws Exception {
		CountDownLatch runs = new CountDownLatch(3);
		scheduler.scheduleTask(runs::countDown, 50, true);
		
		assertTrue(runs.await(10, TimeUnit.SECONDS));
	}
	
	@Test
	public void cancelledTasksNeverRunAndTheNextStillDoes() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		long head = schedule("head", 1000, done);
		long middle = schedule("middle", 1100, done);
		schedule("last", 1200, done);
		// Lets the worker start its wait for the head, which the cancel must cut short.
		Thread.sleep(200);
		
		scheduler.cancelTask(head);
		scheduler.cancelTask(middle);
		// Cancelling the invalid id is expected to do nothing and not throw.
		scheduler.cancelTask(ThreadScheduler.INVALID_TASK_ID);
		
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The latch counts only one run, so any cancelled task that ran would appear here before
		// "last".
		assertEquals(Arrays.asList("last"), ran);
		
		// The worker takes these off the list while each cancel searches it.
		CountDownLatch many = new CountDownLatch(1000);
		for (int i = 0; i < 1000; i++) {
			scheduler.scheduleTask(many::countDown, 0);
			scheduler.cancelTask(ThreadScheduler.INVALID_TASK_ID);
		}
		assertTrue(many.await(10, TimeUnit.SECONDS));
	}
	
	/**
	 * A shutdown that waited out the idle minute would exceed this timeout.
	 */
	@Test(timeout = 30000)
	public void shutdownReturnsPromptlyAndDropsPendingTasks() throws Exception {
		// Each pause lets the worker reach its sleep, which shutdown must cut short: the idle
		// sleep of a minute, then the wait for the pending task.
		ThreadScheduler idle = new ThreadScheduler();
		Thread.sleep(200);
		idle.shutdown();
		
		CountDownLatch pending = new CountDownLatch(1);
		scheduler.scheduleTask(pending::countDown, 2000);
		Thread.sleep(200);
		scheduler.shutdown();
		
		// 200 ms plus 3 s passes the task's 2000 ms delay, so it would have run had shutdown kept
		// it.
		assertFalse(pending.await(3, TimeUnit.SECONDS));
	}
	
	@Test
	public void taskThatThrowsDoesNotStopTheNext() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		scheduler.scheduleTask(() -> {
			throw new IllegalStateException("thrown on purpose by the test");
		}, 50);
		// Due after the throwing task, so it runs on the same worker only if that worker survived.
		scheduler.scheduleTask(done::countDown, 100);
		
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
	
	@Test
	public void runningTaskIsNotInterruptedByANewHead() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch finished = new CountDownLatch(1);
		AtomicBoolean interrupted = new AtomicBoolean(false);
		scheduler.scheduleTask(() -> {
			started.countDown();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				interrupted.set(true);
			}
			finished.countDown();
		}, 100);
		
		assertTrue(started.await(10, TimeUnit.SECONDS));
		// The queue is empty while the task runs, so this one becomes the head.
		scheduler.scheduleTask(() -> {}, 1000);
		
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		// Any interrupt reaches the task's sleep and would set this flag.
		assertFalse(interrupted.get());
	}
	
}
