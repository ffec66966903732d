package com.valvilin.common;

import android.os.SystemClock;

public class TimerUtil {
	
	/**
	 * Milliseconds since boot, including deep sleep. Not affected by wall-clock changes.
	 */
	public static long GetTicks() {
		return SystemClock.elapsedRealtime();
	}
	
	/**
	 * An interrupt ends the sleep early and is swallowed, so callers cannot tell.
	 */
	public static void Delay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}
}
