package com.valvilin.common;

import org.json.JSONArray;
import org.json.JSONObject;

public class IpSearcher {
	private static final String TAG = "IpSearcher";
	
	public static final String IPNET = "ipnet";
	public static final String TAOBAO = "taobao";
	
	public static class IPINFO {
		public IPINFO(){
			country = "";
			province = "";
			city = "";
			oper = "";
			desc = "";
			oper_id = 0;
		}
		public String country;
		public String province;
		public String city;
		public String oper;
		public String desc;
		public int oper_id;
	}
	
	/**
	 * Each round tries ipnet, then taobao, for at most 2 rounds with a 1000 sleep after every
	 * failed round, the last one included. Worst case is 4 requests plus 2 s of sleep. The result
	 * is never null. If every lookup fails it may still hold fields from a partly parsed reply.
	 */
	public static IPINFO Search(String ip) {
		IPINFO info = new IPINFO();
		
		// A null or empty ip returns the blank info without any request.
		if (StrUtil.isNullOrEmpty(ip)) return info;
		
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
			}
			catch (Exception e) {
				Logger.w(TAG, "err:" + e.getMessage());
			}
			try_count--;
		}
		Logger.i(TAG, "Search ip info. country:" + info.country + 
				" province:" + info.province + 
				" city:" + info.city +
				" oper:" + info.oper +
				" oper_id:" + info.oper_id);
		return info;
	}
	
	/**
	 * searchType must not be null. Any value other than IPNET or TAOBAO fails both rounds without
	 * sleeping and returns the blank info.
	 */
	public static IPINFO Search(String ip, String searchType) {
		IPINFO info = new IPINFO();
		
		if (StrUtil.isNullOrEmpty(ip)) return info;
		
		int try_count = 2;
		while (try_count > 0) {
			if ((searchType.equals(IPNET) && SearchByIpnet(ip, info)) || 
					(searchType.equals(TAOBAO) && SearchByTaobao(ip, info))) {
				break;
			}
			try {
				if (searchType.equals(IPNET)) {
					Thread.sleep(1000);
				} else if (searchType.equals(TAOBAO)) {
					Thread.sleep(200);
				}
			}
			catch (Exception e) {
				Logger.w(TAG, "err:" + e.getMessage());
			}
			try_count--;
		}
		Logger.i(TAG, "Search ip info. country:" + info.country + 
				" province:" + info.province + 
				" city:" + info.city +
				" oper:" + info.oper +
				" oper_id:" + info.oper_id);
		return info;
	}
	
	private static boolean SearchByIpnet(String ip, IPINFO info) {
		// The ip goes into the URL as given, without encoding.
		String request_url = "http://freeapi.ipip.net/" + ip;
		HttpUtil.HttpResult http_result = HttpUtil.executeHttpGet(request_url, null, 10000);
		if (http_result.has_exception) {
			Logger.w(TAG, "SearchByIpnet has exception.");
			return false;
		}
		// Only 2xx replies reach the parser.
		if (http_result.reply_code < 200 || http_result.reply_code >= 300){
			Logger.w(TAG, "SearchByIpnet reply code:" + http_result.reply_code);
			return false;
		}
		Logger.i(TAG, "SearchByIpnet reply:" + http_result.reply);

		return ParseInfoByIpnet(http_result.reply, info);
	}
	
	/**
	 * Reads a JSON array by position: 0 country, 1 province, 2 city, 4 oper. Index 3 and anything
	 * past 4 are ignored. A shorter array still returns true, and the missing fields keep their
	 * earlier values. A parse error midway returns false with some fields already overwritten.
	 */
	private static boolean ParseInfoByIpnet(String line, IPINFO info) {
		try {
			JSONArray jsonRoot = new JSONArray(line);
			
			String item = null;
			for (int i = 0; i < jsonRoot.length(); i++) {
				item = jsonRoot.getString(i);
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
			return false;
		}
	}
	
	/**
	 * Same checks as SearchByIpnet, for the taobao reply format.
	 */
	private static boolean SearchByTaobao(String ip, IPINFO info) {
		String request_url = "http://ip.taobao.com/service/getIpInfo.php?ip=" + ip;
		HttpUtil.HttpResult http_result = HttpUtil.executeHttpGet(request_url, null, 10000);
		if (http_result.has_exception) {
			Logger.w(TAG, "SearchByTaobao has exception.");
			return false;
		}
		if (http_result.reply_code < 200 || http_result.reply_code >= 300){
			Logger.w(TAG, "SearchByTaobao reply code:" + http_result.reply_code);
			return false;
		}
		Logger.i(TAG, "SearchByTaobao reply:" + http_result.reply);
		
		return ParseInfoByTaobao(http_result.reply, info);
	}
	
	/**
	 * Needs "data" holding country, region, city and isp. A missing key throws and returns false,
	 * possibly after some fields are set.
	 */
	private static boolean ParseInfoByTaobao(String line, IPINFO info) {
		try {
			JSONObject jsonRoot = new JSONObject(line);
			JSONObject data = jsonRoot.getJSONObject("data");
			
			info.country = data.getString("country");
			info.province = data.getString("region");
			info.city = data.getString("city");
			info.oper = data.getString("isp");
			
			//get province short hand
			info.province = GetProvinceShortHand(info.province);
			
			//remove the trailing 市
			if (info.city.endsWith("市")) {
				// endsWith makes lastIndexOf point at the final char, so only that one char is
				// cut.
				info.city = info.city.substring(0, info.city.lastIndexOf("市"));
			}
			
			//fill to desc
			info.desc = info.country + info.province + info.city + info.oper;
			//oper id by name
			info.oper_id = GetOperId(info.oper);
			
			return true;
		} catch (Exception e) {
			Logger.w(TAG, "ParseInfoByTaobao failed. msg:" + e);
			return false;
		}
	}
	
	/**
	 * Returns -1 for null or empty, 0 for a name that matches none, or 1..8. Only the text before
	 * the first "/" is compared.
	 */
	private static int GetOperId(String oper) {
		if (StrUtil.isNullOrEmpty(oper)) {
			return -1;
		}
		
		int id = 0;		//0 - unknown
		String[] operArray = oper.split("/");
		if (operArray.length >= 1) {
			if (operArray[0].equals("移动")) {
				id = 1;
			} else if (operArray[0].equals("联通")) {
				id = 2;
			} else if (operArray[0].equals("电信")) {
				id = 3;
			} else if (operArray[0].equals("鹏博士")) {
				id = 4;
			} else if (operArray[0].equals("铁通")) {
				id = 5;
			} else if (operArray[0].equals("广电网")) {
				id = 6;
			} else if (operArray[0].equals("教育网")) {
				id = 7;
			} else if (operArray[0].equals("长城宽带")) {
				id = 8;
			}
		} else {
			// Reached when oper is made only of "/", since split then drops every empty piece.
			id = -1;
		}
		
		return id;
	}
	
	/**
	 * Cuts a trailing 省 or 市 and maps the five listed region names. Any other name is returned
	 * unchanged.
	 */
	private static String GetProvinceShortHand(String fullname) {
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
