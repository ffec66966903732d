/*
 * Runs subclass work on one background thread. start resets the flags, calls do_start, then
 * launches a loop calling do_work until it returns false or the stop flag is set, pausing between
 * calls when inner delay is on. stop calls do_stop, joins the thread, then calls do_end.
 */
package com.valvilin.common;

public abstract class ThreadWorker {
	protected abstract boolean do_work();

	protected void do_start() {
	}

	protected void do_stop() {
	}
	
	protected void do_end() {
	}

	protected ThreadWorker(String tag) {
		TAG = tag;
		m_innerDelay = true;
	}
	
	protected ThreadWorker(String tag, boolean shouldInnerDelay) {
		TAG = tag;
		m_innerDelay = shouldInnerDelay;
	}

	private String TAG = "ThreadWorker";

	protected Thread m_task_thread = null;
	protected volatile boolean m_thread_running = false;
	protected volatile boolean m_stop_flag = false;
	protected boolean m_innerDelay = true;

	public void start() {
		Logger.i(TAG, "start");
		m_task_thread = null;
		m_thread_running = false;
		m_stop_flag = false;

		do_start();

		AppRunnable task_runnable = new AppRunnable();
		m_task_thread = new Thread(task_runnable);
		// Set before the thread starts so a stop called right after start still sees a running
		// worker and joins it.
		m_thread_running = true;
		m_task_thread.start();

		TimeUtil.Delay(1);
	}

	public void stop() {
		// Returns without doing anything if the thread has already exited; do_end is then skipped.
		if (!m_thread_running) {
			return;
		}

		Logger.i(TAG, "stop");
		m_stop_flag = true;

		do_stop();

		if (m_thread_running) {
			try {
				m_task_thread.join();
			} catch (Exception e) {
				Logger.e(TAG, e);
			}
		}
		
		do_end();
		
		Logger.i(TAG, "stopped");
	}

	class AppRunnable implements Runnable {
		@Override
		public void run() {
			Logger.i(TAG, "ThreadWorker thread...");
			while (true) {
				// The flag is checked only between calls, so a do_work already running finishes
				// before the loop exits.
				if (m_stop_flag) {
					Logger.i(TAG, "cancel break");
					break;
				}

				if (!do_work()) {
					break;
				}

				if (m_innerDelay) {
					TimeUtil.Delay(10);
				}
			}

			Logger.i(TAG, "ThreadWorker thread exit");
			m_thread_running = false;
		}
	}
}
