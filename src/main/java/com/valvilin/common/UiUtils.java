/*
 * Keeps one screen wake lock and one keyguard lock in static fields, so the screen can be woken
 * and the keyguard disabled now and undone later. screen_wave replaces any held wake lock with a
 * new one that turns the screen on, and screen_unwave releases it. keyguard_unlock and
 * keyguard_lock share one KeyguardLock, created on first use by either.
 */
package com.valvilin.common;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class UiUtils {
	private static final String TAG = "UiUtils";
	
	/**
	 * Used as the name of both locks and as the log tag.
	 */
	private static String tag = "MutipleAppUIWakeLock";
	private static PowerManager.WakeLock sWakeLock = null;
	private static KeyguardManager.KeyguardLock sKeyguardLock = null;
	
	public static void screen_wave(Context context) {
		LoggerUtils.Log_e(tag, "screen_wave");
		try {
			// Releasing first means repeated calls leave only one wake lock held.
			if (sWakeLock != null) {
				sWakeLock.release();
			}
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; ON_AFTER_RELEASE keeps it
			// on briefly after release; with no timeout it is held until screen_unwave.
			sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, tag);
			sWakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void keyguard_unlock(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// One KeyguardLock is kept, so keyguard_lock re-enables the lock that disabled the keyguard.
		if (sKeyguardLock == null) {
			sKeyguardLock = keyguardManager.newKeyguardLock(tag);
		}
		sKeyguardLock.disableKeyguard();
	}
	
	public static void keyguard_lock(Context context) {
		LoggerUtils.Log_d(tag, "screen_lock");
		
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (sKeyguardLock == null) {
			sKeyguardLock = keyguardManager.newKeyguardLock(tag);
		}
		sKeyguardLock.reenableKeyguard();
	}

	public static void screen_unwave() {
		LoggerUtils.Log_d(tag, "screen_dark");
		if (sWakeLock != null) {
			LoggerUtils.Log_d(tag, "screen_dark release");
			sWakeLock.release();
			// Cleared so a second call doesn't release the same lock again.
			sWakeLock = null;
			LoggerUtils.Log_d(tag, "screen_dark set null");
		}
	}
}
