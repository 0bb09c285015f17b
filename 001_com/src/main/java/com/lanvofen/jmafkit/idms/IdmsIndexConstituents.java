/*
 * Loads the constituent symbols of one index from an XML service on a background thread. When
 * loading ends, it tells registered listeners on the event queue. The constructor starts the first
 * load, and refresh starts another only after a load failed, since only a failure clears loaded.
 * Each load empties the constituents vector before fetching, so readers meanwhile see an empty or
 * partial list.
 */
package com.lanvofen.jmafkit.idms;

import com.lanvofen.jmaf.indexconstituents.IndexConstituentsInfo;
import com.lanvofen.jmaf.indexconstituents.IndexConstituentsListener;
import com.lanvofen.jmaf.indexconstituents.IndexConstituentsProvider;
import com.lanvofen.livecharts.research.template.xml.UrlProvider;
import com.lanvofen.util.Debug;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.web.XmlNode;

import java.util.List;

public final class IdmsIndexConstituents extends IdmsReqestSenderBase implements IndexConstituentsProvider {

	FastVector constituents = new FastVector();

	private FastVector listeners = new FastVector();

	String indexSymbol;

	/**
	 * False only after the latest load failed; refresh uses it to decide whether to load again.
	 */
	boolean loaded = true;

	UrlProvider urlProvider;

	public IdmsIndexConstituents(String indexName, UrlProvider urlProvider) {
		this.indexSymbol = indexName;
		this.urlProvider = urlProvider;
		startLoading();
	}

	public final int getCount() {
		return this.constituents.size();
	}

	public final IndexConstituentsInfo[] getIndexConstituents() {
		// Copies into a fresh array under the vector's lock, so callers get their own array.
		synchronized (constituents) {
			IndexConstituentsInfo[] ret = new IndexConstituentsInfo[constituents.size()];
			constituents.copyInto(ret);
			return ret;
		}
	}

	public final IndexConstituentsInfo getIndexConstituent(int index) {
		// Out-of-range indexes, including any index while the list is empty, yield null rather
		// than an exception.
		if (index >= 0 && index < constituents.size()) {
			return (IndexConstituentsInfo) constituents.elementAt(index);
		}
		return null;
	}

	public final void refresh() {
		if (!this.loaded) {
			this.loaded = true;
			this.startLoading();
		}
	}

	public final synchronized void addListener(IndexConstituentsListener listener) {
		// A listener already registered (by equals) is not added twice, so it is notified once per
		// event.
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	public final synchronized void removeListener(IndexConstituentsListener listener) {
		this.listeners.removeElement(listener);
	}

	/**
	 * Synchronized with add and remove; one failing listener is logged and the rest are still
	 * notified.
	 */
	synchronized void notifyLoaded() {
		for (int i = 0; i < this.listeners.size(); i++) {
			try {
				((IndexConstituentsListener) this.listeners.elementAt(i)).onConstituentsChanged();
			} catch (Exception e) {
				Debug.logUnwrapped(e);
			}
		}
	}

	synchronized void notifyError(final IndexConstituentsException e) {
		for (int i = 0; i < this.listeners.size(); i++) {
			try {
				((IndexConstituentsListener) this.listeners.elementAt(i)).onConstituentsFailed();
			} catch (Exception e1) {
				Debug.logUnwrapped(e1);
			}
		}
	}

	private void startLoading() {
		Runnable task = new Runnable() {
			public final void run() {
				// Marked loaded before fetching; the failure paths below reset it so refresh can
				// retry.
				IdmsIndexConstituents.this.loaded = true;
				try {
					IdmsIndexConstituents.this.constituents.removeAllElements();
					final String url = IdmsIndexConstituents.this.urlProvider.getIndexConstituentsUrl(IdmsIndexConstituents.this.indexSymbol);
					XmlNode idmsTree = IdmsIndexConstituents.this.fetchXml(url);
					// fetchXml returns null when the URL content is not a stream, and that counts
					// as a failure.
					if (idmsTree == null) {
						IdmsIndexConstituents.this.loaded = false;
						// Listener calls are posted to the event queue instead of running on this
						// loading thread.
						EventPoster.postToEventQueue(new Runnable() {
							public final void run() {
								IdmsIndexConstituents.this.notifyError(null);
							}
						});
						return;
					}
					Object o = idmsTree.get("C");
					if (o instanceof List) {
						List<?> array = (List<?>) o;
						for (Object anArr : array) {
							if (anArr instanceof XmlNode) {
								XmlNode resolved = (XmlNode) anArr;
								String symbol = resolved.getString("s");
								String desc = resolved.getString("n");
								// Entries lacking either s or n are skipped.
								if ((symbol != null) && (desc != null)) {
									IdmsIndexConstituents.this.constituents.addElement(new IndexConstituentsInfo(symbol, desc));
								}
							}
						}
					}
					EventPoster.postToEventQueue(new Runnable() {
						public final void run() {
							IdmsIndexConstituents.this.notifyLoaded();
						}
					});
				} catch (final IndexConstituentsException e) {
					IdmsIndexConstituents.this.loaded = false;
					Debug.logUnwrapped(e);
					EventPoster.postToEventQueue(new Runnable() {
						public final void run() {
							IdmsIndexConstituents.this.notifyError(e);
						}
					});
				}
			}
		};
		// Loading runs on its own new thread, so the constructor and refresh return at once.
		Thread t = new Thread(task);
		t.start();
	}

}
