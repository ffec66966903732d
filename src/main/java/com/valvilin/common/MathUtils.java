/*
 * Returns a pseudo-random int from 0 to 9999 and logs each value at debug level.
 */
package com.valvilin.common;

import java.util.Random;

public class MathUtils {
	private static final String TAG = "MathUtils";
	
	public static int Random() {
		int num;
		Random rand = new Random();
		num = rand.nextInt(10000);
		LoggerUtils.Log_d(TAG, "random:" + num);
		return num;
	}
}
