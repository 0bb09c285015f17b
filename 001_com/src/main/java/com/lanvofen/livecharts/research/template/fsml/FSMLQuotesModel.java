/*
 * Serves one quote type as a FreeMarker hash of per-symbol quote models and fetches missing quotes
 * in batched background requests. A field lookup on an empty quote calls requestQuote, which
 * gathers symbols and fields and schedules a Swing event that starts a worker thread. The worker
 * builds a snapshot URL and skips it if the same URL is already in flight. Otherwise it fetches or
 * reuses a cached XML response and matches each quote element to its model by the request
 * attribute. When any quote was set, it notifies the provider on the Swing thread.
 */
package com.lanvofen.livecharts.research.template.fsml;

import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.LRUCache;
import com.lanvofen.util.common.StringInputStream;
import com.lanvofen.util.struct.LCSessionProperties;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FSMLQuotesModel implements TemplateHashModel {
	final static Logger log = Logger.getLogger(FSMLQuotesModel.class);
	/**
	 * Static, so responses are shared by every instance and quote type, keyed by the full URL,
	 * which includes the type.
	 */
	static Map cache = new LRUCache(10, 60);
	boolean complete = true;
	/**
	 * Maps a symbol to its FSMLQuoteModel; the symbol is also the value matched against each
	 * response quote's request attribute.
	 */
	private Map quotesByRequest = new HashMap();
	private FSMLModelProvider provider;
	String quoteType;

	public FSMLQuotesModel(FSMLModelProvider provider, String quoteType)
	{
		this.provider = provider;
		this.quoteType = quoteType;
	}
	
	public TemplateModel get(String symbol) {
		FSMLQuoteModel quote = (FSMLQuoteModel) quotesByRequest.get(symbol);
		if (quote == null)
		{
			quote = new FSMLQuoteModel(this, symbol);
			quotesByRequest.put(symbol, quote);
		}
		return quote;
	}

	public boolean isEmpty() {
		return false;
	}

	Set pendingSymbols = new HashSet();
	Set pendingFields = new HashSet();
	/**
	 * URLs whose download has started and not finished; read and changed only under this model's
	 * lock.
	 */
	Set inFlightUrls = new HashSet();
	boolean scheduled = false;
	boolean downloading = false;
	boolean reload = false;

	/**
	 * Returns true when at least one quote element matched a known model; elements whose request
	 * names no model are ignored. getElementsByTagName searches the whole tree, not just the
	 * root's children.
	 */
	final synchronized boolean applyQuotes(Element rootElem)
	{
		boolean res = false;
		NodeList nl = rootElem.getElementsByTagName("quote");
		int n = nl.getLength();
		for(int i=0; i<n; i++)
		{
			if (nl.item(i).getNodeType() == Element.ELEMENT_NODE)
			{
	        	Element el = (Element)nl.item(i);
	     
	            String request = el.getAttribute("request");
	            FSMLQuoteModel quote = (FSMLQuoteModel) quotesByRequest.get(request);
	            if (quote != null)
	            {
	            	quote.setElement(el);
	            	res = true;
	            }
			}
		}
		return res;
	}

	public final synchronized void requestQuote(final String symbol, final String field)
	{
		// Requests made while a download runs are dropped; a later lookup of the same empty field
		// asks again.
		if (downloading)
			return;
		complete = false;
		pendingSymbols.add(symbol);
		pendingFields.add(field);
		if (!scheduled)
		{
			scheduled = true;
			SwingUtilities.invokeLater(new Runnable()
			{
				public final void run()
				{
					new Thread()
					{
						public final void run()
						{
							final FSMLQuotesModel model = FSMLQuotesModel.this;
							String symbols;
							String fields;
							synchronized (model)
							{
								// Joined in set iteration order, so symbols {A,B} and fields
								// {last} give "A,B" and "last".
								symbols = CommonUtils.join(model.pendingSymbols, ',');
								fields = CommonUtils.join(model.pendingFields, ',');
								model.pendingSymbols.clear();
								model.scheduled = false;
								model.downloading = true;
							}
							if (!CommonUtils.isEmpty(symbols))
							{
								LCSessionProperties props = new LCSessionProperties();
								props.put("symbols", CommonUtils.urlEncode(symbols));
								props.put("fields", fields);
								props.put("quotetype", model.quoteType);
								String url = LCUtil.buildStateUrl("snapshot?username={username}&key={key}&cbid={cbid}&domain={domain}&symbols={symbols}&fields={fields}&type={quotetype}&resultType=xml&superuser=true", props);
								// A URL that is still being requested is not requested again
								synchronized (model)
								{
									// This exit clears downloading itself, because the return
									// skips the reset at the end of run.
									if (model.inFlightUrls.contains(url))
									{
										model.downloading = false;
										return;
									}
									else
										model.inFlightUrls.add(url);
								}
								try {
									String res = null;
									boolean downloaded = false;
									// Reload forces a fetch; otherwise a cached response for the
									// URL is parsed and not stored again.
									if (model.reload || (res = (String) cache.get(url)) == null)
									{
										log.debug(url);
										res = CommonUtils.fetchUrlContent(url).toString();
										downloaded = true;
									}
									StringInputStream is = new StringInputStream(res);
									DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
									factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
									factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									DocumentBuilder builder = factory.newDocumentBuilder();
									Document doc = builder.parse(is);
									// applyQuotes holds the model's lock while assigning elements,
									// so it does not interleave with requestQuote.
									boolean loaded = model.applyQuotes(doc.getDocumentElement());
									model.complete = true;
									// Only a response that set some quote is cached and reported
									// to the provider.
									if (loaded)
									{
										if (downloaded)
											cache.put(url, res);
										SwingUtilities.invokeLater( new Runnable() {
											public final void run()
											{
												model.provider.refreshComplete();
											}
										});
									}
								} catch (Exception e) {
									log.error("Error while downloading FSML data", e);
								} finally {
									synchronized (model)
									{
										// Removed even after a failure, so the same request can be
										// made again.
										model.inFlightUrls.remove(url);
									}
								}
							}
							synchronized (model)
							{
								model.downloading = false;
							}
						}
					}.start();
				}
			});
		}
		
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * The worker reads this to decide whether to skip the cache; FSMLModelProvider.setReload sets
	 * it.
	 */
	public void setReload(boolean reload) {
		this.reload = reload;
	}
}
