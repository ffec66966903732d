/*
 * Time helpers: a boot-relative millisecond clock for measuring intervals, a sleep that ignores
 * interrupts, and a wall-clock stamp string.
 */
package com.valvilin.common;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
	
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

	/**
	 * Local time to the millisecond, e.g. "2026-12-15 21:55:31.123": the log line's time stamp.
	 */
	public static String formatNowMs() {
		// A new SimpleDateFormat is built on each call because that class is not thread-safe.
		// Locale.US keeps the digits ASCII whatever the device locale is.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}
}
