/*
 * Checks the shared helpers against fixed inputs and their exact results: date and time
 * arithmetic, string conversions with and without defaults, enum and partial-name lookups, the
 * enum-keyed GLValueMap, and CSV quoting in both directions. The tests share no state, so they may
 * run in any order.
 */
package com.lanvivia.glbase.gllib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivia.glbase.gllib.IGLLibEnums.EGLDayOfWeek;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLogAttribute;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLogLevel;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The GLUtil, GLValueMap and GLCSV rules that every program rests on.
 */
class GLUtilRulesTest {
	@Test
	void dateArithmetic() {
		// 2012 is a leap year, so two days after 28 February is 1 March rather than 2 March.
		assertEquals("20120301", GLUtil.dateAddDays("20120228", 2));
		// A fourteen-digit timestamp keeps its time of day when days are added, and passing 31
		// December carries into the next year.
		assertEquals("20130101235959", GLUtil.dateAddDays("20121231235959", 1));
		assertEquals("20130101000001", GLUtil.timeAddSeconds("20121231235959", 2));
		// From 23:58:43 to midnight is 77 seconds, and 17 more seconds on the next day make 94.
		assertEquals(94, GLUtil.secondsBetween("20121011235843", "20121012000017"));
		assertEquals(EGLDayOfWeek.Friday, GLUtil.getDayOfWeek("20121012"));
		assertEquals(EGLDayOfWeek.Sunday, GLUtil.getDayOfWeek("20121014120000"));
		assertEquals(29, GLUtil.getDaysInMonth(2012, 2));
		assertEquals(28, GLUtil.getDaysInMonth(2013, 2));
		// Going through milliseconds and back must keep all fourteen digits.
		assertEquals("20130509131415", GLUtil.formatDateYYYYMMDDHHMMSS(GLUtil.stringToMillis("20130509131415")));
		// "2013-05-09" is not in the digits-only form, so the fallback "20010101" is parsed
		// instead and gives midnight.
		assertEquals("20010101000000", GLUtil.formatDateYYYYMMDDHHMMSS(GLUtil.stringToDate("2013-05-09", "20010101")));
		// With a null fallback, an unparsable value gives null.
		assertNull(GLUtil.stringToDate("x", null));
		// A non-null fallback is parsed as well, so a fallback that cannot be parsed throws.
		assertThrows(IllegalArgumentException.class, () -> GLUtil.stringToDate("x", ""));
	}

	@Test
	void conversionsWithDefaults() {
		// Whitespace around the digits is trimmed before parsing.
		assertEquals(12, GLUtil.stringToInt(" 12 "));
		// Trailing text makes the whole value unparsable, so the default 7 comes back.
		assertEquals(7, GLUtil.stringToInt("12x", 7));
		assertEquals(0L, GLUtil.stringToLong(""));
		// BigDecimal.equals compares scale, so this also proves "1.50" is not reduced to 1.5.
		assertEquals(new BigDecimal("1.50"), GLUtil.stringToDec("1.50"));
		assertEquals(BigDecimal.ONE, GLUtil.stringToDec("one", BigDecimal.ONE));
		// "?" is neither a yes nor a no, so the supplied default true decides.
		assertTrue(GLUtil.stringToBoolean("yes") && GLUtil.stringToBoolean("Y", false) && GLUtil.stringToBoolean("?", true));
		assertFalse(GLUtil.stringToBoolean("N", true) || GLUtil.stringToBoolean("maybe"));
		// Suffixes ignore case and count in 1024s: "100mb" is 100 * 1024 * 1024 = 104857600.
		assertEquals(100L * 1024 * 1024, GLUtil.convertByteSpecToLong("100mb"));
		assertEquals(1024L, GLUtil.convertByteSpecToLong("1K"));
		assertEquals(512L, GLUtil.convertByteSpecToLong("512"));
		assertThrows(IllegalArgumentException.class, () -> GLUtil.convertByteSpecToLong("lots"));
		// gcd(12, 18) is 6, and gcd(6, 30) is still 6.
		assertEquals(6, GLUtil.gcd(12, 18, 30));
	}

	@Test
	void lookups() {
		// The name matches regardless of case; an unknown name gives the supplied default.
		assertEquals(EGLLogLevel.Major, GLUtil.enumLookup(EGLLogLevel.class, "major", EGLLogLevel.Debug));
		assertEquals(EGLLogLevel.Debug, GLUtil.enumLookup(EGLLogLevel.class, "nothing", EGLLogLevel.Debug));
		// The map ignores case, so lookups in lower case can find keys stored with capitals.
		final TreeMap<String, Integer> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(Map.of("Memory", 1, "Meta", 2, "Exit", 3));
		// Only "Exit" starts with "ex", so its full stored spelling is returned.
		assertEquals("Exit", GLUtil.lookupForPartialMatch(map, "ex"));
		assertEquals("Memory", GLUtil.lookupForPartialMatch(map, "memory"));
		// Both "Memory" and "Meta" start with "me", and an ambiguous prefix gives an empty string,
		// which differs from the null for no match.
		assertEquals("", GLUtil.lookupForPartialMatch(map, "me"));
		assertNull(GLUtil.lookupForPartialMatch(map, "help"));
	}

	@Test
	void valueMapKeyedByEnums() {
		// Passing true makes keys case-insensitive, so the enum constant Cut finds the key stored
		// as "cut".
		final GLValueMap caseInsensitive = new GLValueMap(true);
		caseInsensitive.put("cut", "Y");
		caseInsensitive.put("Count", "12");
		assertTrue(caseInsensitive.containsKey(EGLLogAttribute.Cut) && caseInsensitive.asBoolean(EGLLogAttribute.Cut));
		assertEquals(12, caseInsensitive.asInt("COUNT"));
		// A missing key reads as an empty string, not null.
		assertEquals("", caseInsensitive.asString("missing"));
		caseInsensitive.remove(EGLLogAttribute.Cut);
		// With Cut removed, "Count" is the first key, still spelled as it was stored.
		assertEquals("Count", caseInsensitive.firstKey());
		final GLValueMap caseSensitive = new GLValueMap(false);
		caseSensitive.put("cut", "Y");
		// In a case-sensitive map the constant's spelling "Cut" does not match "cut".
		assertFalse(caseSensitive.containsKey(EGLLogAttribute.Cut));
	}

	@Test
	void csvQuoting() throws Exception {
		// Both quote characters work; a doubled quote inside stands for one; spaces around a
		// quoted value are dropped; a trailing comma adds a final empty value.
		assertEquals(List.of("a", "it's", "x\"y", ""), GLCSV.extract("a, 'it''s' ,\"x\"\"y\","));
		assertEquals(List.of("1", "", "3"), GLCSV.extract("1,,3"));
		// A quote that is never closed is an error.
		assertThrows(GLCSVException.class, () -> GLCSV.extract("a,'open"));
		// Text straight after a closing quote is an error.
		assertThrows(GLCSVException.class, () -> GLCSV.extract("'a'b,c"));
		final List<String> values = List.of("plain", "with,comma", "say \"hi\"", "'lead");
		// buildCSV output must parse back to the same list, including a comma, embedded double
		// quotes and a leading single quote.
		assertEquals(values, GLCSV.extract(GLCSV.buildCSV(null, values).toString()));
	}
}
