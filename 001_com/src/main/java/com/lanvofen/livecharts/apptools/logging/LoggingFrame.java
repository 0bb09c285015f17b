/*
 * Keeps a single log window in the static instance field. open creates the window when none
 * exists, fills it from the current session log file and attaches a handler to the root logger, so
 * later records are appended. dispose detaches that handler, clears instance and keeps the window
 * size. getProperties and setProperties exchange that size with the session properties.
 */
package com.lanvofen.livecharts.apptools.logging;

import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The log window of the menu: shows what this session has logged so far and then every new log
 * record while it is open. Only one is open at a time; its size is kept in the session properties
 * under "size".
 */
public final class LoggingFrame extends CommonFrame
{
	private static final Dimension defaultSize = new Dimension(700, 400);
	private static Dimension size = defaultSize;
	private static LoggingFrame instance = null;

	private final JTextArea textArea = new JTextArea();

	/** Hands each new log record to the text area on the event thread. */
	private final Handler handler = new Handler()
	{
		public void publish(final LogRecord record)
		{
			// Formatting runs on the thread that logs, and only the append is posted to the event
			// queue, since Swing components are updated from the event thread.
			final String line = getFormatter().format(record);
			EventPoster.postToEventQueue(new Runnable()
			{
				public void run()
				{
					textArea.append(line);
				}
			});
		}

		public void flush()
		{
		}

		public void close()
		{
		}
	};

	private LoggingFrame()
	{
		super(languageManager.getText("comp.mmbar.log"));
		textArea.setEditable(false);
		// Text already in the session file is loaded once; after that, new lines come only through
		// the handler, and the file is not read again.
		textArea.setText(readCurrentLog());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		setSize(size);
		handler.setFormatter(new SimpleFormatter());
		// On the root logger, the handler receives records from every logger that passes records
		// up to the root.
		Logger.getLogger("").addHandler(handler);
	}

	private static String readCurrentLog()
	{
		File logFile = LoggingManager.getInstance().getCurrentLogFile();
		if (logFile == null || !logFile.exists())
		{
			return "";
		}
		try
		{
			// The whole file is read into memory with the platform default charset; a read error
			// gives an empty window rather than a failure.
			return new String(Files.readAllBytes(logFile.toPath()), Charset.defaultCharset());
		}
		catch (IOException e)
		{
			return "";
		}
	}

	public static LoggingFrame open(Component parent)
	{
		if (instance == null)
		{
			instance = new LoggingFrame();
			instance.addWindowListener(new WindowAdapter()
			{
				public final void windowClosing(WindowEvent e)
				{
					instance.onCancel();
				}
			});
			// Only a newly created window is opened; a later open call just brings the existing
			// one to the front.
			instance.openDialog(parent);
		}
		instance.toFront();
		return instance;
	}

	public static LoggingFrame getOpenInstance()
	{
		return instance;
	}

	public static void closeIfOpen()
	{
		if (instance != null)
		{
			instance.onCancel();
		}
	}

	public static LCSessionProperties getProperties()
	{
		LCSessionProperties properties = new LCSessionProperties();
		properties.setDimension("size", instance != null ? instance.getSize() : size);
		return properties;
	}

	public static void setProperties(LCSessionProperties properties)
	{
		size = properties.getDimension("size", size);
		if (instance != null)
		{
			instance.setSize(size);
		}
	}

	protected void onConfirm()
	{
		onCancel();
	}

	public void dispose()
	{
		// Only the registered instance stores its size and clears the field, so disposing any
		// other frame leaves the singleton in place.
		if (instance == this)
		{
			size = getSize();
			instance = null;
		}
		Logger.getLogger("").removeHandler(handler);
		super.dispose();
	}
}
