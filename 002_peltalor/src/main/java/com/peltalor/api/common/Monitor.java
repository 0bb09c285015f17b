/*
 * Keeps one Swing list model of progress notifications per PATS id, created on first request in a
 * concurrent map. publish looks up the model on the calling thread and appends to it on the event
 * thread, so list listeners see changes only there.
 */
package com.peltalor.api.common;

import com.peltalor.api.OrderManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * The progress notifications of the orders, one list per order (by PATS id), filled on the Swing
 * event thread.
 */
public class Monitor {

	private final Map<String, DefaultListModel<OrderManager.OrderProgressNotification>> models = new ConcurrentHashMap<String, DefaultListModel<OrderManager.OrderProgressNotification>>();

	/**
	 * The notifications of an order so far (an empty list before the first).
	 */
	public DefaultListModel getModel(String patsId) {
		// Repeated calls with one id return the same model, so a view opened before the first
		// notification still sees later ones.
		return models.computeIfAbsent(patsId, k -> new DefaultListModel<OrderManager.OrderProgressNotification>());
	}

	public void publish(final OrderManager.OrderProgressNotification notification) {
		final DefaultListModel<OrderManager.OrderProgressNotification> model = getModel(
				notification.getOrder().getStrategy().getPATSId());
		// DefaultListModel fires to Swing listeners, so the append is handed to the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				model.addElement(notification);
			}
		});
	}
}
