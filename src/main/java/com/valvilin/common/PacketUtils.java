/*
 * Maps a numeric app ID to an Android package name: ID 1 and ID 2 each give one fixed name, and
 * any other ID gives an empty string.
 */
package com.valvilin.common;

public class PacketUtils {
	private static final String TAG = "PacketUtils";
	
	private static String MULTIP_APP_PACKET_NAME_TWITTER = "com.twitter.android";
	private static String MULTIP_APP_PACKET_NAME_WEIXINVF = "com.tencent.mm";
	
	public static String getPacketNameByAppID(int cur_app_id) {
		LoggerUtils.Log_d(TAG, "get packet name by id:" + cur_app_id);
		
		// Stays empty for unmatched IDs, so callers must check for "".
		String packet_name = "";
		switch (cur_app_id) {
			case 1:
				packet_name = MULTIP_APP_PACKET_NAME_TWITTER;
				break;
			case 2:
				packet_name = MULTIP_APP_PACKET_NAME_WEIXINVF;
				break;
		}
		return packet_name;
	}
}
