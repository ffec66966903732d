/*
 * Polls do_check, pausing with TimeUtil.Delay(interval) between calls, until it returns true or
 * more than timeout milliseconds of elapsedRealtime pass, returning true or false. The elapsed
 * test uses >, so timeout 0 still allows one do_check.
 */
package com.valvilin.common;

import android.os.SystemClock;

public abstract class TimerChecker {
	public abstract boolean do_check();

	public TimerChecker(String tag, int _timeout, int _interval) {
		TAG = tag;
		timeout = _timeout;
		interval = _interval;
	}

	private String TAG = "TimerWorker";
	private int timeout = 0;
	private int interval;

	public boolean run() {
		long t1 = SystemClock.elapsedRealtime();

		while (true) {
			long t2 = SystemClock.elapsedRealtime();
			long t = t2 - t1;

			if (t > timeout) {
				Logger.e(TAG, "TimerWorker timeout");
				break;
			}

			if (do_check()) {
				Logger.e(TAG, "do_check true");
				return true;
			}

			TimeUtil.Delay(interval);
		}

		return false;
	}
}
