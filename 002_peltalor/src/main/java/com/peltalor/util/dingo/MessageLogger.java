/*
 * Writes log lines as "id:time:tag:length:payload" followed by a newline, and parses that format
 * back into a MessageHeader and payload bytes. Each instance wraps one output stream under a log
 * id and registers itself in a static map, which closeAll, setMaxLogSize and size checks go
 * through. Static LogConfig entries loaded from Preferences decide whether a log id writes at all,
 * and a shared byte limit triggers one notice and a switch to a fresh file. A time zone line opens
 * each new file.
 */
package com.peltalor.util.dingo;

import com.peltalor.util.Dispatcher;
import com.peltalor.util.Message;
import com.peltalor.util.logging.LogFolders;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * This class logs data to a file. In order to be able to read it out as well,
 * all messages are written with a prefix containing the message ID, timestamp,
 * tag and length. This is written as a String prefix.
 */
public class MessageLogger {

	/**
	 * The four-character codes written into each header. TAG_LEN tells readMessage how many bytes
	 * to take for them.
	 */
	public enum LogMessageTag {
		SENT_MESSAGE("sent"), RECEIVED_MESSAGE("recd"), USER("user"), SYSTEM(
				"syst"), ERROR("erro"), INFO("info");

		private String tag;
		public static final int TAG_LEN = 4;

		private LogMessageTag(String tag) {
			this.tag = tag;
		}

		@Override
		public String toString() {
			return tag;
		}

		/**
		 * Returns null for any text that is not one of the codes, and readMessage passes that null
		 * into the header.
		 */
		public static LogMessageTag getLogMessageTag(String tag) {
			for (LogMessageTag t : LogMessageTag.values()) {
				if (t.toString().equals(tag)) {
					return t;
				}
			}
			return null;
		}
	};

	private static final Logger logger = Logger
			.getLogger(MessageLogger.class);
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle("com.peltalor.util.log_resources");

	/**
	 * Parses the seconds-precision pattern followed by an optional fraction of zero to six digits
	 * with its decimal point.
	 */
	public static final ThreadLocal<DateTimeFormatter> LOG_TIME_MICRO_READER_FORMAT = new ThreadLocal<DateTimeFormatter>() {
		@Override
		protected DateTimeFormatter initialValue() {
			return new DateTimeFormatterBuilder().appendPattern(
					LOG_TIME_MICRO_FORMAT_STRING).appendFraction(
					ChronoField.NANO_OF_SECOND, 0, 6, true).toFormatter();
		}
	};

	/**
	 * Formats seconds precision plus an optional '.' and exactly six micro-of-second digits.
	 */
	public static final ThreadLocal<DateTimeFormatter> LOG_TIME_MICRO_WRITER_FORMAT = new ThreadLocal<DateTimeFormatter>() {
		@Override
		protected DateTimeFormatter initialValue() {
			return new DateTimeFormatterBuilder().append(
					DateTimeFormatter.ofPattern(LOG_TIME_MICRO_FORMAT_STRING))
					.appendOptional(
							new DateTimeFormatterBuilder()
									.appendLiteral('.')
									.appendValue(ChronoField.MICRO_OF_SECOND,
											6, 6, SignStyle.NOT_NEGATIVE)
									.toFormatter()).toFormatter();
		}
	};

	/**
	 * A SimpleDateFormat per thread, because one instance is not safe to share across threads.
	 */
	public static final ThreadLocal<SimpleDateFormat> LOG_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(LOG_TIME_FORMAT_STRING);
		}
	};

	public static final String LOG_TIME_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String LOG_TIME_MICRO_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";
	public static final String LOG_TIME_WITHOUT_DATE_MICRO_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The 19-character seconds pattern plus seven for ".SSSSSS" gives 26.
	 */
	public static final int LOG_TIME_MICRO_FORMAT_STRING_LENGTH = LOG_TIME_MICRO_FORMAT_STRING
			.length() + 7;
	public static final String TIME_STAMP_SEPARATOR = ":";
	public static final int DEFAULT_LOG_SIZE = 500;
	public static final int MAX_LOG_SIZE = 9999;

	public static final String LOG_SIZE_KEY = "logSize";
	private static final int KILOBYTE = 1024;
	private static final int MEGABYTE = KILOBYTE * KILOBYTE;
	private static Map<String, LogConfig> logs = new HashMap<String, LogConfig>();
	private static Map<String, MessageLogger> loggers = new HashMap<String, MessageLogger>();
	private static Map<String, String> rollingLogFilesDefaultFileNames = new HashMap<String, String>();
	/**
	 * Starts unlimited until setMaxLogSize or loadLogConfig applies a megabyte value.
	 */
	private static long maxLogSize = Long.MAX_VALUE;
	private String logId;
	private long bytesWritten;
	private StringBuilder headerBuffer;
	private boolean limitReached;
	private OutputStreamWriter writer;

	private final String fileName;

	public static String LOGTAG_JAPI = "japi";
	public static String LOGTAG_STAS = "stas";
	public static String LOGTAG_PROMARK = "promark";
	public static String LOGTAG_CONTROLSTAS = "control";
	public static String LOGTAG_PRICEFEED = "priceFeed";

	static {
		rollingLogFilesDefaultFileNames.put(LOGTAG_STAS, "comms.log");
		rollingLogFilesDefaultFileNames.put(LOGTAG_JAPI, "japi.log");
		rollingLogFilesDefaultFileNames.put(LOGTAG_PROMARK, "PTA.log");
		rollingLogFilesDefaultFileNames.put(LOGTAG_PRICEFEED, "prices.log");
		rollingLogFilesDefaultFileNames.put(LOGTAG_CONTROLSTAS, "controlCommands");
	}
	
	public MessageLogger(OutputStream out, String logID) {
		this.logId = logID;
		this.writer = new OutputStreamWriter(out);
		headerBuffer = new StringBuilder(1000);
		// A later logger with the same id replaces this one in the map.
		loggers.put(logID, this);
		// logId is assigned above because the fallback in resolveFileName looks it up.
		fileName = resolveFileName(out);
	}

	private String resolveFileName(OutputStream out) {
		String s = "";
		if (out instanceof FileOutputStream) {
			FileOutputStream os = (FileOutputStream) out;
			try {
				// Reads FileOutputStream's private path field by reflection to learn the file
				// name. Streams that are not file streams yield "", which disables rotation.
				Field f = FileOutputStream.class.getDeclaredField("path");
				f.setAccessible(true);
				s = Paths.get((String) f.get(os)).getFileName().toString();
			} catch (NoSuchFieldException | SecurityException
					| IllegalArgumentException | IllegalAccessException | java.lang.reflect.InaccessibleObjectException e) {
				// if any issues reading from the field, fall back to the
				// default log name for this log id
				s = rollingLogFilesDefaultFileNames.get(logId);
			}
		}

		return s;
	}

	public static void closeAll() {
		for (MessageLogger messageLogger : loggers.values()) {
			try {
				if (messageLogger != null) {
					messageLogger.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	public static Map<String, MessageLogger> getLoggers() {
		return loggers;
	}

	public static Map<String, LogConfig> getLogs() {
		return logs;
	}

	public static int getMaxLogSizeMb() {
		return (int) (maxLogSize / MEGABYTE);
	}

	public static void setMaxLogSize(int logSize) {
		// Values outside 1..9999 MB are ignored. For example, 500 becomes 524,288,000 bytes, and
		// loggers still under the new limit have their limit flag cleared.
		if (logSize > 0 && logSize <= MAX_LOG_SIZE) {
			maxLogSize = (long) logSize * MEGABYTE;
			for (MessageLogger logger : loggers.values()) {
				if (maxLogSize > logger.bytesWritten) {
					logger.resetLimit();
				}
			}
		}
	}

	public static void loadLogConfig(Preferences p) throws BackingStoreException {
		for (String name : p.keys()) {
			int level = p.getInt(name, 1);
			LogConfig logConf = new LogConfig(name, level);
			logs.put(name, logConf);
		}
		// Applied after the per-log levels, and uses the 500 MB default when no size key is
		// stored.
		setMaxLogSize(p.getInt(LOG_SIZE_KEY, DEFAULT_LOG_SIZE));
	}

	public static void saveLogConfig(Preferences p) throws BackingStoreException {
		// Clearing first drops entries for logs no longer in the map.
		p.clear();
		for (LogConfig config : logs.values()) {
			p.putInt(config.name, config.level);
		}
		p.putInt(LOG_SIZE_KEY, (int) (maxLogSize / MEGABYTE));
	}

	/**
	 * Parses one record from the stream. Digits up to the first ':' give the id, then readPrefix
	 * takes the time. Four bytes are read as the tag, the ':' after it is skipped, and digits up
	 * to the next ':' give the length. Exactly that many payload bytes go into message at offset,
	 * and the trailing newline is skipped. For example, "42:<time>:sent:5:hello\n" yields id 42,
	 * tag SENT_MESSAGE and length 5.
	 */
	public static MessageHeader readMessage(byte[] message, int offset,
			InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);

		byte b;
		int id = 0;
		while ((b = din.readByte()) >= '0' && b <= '9') {
			id = id * 10 + (b - '0');
		}

		String sDate = MessageLogger.readPrefix(din);

		// read tag
		byte tag[] = new byte[LOG_TIME_MICRO_FORMAT_STRING_LENGTH];
		int couldRead = din.read(tag, 0, LogMessageTag.TAG_LEN);
		String sTag = new String(tag, 0, couldRead);

		// message length
		din.skip((TIME_STAMP_SEPARATOR).length());
		boolean foundSeparator = false;

		StringBuilder sLen = new StringBuilder();

		// read subsequent bytes until prefix separator (:) or a non
		// numeric is found
		while (!foundSeparator) {
			b = din.readByte();
			if (b == TIME_STAMP_SEPARATOR.charAt(0)) {
				foundSeparator = true;
			} else if (Character.isDigit(b)) {
				sLen.append((char) b);
			} else {
				break;
			}
		}

		String lengthRead = sLen.toString();
		try {
			// A missing or non-numeric length surfaces as an IOException carrying the parse error.
			int length = Integer.parseInt(lengthRead);
			din.skip((TIME_STAMP_SEPARATOR).length() - 1);
			if ((offset + length) > message.length) {
				logger.warn("This is wrong. Offset " + offset + length
						+ ", Message length " + message.length);
			}
			din.read(message, offset, length);
			din.skip(1); // skip terminating line break
			return new MessageHeader(id, length, sDate,
					LogMessageTag.getLogMessageTag(sTag));
		} catch (NumberFormatException e) {
			throw new IOException("Could not read message length in dingo log",
					e);
		}
	}

	/**
	 * The id loop has already consumed the ':' after the id. The HH:mm:ss time holds two colons,
	 * so the third ':' seen ends the time. That third ':' is consumed but not appended.
	 */
	private static String readPrefix(DataInputStream din) throws IOException {
		StringBuilder sDate = new StringBuilder();
		int numRead = 0;
		int readTill = 2;

		byte read = din.readByte();
		while (numRead <= readTill) {
			sDate.append((char) read);
			read = din.readByte();
			if (read == TIME_STAMP_SEPARATOR.charAt(0)) {
				numRead = numRead + 1;
			}
		}

		if (sDate.length() == 0)
			throw new IOException("Cannot read more");
		return sDate.toString();
	}

	public synchronized void writeMessage(byte[] message, int off, int len,
			LogMessageTag tag) throws IOException {

		// Stamps the current time and takes an id from assignId before delegating.
		MessageHeader h = new MessageHeader(len, new Date(), tag);
		h.assignId();

		writeMessage(message, off, len, h);
	}

	public synchronized void writeMessage(byte[] message, int off, int len,
			MessageHeader h) throws IOException {
		writeLine(new String(message, off, len), h);
	}

	public synchronized void writeMessage(String serialized, MessageHeader h)
			throws IOException {
		writeLine(serialized, h);
	}

	private void writeLine(String line, MessageHeader h) throws IOException {

		// Nothing is written when the log id has no config or a level of 0 or less.
		LogConfig logConf = logs.get(logId);

		// Once over the limit, the first call writes a notice and tries to rotate. If rotation
		// cannot happen, limitReached stays set and every later line is dropped until resetLimit
		// or setMaxLogSize clears it.
		if (bytesWritten > maxLogSize) {
			handleSizeLimit();
			if (limitReached) {
				return;
			}
		}
		if (logConf != null && logConf.level > 0) {

			// A zero count means a fresh file, both at the start and after rotation, so each file
			// begins with the time zone line.
			if (bytesWritten == 0) {
				writeTimeZoneHeader();
			}

			// The header length is the payload's byte count in the default charset, which is what
			// readMessage uses to read the payload back.
			writeHeader(h, line.getBytes(Charset.defaultCharset()).length);
			writer.write(line);
			writer.write("\n");
			writer.flush();
			// This running count is what the size limit, isFull and getSizeLabel compare against.
			bytesWritten += headerBuffer.length() + line.length() + 2;
		}

	}

	private void writeTimeZoneHeader() throws IOException {
		String header = timeZoneNotice();
		writer.write(header);
		writer.write("\n");
		writer.flush();
		bytesWritten += headerBuffer.length() + header.length() + 2;

	}

	private void handleSizeLimit() throws IOException {
		if (!limitReached) {
			writer.write("FILE SIZE LIMIT REACHED ROLLING LOG TO NEW FILE\n");
			String name = MessageFormat.format(
					bundle.getString("logSizeLimitReached"), getLogId());
			Dispatcher.getInstance().dispatch(
					new Message(Message.MessageSeverity.WARN, logId, name));
			limitReached = true;
			rotateFile();
		}
	}

	/**
	 * Skipped when no file name was resolved. Otherwise the old writer is closed and a new stream
	 * is opened on the resolved path. The folder is prepared under the name without its extension,
	 * for example "comms" for "comms.log".
	 */
	private void rotateFile() throws IOException, FileNotFoundException {
		if (fileName == null || fileName.isEmpty()) {
			return;
		}
		writer.flush();
		writer.close();

		if (fileName.lastIndexOf(".") != -1) {

			LogFolders.getInstance().prepareFolder(
					fileName.substring(0, fileName.lastIndexOf(".")));
		}else{
			
			LogFolders.getInstance().prepareFolder(fileName);
		}

		File file = new File(LogFolders.getInstance().resolvePath(fileName));
		FileOutputStream fos = new FileOutputStream(file);
		writer = new OutputStreamWriter(fos);

		// The count is reset so the next write emits the time zone header and the limit check
		// starts over.
		bytesWritten = 0;

		this.resetLimit();
	}

	private String timeZoneNotice() throws IOException {

		TimeZone tz = TimeZone.getDefault();
		// Uses the offset in effect now, including any daylight saving.
		int offset = tz.getOffset(System.currentTimeMillis());
		
		// Splits the millisecond offset into hours, minutes and seconds. For example, 19,800,000
		// ms gives 5 h and 330-300=30 min, so "05:30:00".
		String offsetTime =  String.format("%02d:%02d:%02d", 
			    TimeUnit.MILLISECONDS.toHours(offset),
			    TimeUnit.MILLISECONDS.toMinutes(offset) - 
			    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(offset)),
			    TimeUnit.MILLISECONDS.toSeconds(offset) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(offset))
			);
		
		return "***** System Default Time Zone : " + tz.getDisplayName() + " ( " + tz.getID() + " ).  This time zone is offset by : " + offsetTime +
				" from UTC. *****";
	}

	private void writeHeader(MessageHeader header, int length)
			throws IOException {

		String time = com.peltalor.util.logging.MicroTimeFormatter.getInstance().format2(header.getTime());
		LogMessageTag tag = header.getTag();
		// The buffer is reused across writes. Its length after this method is what writeLine adds
		// to the byte count.
		headerBuffer.setLength(0);
		headerBuffer.append(header.getId());
		headerBuffer.append(TIME_STAMP_SEPARATOR);
		headerBuffer.append(time);
		headerBuffer.append(TIME_STAMP_SEPARATOR);
		headerBuffer.append(tag.toString());
		headerBuffer.append(TIME_STAMP_SEPARATOR);
		headerBuffer.append(length);
		headerBuffer.append(TIME_STAMP_SEPARATOR);
		writer.write(headerBuffer.toString());
	}

	public void resetLimit() {
		limitReached = false;
	}

	public String getLogId() {
		return logId;
	}

	public boolean isFull() {
		return bytesWritten >= maxLogSize;
	}

	public String getSizeLabel() {
		// Integer division truncates before rounding, so 1536 bytes shows as "1K". Any non-zero
		// amount under 1 KB shows as "1K".
		if (bytesWritten < KILOBYTE) {
			return (bytesWritten > 0 ? "1K" : "0K");
		}
		if (bytesWritten < MEGABYTE) {
			return (Math.round(bytesWritten / KILOBYTE)) + "K";
		}
		return Math.round(bytesWritten / MEGABYTE) + "MB";
	}

	public void close() throws IOException {
		if (writer != null) {
			writer.close();
		}

	}
}
