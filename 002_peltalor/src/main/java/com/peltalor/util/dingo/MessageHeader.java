/*
 * Describes one message record, built either from fields read back from a log or for a new
 * message. New headers take increasing ids from a counter shared by the whole run. Read-back
 * headers keep their logged id until setIndex renumbers them by row.
 */
package com.peltalor.util.dingo;

import com.peltalor.util.dingo.MessageLogger.LogMessageTag;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The prefix of one logged message: id, time, tag and body length.
 */
public class MessageHeader {

	/**
	 * Atomic, so headers numbered on different threads never share an id.
	 */
	private static final AtomicLong nextId = new AtomicLong(1);

	/**
	 * Not final, because assignId and setIndex replace it after construction.
	 */
	private long id;
	private final int length;
	private final Date time;
	private final LogMessageTag tag;

	/**
	 * A header read back from a log; the time is in the log's "yyyy-MM-dd HH:mm:ss.ffffff" form.
	 *
	 * @throws java.time.format.DateTimeParseException when the time cannot be read
	 */
	public MessageHeader(long id, int length, String time, LogMessageTag tag) {
		this.id = id;
		this.length = length;
		// Surrounding whitespace is trimmed before parsing.
		LocalDateTime t = LocalDateTime.parse(time.trim(), MessageLogger.LOG_TIME_MICRO_READER_FORMAT.get());
		// The logged local time is placed in this machine's default zone, so reading a log in
		// another zone shifts its instants.
		this.time = Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
		this.tag = tag;
	}

	/**
	 * A header for a new message; its id is 0 until assignId is called.
	 */
	public MessageHeader(int length, Date time, LogMessageTag tag) {
		this.length = length;
		this.time = time;
		this.tag = tag;
	}

	/**
	 * Gives this header the next id of this run; ids start at 1.
	 */
	public void assignId() {
		id = nextId.getAndIncrement();
	}

	public long getId() {
		return id;
	}

	/**
	 * Renumbers the header by its position in a list.
	 */
	public void setIndex(int index) {
		id = index;
	}

	public int getLength() {
		return length;
	}

	public Date getTime() {
		return time;
	}

	public LogMessageTag getTag() {
		return tag;
	}
}
