package com.valvilin.common;

public abstract class ThreadWorker {
	private String TAG = "ThreadWorker";
	
	protected Thread m_task_thread = null;
	protected boolean m_thread_running = false;
	protected boolean m_stop_flag = false;
	
	protected ThreadWorker(String tag) {
		TAG = tag;
	}
	
	/**
	 * do_start runs on the caller's thread, before the worker thread exists.
	 */
	public void start() {
		LoggerUtils.Log_i(TAG, "start");
		m_task_thread = null;
		m_thread_running = false;
		m_stop_flag = false;
		
		do_start();
		
		//start message thread
		AppRunnable task_runnable = new AppRunnable();
		m_task_thread = new Thread(task_runnable);
		m_task_thread.start();
		
		// Gives run() time to set m_thread_running. Otherwise a stop() right after start() can
		// return without stopping.
		TimeUtil.Delay(1);	//wait thread running
	}
	
	public void stop() {
		// If the thread has not started yet or has already exited, do_stop and do_end are skipped.
		if (!m_thread_running) {
			return;
		}
		LoggerUtils.Log_i(TAG, "stop");
		
		//interrupt message thread
		m_stop_flag = true;
		
		// Called after the flag is set, so it can unblock a do_work that is waiting. join then
		// waits for the current do_work to return.
		do_stop();
		
		//wait thread quit
		if (m_thread_running) {
			try {
				m_task_thread.join();
			} catch (Exception e) {
				LoggerUtils.Log_e(TAG, e.toString());
			}
		}
		
		do_end();
		
		LoggerUtils.Log_i(TAG, "stopped");
	}
	
	protected void do_start() {}

	protected void do_stop() {}
	
	protected void do_end() {}
	
	/**
	 * Return false to end the thread. The stop flag is only checked between calls.
	 */
	protected abstract boolean do_work();
	
	class AppRunnable implements Runnable {
		public void run() {
			m_thread_running = true;
			LoggerUtils.Log_i(TAG, "ThreadWorker thread...");
			while (true) {
				if (m_stop_flag) {
					LoggerUtils.Log_i(TAG, "cancel break");
					break;
				}
				if (!do_work())
					break;
			}
			LoggerUtils.Log_i(TAG, "ThreadWorker thread exit");
			m_thread_running = false;
		}
	}
}
