/*
 * Fixes StringUtil's parsing rules in plain JUnit: which integer parsers trim, what null and empty
 * input give, and how CRLF-separated key=value lines become a map.
 */
package com.valvilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class StringUtilTest {
	@Test
	public void parsesNumbersAndKeyValues() {
		// Str2Int trims, unlike StrToInt, which throws on a leading space.
		assertEquals(42, StringUtil.Str2Int(" 42 "));
		assertEquals(-7, StringUtil.StrToInt("-7"));
		assertEquals(5000000000L, StringUtil.StrToLong("5000000000"));
		assertEquals(12, StringUtil.my_parseInt("12"));
		assertTrue(StringUtil.isNullOrEmpty(""));
		assertFalse(StringUtil.isNullOrEmpty(" "));

		// spilt_keyvalues and parseKeyValues must give equal maps for the same input.
		Map<String, String> map = StringUtil.spilt_keyvalues("sub_event=START\r\na=1\r\n");
		assertEquals(2, map.size());
		assertEquals("START", map.get("sub_event"));
		assertEquals("1", map.get("a"));
		assertEquals(map, StringUtil.parseKeyValues("sub_event=START\r\na=1\r\n"));
	}

	@Test
	public void nullGivesZeroAndEmptyMap() {
		assertEquals(0, StringUtil.Str2Int(null));
		assertEquals(0, StringUtil.Str2Int(""));
		assertEquals(0, StringUtil.StrToInt(null));
		assertEquals(0, StringUtil.StrToLong(null));
		assertEquals(0, StringUtil.my_parseInt(null));
		assertTrue(StringUtil.isNullOrEmpty(null));
		assertTrue(StringUtil.parseKeyValues(null).isEmpty());
		assertTrue(StringUtil.parseKeyValues(" ").isEmpty());
		assertTrue(StringUtil.spilt_keyvalues(" ").isEmpty());
	}

	@Test(expected = NumberFormatException.class)
	public void strToIntDoesNotTrim() {
		StringUtil.StrToInt(" 1");
	}

	@Test
	public void keepsOnlyLinesWithExactlyOneEquals() {
		// Lines with no '=', with two, or with an empty value like "c=" are dropped. A repeated
		// key keeps its last value, so a is 9, and the final line without CRLF still counts.
		Map<String, String> map = StringUtil.spilt_keyvalues("a=1\r\nnoequals\r\nb=2=3\r\nc=\r\nd=4\r\na=9");
		assertEquals(2, map.size());
		assertEquals("9", map.get("a"));
		assertEquals("4", map.get("d"));
	}
}
