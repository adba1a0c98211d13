package nc.cloudinspect.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

	@Test
	void filterKeepsPathsAndDropsCommandCharacters() {
		// Spaces, parentheses, backslashes and drive colons count as path characters and are kept.
		assertEquals("/home/nc65 (2)/nchome", StringUtils.filter("/home/nc65 (2)/nchome"));
		assertEquals("D:\\yonyou\\home", StringUtils.filter("D:\\yonyou\\home"));
		assertEquals("all", StringUtils.filter("all"));
		// The ; | ` characters and the newline are removed but spaces stay, so the result has a
		// double space.
		assertEquals("/home/nc rm -rf  id", StringUtils.filter("/home/nc; rm -rf | `id`\n"));
	}

	@Test
	void ipAndPortChecks() {
		assertTrue(StringUtils.checkIP("192.168.0.255"));
		assertFalse(StringUtils.checkIP("192.168.0.256"));
		// checkIP accepts only dotted numbers 0 to 255 and rejects host names.
		assertFalse(StringUtils.checkIP("localhost"));
		assertEquals("127.0.0.1", StringUtils.getIpByHostName("localhost"));
		assertTrue(StringUtils.checkPort("65535"));
		// Ports must be digits only, from 1 to 65535.
		assertFalse(StringUtils.checkPort("0"));
		assertFalse(StringUtils.checkPort("65536"));
		assertFalse(StringUtils.checkPort("80a"));
	}

	@Test
	void percentAndScore() {
		// Example: 0.12341 becomes 12.34%, rounded to two decimals.
		assertEquals("12.34%", StringUtils.formatPercent(0.12341));
		assertEquals("100", StringUtils.reComputeScore(0, 0, 0, 0, 0, 0));
		assertEquals("50", StringUtils.reComputeScore(1, 1, 1, 1, 0, 0));
	}
}
