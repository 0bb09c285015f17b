/*
 * Runs Runnables on the AWT event thread by storing them in a growable ring buffer and posting an
 * ActionEvent from a hidden MenuItem. Each dispatched event makes the listener remove and run one
 * queued Runnable, so posts and runs pair one to one in FIFO order. Subclasses override enqueue
 * and getNextRunnable to add locking.
 */
package com.lanvofen.util;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import netscape.security.PrivilegeManager;

public abstract class EventPosterImplementation
{
	public EventPosterImplementation()
	{
		dispatchItem.addActionListener
		(
			new ActionListener()
			{
				public final void actionPerformed (ActionEvent e)
				{
					Runnable r = getNextRunnable();
					r.run();
				}
			}
		);
	}

	public final void post (Runnable r)
	{
		enqueue (r);
		Toolkit awtToolkit;

		// Requests event-queue access from the browser JVM's security layer before touching the
		// system queue.
		if ( JVMProperties.isNetscapeJvm )
		{
			PrivilegeManager.getPrivilegeManager().enablePrivilege
				("UniversalAwtEventQueueAccess");
			PrivilegeManager.getPrivilegeManager().enablePrivilege
				("TerminalEmulator");
		}
		else
		{
			if ( JVMProperties.isMicrosoftJvm )
			{
				PolicyEngine.assertPermission(PermissionID.UI);
			}
		}

		awtToolkit = Toolkit.getDefaultToolkit();
		EventQueue edq = awtToolkit.getSystemEventQueue();
		edq.postEvent (wakeEvent);
	}

	// Overridable for mutual exclusion reasons.
	protected void enqueue (Runnable runnable)
	{
		// When the ring is full, it is copied into a buffer half again as large, starting from
		// head so the order holds; e.g. 10 slots become 15.
		if (size == queue.length)
		{
			Runnable[] newQueue = new Runnable[queue.length * 3 / 2];

			for (int i = 0; i < size; i++)
			{
				newQueue[i] = queue[ (head + i) % queue.length];
			}

			queue = newQueue;
			head = 0;
		}

		// The tail slot is head plus size, wrapped. For example, head 8, size 3 and length 10 give
		// slot 1.
		queue[ (head + size) % queue.length] = runnable;

		size++;
	}

	// Overridable for mutual exclusion reasons.
	protected Runnable getNextRunnable()
	{
		if (Debug.assertsEnabled)
		{
			Debug.assertTrue (size > 0);
		}

		Runnable runnable = queue[head];

		size--;
		// Advancing head with wraparound keeps the occupied slots contiguous around the ring.
		head = (head + 1) % queue.length;

		return runnable;
	}

	// Each posted event makes the item's listener run the next queued runnable.
	private final MenuItem dispatchItem = new MenuItem();
	private final ActionEvent wakeEvent =
		new ActionEvent (dispatchItem, ActionEvent.ACTION_PERFORMED,
						 "EventPosterImplementation");
	private Runnable[] queue = new Runnable[10];
	private int head = 0;
	private int size = 0;
}
