/*
 * Runnable that, on whatever thread runs it, sets sync.ready and notifies notifyLock, then blocks
 * on treeLock until another thread notifies it.
 */
package com.lanvofen.util;

public final class EventQueueSyncWaiter implements Runnable
{
	public EventQueueSyncWaiter (EventQueueSync sync)
	{
		this.sync = sync;
	}

	public final void run()
	{
		synchronized (sync.treeLock)
		{
			// ready is set while treeLock is still held, so a thread that needs treeLock to notify
			// cannot do so before the wait begins.
			synchronized (sync.notifyLock)
			{
				sync.ready = true;
				sync.notifyLock.notify();
			}
			try
			{
				sync.treeLock.wait();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private EventQueueSync sync;
}
