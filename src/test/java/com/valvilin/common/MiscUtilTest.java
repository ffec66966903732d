/*
 * Covers small helpers: TimeUtil's clock, delay and stamp, the ranges of the random helpers, the
 * app-id-to-package lookup, and UiUtils' wake lock and keyguard handling. Robolectric drives the
 * clock and the power manager. The keyguard uses a custom shadow that records which lock objects
 * currently hold it disabled.
 */
package com.valvilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilTest {
	@Test
	public void ticksDelayAndTimeStamp() throws Exception {
		long ticks = TimeUtil.GetTicks();
		// Robolectric's clock only moves when advanced, so GetTicks must rise by exactly 250.
		ShadowSystemClock.advanceBy(Duration.ofMillis(250));
		assertEquals(ticks + 250, TimeUtil.GetTicks());

		long start = System.nanoTime();
		TimeUtil.Delay(20);
		// 20 ms is 20,000,000 ns, and Delay must sleep at least that long.
		assertTrue(System.nanoTime() - start >= 20000000L);

		long before = System.currentTimeMillis();
		String stamp = TimeUtil.formatNowMs();
		// The stamp has whole-millisecond precision, so it must fall between the two
		// currentTimeMillis readings.
		long stampMs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(stamp).getTime();
		assertTrue(stampMs >= before && stampMs <= System.currentTimeMillis());
	}

	@Test
	public void randomNumbersStayInRange() {
		for (int i = 0; i < 100; i++) {
			int r = SysUtil.getRandom(7);
			assertTrue(r >= 0 && r < 7);
			int m = MathUtils.Random();
			// MathUtils.Random must stay in 0..9999 and SysUtil.getRandom(7) in 0..6.
			assertTrue(m >= 0 && m < 10000);
		}
	}

	@Test
	public void packetNameByAppId() {
		assertEquals("com.twitter.android", PacketUtils.getPacketNameByAppID(1));
		assertEquals("com.tencent.mm", PacketUtils.getPacketNameByAppID(2));
		// An id with no known package gives the empty string, not null.
		assertEquals("", PacketUtils.getPacketNameByAppID(3));
	}

	/** As on a device, the keyguard stays disabled while a lock that disabled it has not re-enabled it. */
	@Implements(KeyguardManager.KeyguardLock.class)
	public static class ShadowPerLockKeyguard {
		/**
		 * Static, so every lock instance shares one set. A non-empty set means the keyguard is
		 * disabled.
		 */
		static final Set<Object> disabling = new HashSet<>();
		@RealObject
		KeyguardManager.KeyguardLock lock;

		@Implementation
		protected void disableKeyguard() {
			disabling.add(lock);
		}

		@Implementation
		protected void reenableKeyguard() {
			disabling.remove(lock);
		}
	}

	@Test
	@Config(shadows = ShadowPerLockKeyguard.class)
	public void keepsScreenOnAndUnlocksKeyguard() {
		Context context = RuntimeEnvironment.getApplication();
		UiUtils.screen_wave(context);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		// A second screen_wave releases the first wake lock before taking a new one, so at most
		// one is held.
		UiUtils.screen_wave(context);
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		assertFalse(first.isHeld());
		assertTrue(second.isHeld());
		UiUtils.screen_unwave();
		assertFalse(second.isHeld());
		// A second screen_unwave, with nothing held, must not throw.
		UiUtils.screen_unwave();

		// keyguard_lock must re-enable through the same lock object that keyguard_unlock disabled.
		// Otherwise the set would not empty.
		UiUtils.keyguard_unlock(context);
		assertEquals(1, ShadowPerLockKeyguard.disabling.size());
		UiUtils.keyguard_lock(context);
		assertTrue(ShadowPerLockKeyguard.disabling.isEmpty());
	}
}
