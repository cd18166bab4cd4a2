package zone.mattjones.common.scheduler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadScheduler {
	
	public static final long INVALID_TASK_ID = -1;
	
	private static class ScheduledTask {
		
		public final Runnable task;
		public final long runAtTime;
		public final long id;
		
		public ScheduledTask(Runnable task, long runAtTime, long id) {
			this.task = task;
			this.runAtTime = runAtTime;
			this.id = id;
		}
		
	}
	
	private static abstract class StoppableThread extends Thread {
		
		protected boolean shouldStopWorking = false;
		
		public void stopWorking() {
			shouldStopWorking = true;
		}
		
		public abstract void interruptIfSleeping();
		
	}
	
	/**
	 * Static, so ids are shared across all instances. The first id handed out is 0.
	 */
	private static final AtomicLong CURRENT_TASK_ID = new AtomicLong(-1);
	
	private StoppableThread workerThread;
	private List<ScheduledTask> scheduledTasks;
	
	public ThreadScheduler() {
		this.scheduledTasks = Collections.synchronizedList(new LinkedList<ScheduledTask>());
		this.workerThread = new StoppableThread() {
			
			private volatile boolean isSleeping = false;
			
			@Override
			public synchronized void interruptIfSleeping() {
				if (isSleeping) {
					this.interrupt();
				}
			}
			
			@Override
			public void run() {
				while (!shouldStopWorking) {
					ScheduledTask head = null;
					// Set before the head is read, so a new head scheduled from here on interrupts
					// the sleep below, or makes it end at once.
					isSleeping = true;
					synchronized (scheduledTasks) {
						if (!scheduledTasks.isEmpty()) {
							head = scheduledTasks.get(0);
						}
					}
					try {
						if (head == null) {
							// With nothing queued, the worker sleeps for up to a minute.
							// Scheduling a new head interrupts this sleep.
							Thread.sleep(60000);
						} else {
							// Clamped at zero so a task already past its time runs immediately
							// instead of passing a negative value to sleep.
							long delay = Math.max(0, head.runAtTime - System.currentTimeMillis());
							if (delay > 0) {
								Thread.sleep(delay);
							}
							// Under the lock of interruptIfSleeping, so no interrupt meant for the
							// sleep reaches the task.
							synchronized (this) {
								isSleeping = false;
								Thread.interrupted();
							}
							
							try {
								// Reached only if the sleep ended without an interrupt. An
								// interrupt skips this, so the loop re-reads the head before
								// anything runs. A head cancelled since it was read is not run.
								if (scheduledTasks.remove(head)) {
									head.task.run();
								}
							} catch (Exception e) {
								System.err.println("ThreadedScheduler: Task crashed...");
								e.printStackTrace(System.err);
							}
						}
					} catch (InterruptedException e) {}
					isSleeping = false;
				}
			}
			
		};
		this.workerThread.start();
	}
	
	public long scheduleTask(Runnable task, long delayMs) {
		return scheduleTask(task, delayMs, false);
	}
	
	public long scheduleTask(Runnable task, long delayMs, boolean repeat) {
		ScheduledTask newTask;
		int insertionIndex;
		
		long id = ThreadScheduler.CURRENT_TASK_ID.incrementAndGet();
		
		Runnable taskToSchedule = task;
		
		if (repeat) {
			// Each run schedules the next one under a new id.
			Runnable repeatWrapper = () -> {
				task.run();
				// The next run's delay counts from when this run finishes, not from when it
				// started.
				this.scheduleTask(task, delayMs, true);
			};
			
			taskToSchedule = repeatWrapper;
		}
		
		newTask = new ScheduledTask(taskToSchedule, System.currentTimeMillis() + delayMs, id);
		insertionIndex = 0;
		
		// The list stays sorted by runAtTime. A task lands after any task with an equal time, so
		// tasks due at the same moment run in the order they were scheduled.
		// The lock keeps the worker from taking the head off while the list is walked.
		synchronized (this.scheduledTasks) {
			for (ScheduledTask t : this.scheduledTasks) {
				if (newTask.runAtTime < t.runAtTime) {
					break;
				}
				
				insertionIndex++;
			}
			
			if (insertionIndex >= this.scheduledTasks.size()) {
				this.scheduledTasks.add(newTask);
			} else {
				this.scheduledTasks.add(insertionIndex, newTask);
			}
		}
		
		// A new head task means the worker must recompute its sleep time.
		if (insertionIndex == 0) {
			this.workerThread.interruptIfSleeping();
		}
		
		// For a repeating task, this id covers only the first run. Later runs get fresh ids.
		return id;
	}
	
	public void cancelTask(long id) {
		ScheduledTask cancelledTask = null;
		int index = 0;
		
		synchronized (this.scheduledTasks) {
			for (ScheduledTask t : this.scheduledTasks) {
				if (t.id == id) {
					cancelledTask = t;
					break;
				}
				
				index++;
			}
			
			if (cancelledTask != null) {
				this.scheduledTasks.remove(cancelledTask);
				
				// Removing the head changes the worker's wake-up time.
				if (index == 0) {
					this.workerThread.interruptIfSleeping();
				}
			}
		}
	}
	
	public void shutdown() {
		this.workerThread.stopWorking();
		// The stop flag alone would not end a sleep of up to a minute.
		this.workerThread.interrupt();
		try {
			this.workerThread.join();
		} catch (InterruptedException e) {}
		// Tasks still pending at shutdown are discarded without running.
		this.scheduledTasks.clear();
	}
	
	public static void main(String[] args) {
		ThreadScheduler t = new ThreadScheduler();
		t.scheduleTask(() -> {
			System.out.println("REPEATING TASK");
		}, 5000, true);
		t.scheduleTask(() -> {
			System.out.println("TASK 1");
		}, 1000);
		t.scheduleTask(() -> {
			System.out.println("TASK 4");
		}, 10000);
		t.scheduleTask(() -> {
			System.out.println("TASK 3");
		}, 7500);
		t.scheduleTask(() -> {
			System.out.println("TASK 5");
		}, 15000);
		long id = t.scheduleTask(() -> {
			System.out.println("CANCELLED TASK");
		}, 2000);
		t.scheduleTask(() -> {
			System.out.println("TASK 2");
		}, 5000);
		t.scheduleTask(() -> {
			System.out.println("TASK 0");
		}, 0);
		
		t.cancelTask(id);
		
		try {
			Thread.sleep(20000);
			t.shutdown();
		} catch (Exception e) {}
	}
	
}
