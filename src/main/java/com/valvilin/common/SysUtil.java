/*
 * Returns a time-seeded pseudo-random remainder modulo n.
 */
package com.valvilin.common;

import java.util.Random;

public class SysUtil {
	public static int getRandom(int n) {
		return Math.abs(new Random(System.currentTimeMillis()).nextInt()) % n;
	}
}
