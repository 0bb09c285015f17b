/*
 * Writes records through a MessageLogger over a file stream and reads them back with the static
 * readMessage. After a first line that is skipped, each record gives a MessageHeader (id, time,
 * tag, length) and puts its body bytes into the caller's buffer. The log id must be registered
 * with LogSettings first, or the logger writes nothing, as the last test shows. Records written
 * from a byte range and from a string with a header both have to read back in order.
 */
package com.peltalor.util.dingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltalor.util.dingo.MessageLogger.LogMessageTag;
import com.peltalor.util.logging.LogSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class MessageLoggerTest {

	/**
	 * A logger over a file stream (as the session opens it) writes records that readMessage
	 * reads back: id, time to the millisecond, tag and body.
	 */
	@Test
	public void writtenRecordsReadBack() throws Exception {
		File dir = Files.createTempDirectory("msglog").toFile();
		File file = new File(dir, "japi.log");
		// Registering the id gives the log a level, without which the logger would write no
		// records.
		LogSettings.getInstance().registerLog("japi");
		MessageLogger log = new MessageLogger(new FileOutputStream(file), "japi");
		byte[] body = "LOGIN user=A".getBytes(StandardCharsets.US_ASCII);
		long before = System.currentTimeMillis();
		log.writeMessage(body, 0, body.length, LogMessageTag.SENT_MESSAGE);
		log.writeMessage("reply", new MessageHeader(5, new java.util.Date(), LogMessageTag.RECEIVED_MESSAGE));
		log.close();

		// readMessage reads one record per call from the current stream position, so the leading
		// line has to be skipped byte by byte up to its newline first.
		try (InputStream in = new FileInputStream(file)) {
			// The first line is the time zone notice.
			while (in.read() != '\n') {
			}
			// Each body is copied into buf starting at offset 0, and 100 bytes is enough for the
			// bodies used here.
			byte[] buf = new byte[100];
			MessageHeader h = MessageLogger.readMessage(buf, 0, in);
			assertEquals(LogMessageTag.SENT_MESSAGE, h.getTag());
			assertEquals("LOGIN user=A", new String(buf, 0, body.length, StandardCharsets.US_ASCII));
			assertTrue(h.getId() > 0);
			// The stored time is only checked to within 5 seconds of the write, so a slow machine
			// does not fail the test.
			assertTrue(Math.abs(h.getTime().getTime() - before) < 5000);
			MessageHeader h2 = MessageLogger.readMessage(buf, 0, in);
			assertEquals(LogMessageTag.RECEIVED_MESSAGE, h2.getTag());
			assertEquals(0, h2.getId());
			assertEquals("reply", new String(buf, 0, 5, StandardCharsets.US_ASCII));
		}
	}

	/**
	 * A body with a non-ASCII character (more bytes than characters) does not shift the next
	 * record.
	 */
	@Test
	public void nonAsciiBodyKeepsNextRecord() throws Exception {
		File file = new File(Files.createTempDirectory("msglog").toFile(), "japi.log");
		LogSettings.getInstance().registerLog("japi");
		MessageLogger log = new MessageLogger(new FileOutputStream(file), "japi");
		// The ü makes the body longer in bytes than in characters. If the record length counted
		// characters, reading the first record would stop short and the second read would start
		// inside the first body.
		log.writeMessage("city=Zürich", new MessageHeader(1, new java.util.Date(), LogMessageTag.USER));
		log.writeMessage("reply", new MessageHeader(2, new java.util.Date(), LogMessageTag.RECEIVED_MESSAGE));
		log.close();

		try (InputStream in = new FileInputStream(file)) {
			while (in.read() != '\n') {
			}
			byte[] buf = new byte[100];
			MessageLogger.readMessage(buf, 0, in);
			MessageHeader h2 = MessageLogger.readMessage(buf, 0, in);
			assertEquals(LogMessageTag.RECEIVED_MESSAGE, h2.getTag());
			// getLength gives the body length in bytes, which is exactly what new String needs to
			// read "reply" back.
			assertEquals("reply", new String(buf, 0, h2.getLength()));
		}
	}

	/**
	 * A log without a configured level writes nothing.
	 */
	@Test
	public void unregisteredLogWritesNothing() throws Exception {
		File file = File.createTempFile("unreg", ".log");
		// This id is never registered with LogSettings, so the logger has no level for it.
		MessageLogger log = new MessageLogger(new FileOutputStream(file), "unregistered-id");
		log.writeMessage("x", new MessageHeader(1, new java.util.Date(), LogMessageTag.INFO));
		log.close();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			// The file is created but stays empty, so the first readLine returns null.
			assertEquals(null, r.readLine());
		}
	}
}
