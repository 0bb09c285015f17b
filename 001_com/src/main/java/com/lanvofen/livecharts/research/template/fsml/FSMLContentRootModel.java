/*
 * Serves as the FreeMarker hash in which each symbol maps to a content model created on first use,
 * and batches the datasets those models ask for into one background download. requestSymbol
 * gathers symbols and datasets in pending sets and schedules a Swing event that starts a worker
 * thread, with at most one scheduled at a time. The worker drains the sets and fetches or reuses a
 * cached response. It decrypts, inflates and parses that response, then hands each symbol's
 * elements to its content model. When any model got data, it tells the provider on the Swing
 * thread.
 */
package com.lanvofen.livecharts.research.template.fsml;

import com.lanvofen.livecharts.applets.CompressionUtil;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.LRUCache;
import com.lanvofen.util.common.StringInputStream;
import com.lanvofen.util.crypto.CipherCrypto;
import com.lanvofen.util.struct.LCSessionProperties;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FSMLContentRootModel implements TemplateHashModel 
{
	final static Logger log = Logger.getLogger(FSMLContentRootModel.class);
	/**
	 * Static, so responses are shared by every instance, keyed by the full request URL.
	 */
	static Map cache = new LRUCache(10, 15 * 60);
	/**
	 * Maps a symbol to its FSMLContentModel; get fills it, and the worker reads it to route parsed
	 * elements.
	 */
	Map models = new HashMap();
	private FSMLModelProvider provider;
	/**
	 * Cleared when a symbol is requested and set again after a response is handled;
	 * FSMLModelProvider.refreshComplete combines it with the quote models' flags.
	 */
	boolean complete = true;

	public FSMLContentRootModel(FSMLModelProvider provider)
	{
		this.provider = provider;
	}
	
	public TemplateModel get(String symbol)
	{
		// Each symbol keeps one model, so the datasets requested through it and the data loaded
		// into it meet in the same instance.
		if (models.containsKey(symbol))
			return (TemplateModel) models.get(symbol);
		else
		{
			FSMLContentModel model = new FSMLContentModel(this, symbol);
			models.put(symbol, model);
			return model;
		}
	}	

	public boolean isEmpty()
	{
		return false;
	}

	/**
	 * Symbols and datasets waiting for the next download; because these are sets, a repeated
	 * request is sent once.
	 */
	Set pendingSymbols = new HashSet();
	Set pendingDatasets = new HashSet();
	/**
	 * scheduled means a worker is queued but has not drained the sets; downloading means a worker
	 * has drained them and not finished.
	 */
	boolean scheduled = false;
	boolean downloading = false;
	boolean reload = false;
	
	public final synchronized void requestSymbol(String symbol, String dataset)
	{
		// Requests made while a download runs are dropped, not queued; they are sent only if a
		// later get repeats them.
		if (downloading)
			return;
		complete = false;
		pendingSymbols.add(symbol);
		pendingDatasets.add(dataset);
		// Only the first request of a batch schedules work, and later ones just add to the sets.
		// Deferring through invokeLater lets requests made before the queued event runs join the
		// same batch.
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
							final FSMLContentRootModel model = FSMLContentRootModel.this;
							String symbols;
							String datasets;
							synchronized (model)
							{
								// Draining both sets under the lock puts each pending item into
								// exactly one request. For example, symbols {A,B} and datasets {x}
								// become "A,B" and "x", joined in set iteration order.
								symbols = CommonUtils.join(model.pendingSymbols, ',');
								model.pendingSymbols.clear();
								datasets = CommonUtils.join(model.pendingDatasets, ',');
								model.pendingDatasets.clear();
								model.scheduled = false;
								model.downloading = true;
							}
							// With nothing pending, no request is made, but downloading is still
							// reset below.
							if (!CommonUtils.isEmpty(symbols))
							{
								LCSessionProperties props = new LCSessionProperties();
								// Symbols are URL-encoded before substitution; datasets go in
								// unchanged.
								props.put("symbols", CommonUtils.urlEncode(symbols));
								props.put("dataset", datasets);
								String url = LCUtil.buildStateUrl("fsml?requestType=content&username={username}&key={key}&cbid={cbid}&domain={domain}&symbols={symbols}&dataset={dataset}", props);
								try {
									String res = null;
									boolean downloaded = false;
									// With reload set, the cache is skipped and every batch is
									// fetched. Otherwise a cached response for the same URL is
									// reused, and downloaded stays false so it is not stored
									// again.
									if (model.reload || (res = (String) cache.get(url)) == null)
									{
										log.debug(url);
										res = CommonUtils.fetchUrlContent(url).toString();
										downloaded = true;
									}
									// The cache keeps the raw response; it is decoded on every use
		                        	String publicKey = LiveChartState.getInstance().getParameter("EKNECY");
									// Decrypts the response with a key taken from the chart's
									// runtime parameters, then inflates it into the XML text.
									String xml = new String(CompressionUtil.inflate( CipherCrypto.decrypt(publicKey, res)));
									StringInputStream is = new StringInputStream(xml);
									DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
									// These two features stop the parser from resolving external
									// entities declared in the response.
									factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
									factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									DocumentBuilder builder = factory.newDocumentBuilder();
									Document doc = builder.parse(is);
									Element rootElem = doc.getDocumentElement();
									Map elements = new HashMap();
									NodeList nl = rootElem.getChildNodes();
									// Groups each child element of the root first by its key
									// attribute (the symbol), then by tag name (the dataset),
									// keeping document order. For example, <x key="A"/><y
									// key="A"/><x key="A"/> gives A -> {x:[e1,e3], y:[e2]}.
									for(int i=0, n=nl.getLength(); i<n; i++)
									{
										if (nl.item(i).getNodeType() == Element.ELEMENT_NODE)
										{
								        	Element el = (Element)nl.item(i);
			                                String key = el.getAttribute("key");
			     
			                                if (key != null)
			                                {
			                                    Map datapoint_map = (Map)elements.get(key);

			                                    if (datapoint_map == null)
			                                    {
			                                        datapoint_map = new HashMap();
			                                        elements.put(key, datapoint_map);
			                                    }
			                                    
			                                    // so now mess with the individual data points
			                                    List list = (List)(datapoint_map.get(el.getTagName()));
			                                    
			                                    if (list == null)
			                                    {
			                                        list = new ArrayList();
			                                        datapoint_map.put(el.getTagName(), list);
			                                    }
			                                    
			                                    list.add(el);
			                                }
										}
									}
									boolean loaded = false;
									// Only symbols that have a content model receive data; the
									// others are logged and dropped.
									for (Iterator iter = elements.keySet().iterator(); iter.hasNext();)
									{
										String key = (String) iter.next();
										if (model.models.containsKey(key))
										{
											FSMLContentModel m = ((FSMLContentModel)model.models.get(key));
											m.loadElements((Map) elements.get(key));
											loaded = true;
										}
										else
											log.info("Symbol " + key + " not found in content models");
									}
									// complete is set even when nothing matched. The cache and the
									// provider are touched only when some model got data, so a
									// response matching no symbol is not cached.
									model.complete = true;
									if (loaded)
									{
										if (downloaded)
											cache.put(url, res);
										// refreshComplete runs on the Swing thread, after the
										// worker has stored the data.
										SwingUtilities.invokeLater( new Runnable() {
											public final void run()
											{
												model.provider.refreshComplete();
											}
										});
									}
								} catch (Exception e) {
									// A fetch, decrypt or parse failure is only logged: complete
									// stays false, nothing is cached and the provider is not told.
									log.error("Error while downloading FSML data", e);
								}
							}
							// Runs after both success and a caught failure, so a failed download
							// does not block later requests.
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
	 * The worker reads this when deciding whether to use the cache; FSMLModelProvider.setReload
	 * sets it on all models.
	 */
	public void setReload(boolean reload) {
		this.reload = reload;
	}
}
