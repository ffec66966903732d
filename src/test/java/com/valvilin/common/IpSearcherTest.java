/*
 * Checks IpSearcher against the service started by IpServiceStub. The class reaches it by setting
 * the JVM-wide HTTP proxy properties once, then clears them so later test classes connect
 * directly. The cases cover the default lookup, the IPNET source and the other named source, whose
 * place names are short forms. They also cover an address the service does not know and an empty
 * address.
 */
package com.valvilin.common;

import static org.junit.Assert.assertEquals;

import ipservice.IpServiceStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpSearcherTest {
	private static IpServiceStub service;

	@BeforeClass
	public static void startService() throws Exception {
		service = IpServiceStub.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
	}

	@AfterClass
	public static void stopService() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		service.stop();
	}

	@Test
	public void searchAnswersFromTheTable() {
		IpSearcher.IPINFO info = IpSearcher.Search("192.0.2.10");
		assertEquals("中国", info.country);
		assertEquals("广东省", info.province);
		assertEquals("深圳市", info.city);
		assertEquals("电信", info.oper);
		// desc is country, province, city and operator joined with no separator.
		assertEquals("中国广东省深圳市电信", info.desc);
		assertEquals(3, info.oper_id);

		info = IpSearcher.Search("203.0.113.5", IpSearcher.IPNET);
		assertEquals("教育网", info.oper);
		assertEquals(7, info.oper_id);
	}

	@Test
	public void taobaoGivesShortFormsAndFirstOperator() {
		IpSearcher.IPINFO info = IpSearcher.Search("198.51.100.7", IpSearcher.TAOBAO);
		assertEquals("广西", info.province);
		assertEquals("南宁", info.city);
		// With two operators joined by "/", oper_id follows the first one, giving 2.
		assertEquals("联通/电信", info.oper);
		assertEquals(2, info.oper_id);

		info = IpSearcher.Search("192.0.2.200", IpSearcher.TAOBAO);
		assertEquals("北京", info.province);
		assertEquals("北京", info.city);
		assertEquals(1, info.oper_id);
	}

	@Test
	public void unknownOrEmptyAddressLeavesTheDefaults() {
		// An address the service does not know leaves every field at its default: "" and 0.
		IpSearcher.IPINFO info = IpSearcher.Search("203.0.113.200");
		assertEquals("", info.country);
		assertEquals("", info.desc);
		assertEquals(0, info.oper_id);

		// The request count is unchanged after the empty-address lookup, which shows no HTTP
		// request was made.
		int asked = service.requests();
		info = IpSearcher.Search("");
		assertEquals("", info.province);
		assertEquals(0, info.oper_id);
		assertEquals(asked, service.requests());
	}
}
