/*
 * Downloads the list of supported indices once, on a thread started by the constructor, and keeps
 * them as SymbolContainer entries for lookup. Listeners get onConstituentsLoaded on the event
 * queue after every attempt, failed or not, so a failure looks like an empty list. Readers see the
 * list grow while the thread fills it.
 */
package com.lanvofen.jmafkit.idms;

import com.lanvofen.jmaf.indexconstituents.IndexConstituentsListener;
import com.lanvofen.jmaf.indexconstituents.SupportedIndicesProvider;
import com.lanvofen.livecharts.research.template.xml.UrlProvider;
import com.lanvofen.util.Debug;
import com.lanvofen.util.EventPoster;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.web.XmlNode;

import java.util.List;

public final class IdmsSupportedIndices extends IdmsReqestSenderBase implements SupportedIndicesProvider {

	FastVector indices = new FastVector();

	private FastVector listeners = new FastVector();

	UrlProvider urlProvider;

	public IdmsSupportedIndices(UrlProvider urlProvider) {
		this.urlProvider = urlProvider;
		Runnable task = new Runnable() {
			public void run() {
				try {
					IdmsSupportedIndices.this.indices.removeAllElements();
					final String url = IdmsSupportedIndices.this.urlProvider.getSupportedIndicesUrl();
					XmlNode idmsTree = IdmsSupportedIndices.this.fetchXml(url);
					// A null tree, from non-stream content, leaves the list empty.
					Object o = idmsTree == null ? null : idmsTree.get("symbol");
					if (o instanceof List) {
						@SuppressWarnings("unchecked")
						List<?> array = (List) o;
						for (Object anArr : array) {
							if (anArr instanceof XmlNode) {
								SymbolContainer csf = new SymbolContainer();
								XmlNode resolved = (XmlNode) anArr;
								String name = (String) resolved.get("name[0]._value");
								// Entries without a name are dropped; a missing desc is stored as
								// null.
								if (name != null) {
									csf.setName(name);
									String desc = (String) resolved.get("desc[0]._value");
									csf.setDesc(desc);
									IdmsSupportedIndices.this.indices.addElement(csf);
								}
							}
						}
					}
				} catch (IndexConstituentsException e) {
					// Failures are only logged; the listener notification below still runs.
					Debug.logUnwrapped(e);
				}
				EventPoster.postToEventQueue(new Runnable() {
					public final void run() {
						IdmsSupportedIndices.this.notifyLoaded();
					}
				});
			}
		};
		Thread t = new Thread(task);
		t.start();
	}

	public final int getCount() {
		return this.indices.size();
	}

	public final SymbolContainer getIndex(int index) {
		if (index >= 0 && index < this.indices.size()) {
			return (SymbolContainer) this.indices.elementAt(index);
		}
		return null;
	}

	public final SymbolContainer[] getIndices() {
		// Copies under the vector's lock into a new array the caller owns.
		synchronized (indices) {
			SymbolContainer[] ret = new SymbolContainer[indices.size()];
			this.indices.copyInto(ret);
			return ret;
		}
	}

	public final boolean containsIndex(String index) {
		for (int i = 0; i < this.indices.size(); i++) {
			SymbolContainer csf = (SymbolContainer) this.indices.elementAt(i);
			// Matching ignores case, so spx finds SPX.
			if ((csf != null) && (csf.getName().equalsIgnoreCase(index))) {
				return true;
			}
		}
		return false;
	}

	public final synchronized void addListener(IndexConstituentsListener listener) {
		// Duplicate registrations (by equals) are ignored.
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	public final synchronized void removeListener(IndexConstituentsListener listener) {
		this.listeners.removeElement(listener);
	}

	/**
	 * Synchronized with add and remove, so the listener list cannot change during the loop; one
	 * failing listener does not stop the rest.
	 */
	synchronized void notifyLoaded() {
		for (int i = 0; i < this.listeners.size(); i++) {
			try {
				((IndexConstituentsListener) this.listeners.elementAt(i)).onConstituentsLoaded();
			} catch (Exception e) {
				Debug.logUnwrapped(e);
			}
		}
	}
}
