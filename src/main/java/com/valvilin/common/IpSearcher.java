/*
 * Looks up country, province, city and operator for an IP address through the HTTP lookups named
 * by IPNET and TAOBAO, and parses their JSON replies into a fresh IPINFO. A per-lookup method
 * sends the GET and rejects exceptions and non-2xx codes. It then passes the body to a matching
 * parser, which also builds desc and maps the operator name to an id through GetOperId. Failed
 * rounds are retried after a pause, up to two rounds.
 */
package com.valvilin.common;

import org.json.JSONArray;
import org.json.JSONObject;

public class IpSearcher {
	private final static String TAG = "IpSearcher";
	
	public final static String IPNET = "ipnet";
	public final static String TAOBAO = "taobao";
		
	/**
	 * When ip is null or empty every field keeps these defaults; a parse that throws partway can
	 * leave some fields already set.
	 */
	public static class IPINFO {
		public String country = "";
		public String province = "";
		public String city = "";
		public String oper = "";
		
		public String desc = "";
		
		public int oper_id = 0; // -1:unknown;0:other;1:cmcc;2:unicom;3:telecom;4:drpeng;5:tietong;6:guangdian;7:edu;8:gwbn
	}
	
	public static IPINFO Search(String ip) {
		IPINFO info = new IPINFO();
		if (StringUtil.isNullOrEmpty(ip)) {
			return info;
		}
		
		// Each of the two rounds tries IPNET first and falls back to TAOBAO; the one-second sleep
		// also runs after the final failed round, so total failure costs about two seconds plus
		// request time.
		int try_count = 2;	
		while (try_count > 0) {
			if (SearchByIpnet(ip, info)) {
				break;
			}
			
			if (SearchByTaobao(ip, info)) {
				break;
			}
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Logger.w(TAG, "err:" + e.getMessage());
			}
			
			try_count--;
		}
		
		Logger.i(TAG, "Search ip info. country:" + info.country
				+ " province:" + info.province + " city:" + info.city
				+ " oper:" + info.oper + " oper_id:" + info.oper_id);
				
		return info;
	}
	
	public static IPINFO Search(String ip, String searchType) {
		IPINFO info = new IPINFO();
		if (StringUtil.isNullOrEmpty(ip)) {
			return info;
		}
		
		int try_count = 2;
		while (try_count > 0) {
			// A searchType matching neither constant never succeeds and never sleeps, so both
			// rounds pass at once and the blank IPINFO is returned.
			if ( (searchType.equals(IPNET) && SearchByIpnet(ip, info)) || 
					(searchType.equals(TAOBAO) && SearchByTaobao(ip, info))){
				break;
			}
			
			try {
				if(searchType.equals(IPNET)){
					Thread.sleep(1000);
				}else if(searchType.equals(TAOBAO)){
					Thread.sleep(200);
				}
			} catch (Exception e) {
				Logger.w(TAG, "err:" + e.getMessage());
			}
			try_count--;
		}
		
		Logger.i(TAG, "Search ip info. country:" + info.country
				+ " province:" + info.province + " city:" + info.city
				+ " oper:" + info.oper + " oper_id:" + info.oper_id);
				
		return info;
	}
	
	private static boolean SearchByIpnet(String ip, IPINFO info) {
		String request_url = "http://freeapi.ipip.net/" + ip;
		
		HttpUtil.HttpResult http_result = HttpUtil.executeHttpGet(request_url, null, 10000);
		if (http_result.has_exception) {
			Logger.w(TAG, "SearchByIpnet has exception.");
			return false;
		}
		
		// Any status outside 200..299 counts as failure, letting the caller retry or fall back.
		if (http_result.reply_code < 200 || http_result.reply_code >= 300) {
			Logger.w(TAG, "SearchByIpnet reply code:" + http_result.reply_code);
			return false;
		}
		
		Logger.i(TAG, "SearchByIpnet reply:" +  http_result.reply);
		
		return ParseInfoByIpnet(http_result.reply, info);
	}
	
	private static boolean ParseInfoByIpnet(String line, IPINFO info) {
		try {
			// Reads the reply as a JSON array of strings by position: 0 country, 1 province, 2
			// city, 4 operator; position 3 and anything past 4 are ignored, e.g.
			// ["A","B","C","x","D"] gives desc "ABCD".
			JSONArray jsonRoot = new JSONArray(line);
			
			for (int i = 0; i < jsonRoot.length(); ++i) {
				String item = jsonRoot.getString(i);
				if (i == 0) {
					info.country = item;
				} else if (i == 1) {
					info.province = item;
				} else if (i == 2) {
					info.city = item;
				} else if (i == 4) {
					info.oper = item;
				}
			}
			
			info.desc = info.country + info.province + info.city + info.oper;
			info.oper_id = GetOperId(info.oper);
			return true;
		} catch (Exception e) {
			Logger.w(TAG, "ParseInfoByIpnet failed. msg:" + e);	
		}
		
		return false;
	}
	
	private static boolean SearchByTaobao(String ip, IPINFO info) {
		String request_url = "http://ip.taobao.com/service/getIpInfo.php?ip="
				+ ip;
		
		HttpUtil.HttpResult http_result = HttpUtil.executeHttpGet(request_url, null, 10000);
		if (http_result.has_exception) {
			Logger.w(TAG, "SearchByTaobao has exception.");
			return false;
		}
		
		if (http_result.reply_code < 200 || http_result.reply_code >= 300) {
			Logger.w(TAG, "SearchByTaobao reply code:" + http_result.reply_code);
			return false;
		}
		
		Logger.i(TAG, "SearchByTaobao reply:" +  http_result.reply);
		
		return ParseInfoByTaobao(http_result.reply, info);
	}
	
	private static boolean ParseInfoByTaobao(String line, IPINFO info) {
		try {
			JSONObject jsonRoot = new JSONObject(line);

			// A reply without a data object, or missing any of the four keys, throws and returns
			// false, though fields assigned before the throw stay set.
			JSONObject data = jsonRoot.getJSONObject("data");

			info.country = data.getString("country");
			info.province = data.getString("region");
			info.city = data.getString("city");
			info.oper = data.getString("isp");
			// region is shortened before use, and city is cut before its last "市", so "X市" becomes
			// "X".
			info.province = GetProvinceShortHand(info.province);
			int cityEnd = info.city.lastIndexOf("市");
			if (cityEnd >= 0) {
				info.city = info.city.substring(0, cityEnd);
			}
			
			info.desc = info.country + info.province + info.city + info.oper;
			info.oper_id = GetOperId(info.oper);
			return true;
		} catch (Exception e) {
			Logger.w(TAG, "ParseInfoByTaobao failed. msg:" + e);	
		}
		
		return false;
	}
	
	private static int GetOperId(final String oper) {
		if (StringUtil.isNullOrEmpty(oper)) {
			return -1;
		}
		
		// Only the part before the first "/" is matched, e.g. "联通/电信" maps to 2; an oper made only
		// of slashes splits to an empty array and gives -1, and any unmatched name gives 0.
		String[] operArray = oper.split("/");
		if (operArray.length < 1) {
			return -1;
		}
		
		int operator = 0;
		if (operArray[0].equals("长城宽带")) {
			operator = 8;
		} else if (operArray[0].equals("教育网")) {
			operator = 7;
		} else if (operArray[0].equals("广电网")) {
			operator = 6;
		} else if (operArray[0].equals("铁通")) {
			operator = 5;
		} else if (operArray[0].equals("鹏博士")) {
			operator = 4;
		} else if (operArray[0].equals("电信")) {
			operator = 3;
		} else if (operArray[0].equals("联通")) {
			operator = 2;
		} else if (operArray[0].equals("移动")) {
			operator = 1;
		}
		return operator;
	}
	
	private static String GetProvinceShortHand(String fullname) {
		// Strips one trailing "省" or "市", else maps each of five exact full names to a fixed short
		// form; any other name is returned unchanged.
		String shortname = fullname;
		
		if (fullname.endsWith("省")) {
			shortname = fullname.substring(0, fullname.lastIndexOf("省"));
		} else if (fullname.endsWith("市")) {
			shortname = fullname.substring(0, fullname.lastIndexOf("市"));
		} else if (fullname.equals("广西壮族自治区")) {
			shortname = "广西";
		} else if (fullname.equals("宁夏回族自治区")) {
			shortname = "宁夏";
		} else if (fullname.equals("新疆维吾尔自治区")) {
			shortname = "新疆";
		} else if (fullname.equals("内蒙古自治区")) {
			shortname = "内蒙古";
		} else if (fullname.equals("西藏自治区")) {
			shortname = "西藏";
		}
		
		return shortname;
	}
}
