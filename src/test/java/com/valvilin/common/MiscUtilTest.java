package com.valvilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.time.Duration;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilTest {
	@Test
	public void ticksDelayAndTimeStamp() throws Exception {
		long ticks = TimeUtil.GetTicks();
		ShadowSystemClock.advanceBy(Duration.ofMillis(250));
		assertEquals(ticks + 250, TimeUtil.GetTicks());

		long start = System.nanoTime();
		TimeUtil.Delay(20);
		assertTrue(System.nanoTime() - start >= 20000000L);

		long before = System.currentTimeMillis();
		String stamp = TimeUtil.formatNowMs();
		long stampMs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(stamp).getTime();
		assertTrue(stampMs >= before && stampMs <= System.currentTimeMillis());
	}

	@Test
	public void randomNumbersStayInRange() {
		for (int i = 0; i < 100; i++) {
			int r = SysUtil.getRandom(7);
			assertTrue(r >= 0 && r < 7);
			int m = MathUtils.Random();
			assertTrue(m >= 0 && m < 10000);
		}
	}

	@Test
	public void packetNameByAppId() {
		assertEquals("com.twitter.android", PacketUtils.getPacketNameByAppID(1));
		assertEquals("com.tencent.mm", PacketUtils.getPacketNameByAppID(2));
		assertEquals("", PacketUtils.getPacketNameByAppID(3));
	}

	@Test
	public void keepsScreenOnAndUnlocksKeyguard() {
		Context context = RuntimeEnvironment.getApplication();
		UiUtils.screen_wave(context);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		UiUtils.screen_wave(context);
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		assertFalse(first.isHeld());
		assertTrue(second.isHeld());
		UiUtils.screen_unwave();
		assertFalse(second.isHeld());
		UiUtils.screen_unwave();

		KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("probe"));
		UiUtils.keyguard_unlock(context);
		assertFalse(lock.isEnabled());
		UiUtils.keyguard_lock(context);
		assertTrue(lock.isEnabled());
	}
}
