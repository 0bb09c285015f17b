/*
 * Walks the file record by record and tells records from other lines by their first byte. A line
 * that starts with a digit is handed whole to MessageLogger.readMessage, which fills the shared
 * buffer and returns the header. The header's length then cuts the text from the buffer, and any
 * other line is skipped up to its newline.
 */
package com.peltalor.util.dingo;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiFunction;

import javax.swing.DefaultListModel;

/**
 * Reads back the files a {@link MessageLogger} writes (a time zone line, then one record per
 * message; a rolled log notes where it rolled) into the rows of a {@link DingoTableModel}; each
 * record becomes the entry the factory makes of its header and text.
 */
public final class MessageLogReader {

	private MessageLogReader() {
	}

	public static DingoTableModel read(File file, BiFunction<MessageHeader, String, DingoLogEntry> entries) throws IOException {
		DefaultListModel<DingoLogEntry> rows = new DefaultListModel<DingoLogEntry>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			// One buffer serves every record, so each text is copied into a String before the next
			// read overwrites it.
			byte[] buffer = new byte[MessageLogger.MAX_LOG_SIZE * 64];
			while (true) {
				// The mark lets reset put the peeked digit back, so readMessage starts at the
				// record's first byte. The mark holds while fewer than buffer.length bytes are
				// read.
				in.mark(buffer.length);
				int first = in.read();
				if (first < 0)
					break;
				if (first < '0' || first > '9') {
					// The time zone line or the roll notice: not a message.
					skipLine(in);
					continue;
				}
				in.reset();
				MessageHeader header;
				try {
					header = MessageLogger.readMessage(buffer, 0, in);
				} catch (EOFException e) {
					break;
				}
				// new String decodes with the platform default charset.
				rows.addElement(entries.apply(header, new String(buffer, 0, header.getLength())));
			}
		}
		// An empty file, or one holding only the zone line, counts as unreadable.
		if (rows.isEmpty())
			throw new IOException("No messages in " + file);
		DingoTableModel model = new DingoTableModel(rows);
		// Records written without an id of their own are told apart by their row.
		model.reindex();
		return model;
	}

	private static void skipLine(InputStream in) throws IOException {
		int b;
		do
			b = in.read();
		while (b >= 0 && b != '\n');
	}
}
