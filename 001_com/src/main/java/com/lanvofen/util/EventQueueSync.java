package com.lanvofen.util;

public final class EventQueueSync
{
	/**
	 * Decided by thread name alone: any name containing "EventQueue", or "AppletEventDispatcher"
	 * in any case.
	 */
	public static boolean isEventQueueThread()
	{
		String s = Thread.currentThread().getName();
		int pos = s.indexOf ("EventQueue");
		if ((pos == -1) && (!s.equalsIgnoreCase("AppletEventDispatcher")))
		{
			return false;
		}

		return true;
	}

	public Object treeLock = new Object();
	public volatile boolean ready = false;
	public Object notifyLock = new Object();

	/**
	 * The names ConvenientAppletBase uses for the same handshake: releaseLock is treeLock,
	 * blockedLock is notifyLock, queueBlocked plays the part of ready.
	 */
	public final Object releaseLock = treeLock;
	public final Object blockedLock = notifyLock;
	public volatile boolean queueBlocked = false;
}
