package com.peltalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Test;

public class HostAddressTest {

	@Test
	public void parsesSocketAddress() throws Exception {
		HostAddress a = HostAddress.parse("socket://127.0.0.1:4444");
		assertEquals(InetAddress.getByName("127.0.0.1"), a.getAddress());
		assertEquals(4444, a.getPort());
		// toString writes the address and port back in the same form they were given.
		assertEquals("socket://127.0.0.1:4444", a.toString());
	}

	@Test
	public void schemeIsOptionalAndIpv6NeedsBrackets() throws Exception {
		assertEquals(20010, HostAddress.parse(" 127.0.0.1:20010 ").getPort());
		// The scheme is matched without regard to case. toString writes it in lower case and
		// writes an IPv6 host in full inside brackets.
		HostAddress v6 = HostAddress.parse("SOCKET://[::1]:4444");
		assertEquals(InetAddress.getByName("::1"), v6.getAddress());
		assertEquals("socket://[0:0:0:0:0:0:0:1]:4444", v6.toString());
	}

	@Test
	public void blankTextAndOtherSchemesGiveNull() throws Exception {
		assertNull(HostAddress.parse(null));
		assertNull(HostAddress.parse("  "));
		assertNull(HostAddress.parse("http://127.0.0.1:80"));
	}

	@Test
	public void badPortsAndAddressesThrow() throws Exception {
		// A missing port, a port that is not a number and a port above 65535 all throw
		// NumberFormatException. fail(s) names the input that was wrongly accepted.
		for (String s : new String[] { "socket://127.0.0.1", "socket://127.0.0.1:x", "socket://127.0.0.1:70000" }) {
			try {
				HostAddress.parse(s);
				fail(s);
			} catch (NumberFormatException expected) {
			}
		}
		try {
			// An empty host is an UnknownHostException, not a number problem.
			HostAddress.parse("socket://:4444");
			fail();
		} catch (UnknownHostException expected) {
		}
	}
}
