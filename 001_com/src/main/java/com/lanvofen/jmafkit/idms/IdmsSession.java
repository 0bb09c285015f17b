/*
 * Supplies index constituent data through one session object that answers every facet request with
 * itself. All providers share the same UrlProvider. The supported-index provider is cached, while
 * a constituents provider is built fresh on every call.
 */
package com.lanvofen.jmafkit.idms;

import com.lanvofen.jmaf.indexconstituents.IndexConstituentsProvider;
import com.lanvofen.jmaf.indexconstituents.IndexConstituentsSession;
import com.lanvofen.jmaf.indexconstituents.SupportedIndicesProvider;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionFacet;
import com.lanvofen.livecharts.research.template.xml.UrlProvider;

/**
 * Index constituents over the IDMS XML service, opened by name (with no arguments) by the index
 * constituents dialog. The supported-index list loads when first asked for and again on refresh;
 * each index's constituents load when asked for.
 */
public final class IdmsSession implements Session, IndexConstituentsSession {
	private final UrlProvider urlProvider;
	/**
	 * Null until first requested and again after dispose. refresh replaces it directly.
	 */
	private IdmsSupportedIndices supportedIndices;

	public IdmsSession() {
		this(new UrlProvider());
	}

	IdmsSession(UrlProvider urlProvider) {
		this.urlProvider = urlProvider;
	}

	public SessionFacet getFacet(Class facetInterface) {
		// isInstance accepts any type this object is, so asking for either session interface
		// returns this.
		if (facetInterface.isInstance(this))
			return this;
		throw new IllegalArgumentException("Session " + getName() + " does not support the " + facetInterface + " facet.");
	}

	public Session getSession() {
		return this;
	}

	public String getName() {
		return "IDMS";
	}

	public void dispose() {
		supportedIndices = null;
	}

	public synchronized SupportedIndicesProvider getSupportedIndices() {
		if (supportedIndices == null)
			supportedIndices = new IdmsSupportedIndices(urlProvider);
		return supportedIndices;
	}

	public IndexConstituentsProvider getConstituents(String index) {
		return new IdmsIndexConstituents(index, urlProvider);
	}

	public synchronized void refresh() {
		// Builds the replacement at once instead of clearing the cache.
		supportedIndices = new IdmsSupportedIndices(urlProvider);
	}
}
