/*
 * Fetches symbol suggestions from a configured URL on a background thread, keeps the 20 most
 * recently added parsed result sets in a cache, and delivers results to a caller's command only
 * while that request is still the newest one registered for the command. The constructor reads
 * instrument types, the two URLs and the columns from the default session properties. autocomplete
 * answers from the cache on the calling thread; otherwise it registers a task in pendingCommands
 * and starts it. The task downloads, parses and caches the JSON, then calls onSymbolsFound.
 * cancelAutocomplete drops the registration, so a late response is still cached but not delivered;
 * sendFeedback fires one request and only logs the reply.
 */
package com.lanvofen.livecharts.utils.autocomplete;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StandardSymbolAutocompleteManager extends SymbolAutocompleteManager {

	private static final LanguageManager languageManager = LanguageManager.getInstance();
	private static final Logger logger = Logger.getLogger(StandardSymbolAutocompleteManager.class);

	/**
	 * Shared zero-length result, handed to the command when the typed text is empty.
	 */
	private static final SymbolAutocompleteInfo[] emptyInfos = new SymbolAutocompleteInfo[0];
	
	/**
	 * Created on the first getInstance call.
	 */
	private static StandardSymbolAutocompleteManager instance;
	/**
	 * Maps each command to the Runnable of its latest request; a newer request for the same
	 * command replaces the entry, which makes older tasks see themselves as stale.
	 */
	private Hashtable pendingCommands = new Hashtable();
	private String autocompleteUrl;
	private String feedbackUrl;
	/**
	 * Instrument type id to configured name, kept in property index order.
	 */
	private Map instrumentNames = new LinkedHashMap();
	/**
	 * The map keeps insertion order, so when a put makes the size 21, the oldest inserted key is
	 * evicted and the cache stays at 20 entries.
	 */
	private Map resultCache = Collections.synchronizedMap(new LinkedHashMap() {

		@Override
		protected final boolean removeEldestEntry(Map.Entry eldest) {
			if (size() > 20)
				return true;

			return false;
		}
	});

	public static StandardSymbolAutocompleteManager getInstance() {
		if (instance == null)
			instance = new StandardSymbolAutocompleteManager();

		return instance;
	}
	
	private StandardSymbolAutocompleteManager() {
		// Determine autocomplete instrument types:
		LCPadContainer pad = LiveChartState.getInstance().getLcPadContainer();
		LCSessionProperties defaultSessionProps = pad.getDefaultSessionProperties();
		// Reads symlookupinstr0 to symlookupinstr(count-1); with no count the map stays empty.
		int instrumentTypeCount = defaultSessionProps.getInt("symlookupinstr.count", 0);
		for (int i = 0; i < instrumentTypeCount; i++) {
			String instType = defaultSessionProps.getProperty("symlookupinstr"+i+".id");
			String instTypeName = defaultSessionProps.getProperty("symlookupinstr"+i+".name");
			// An entry missing either its id or its name is skipped.
			if (CommonUtils.isEmpty(instType) || CommonUtils.isEmpty(instTypeName))
				continue;
			instrumentNames.put(instType, instTypeName);	
		}

		// Used either as a MessageFormat template or as a prefix to which the encoded symbol is
		// appended.
		autocompleteUrl = defaultSessionProps.getProperty("symautocomplete.url");
		feedbackUrl = defaultSessionProps.getProperty("symautocomplete.feedbackurl");
		initColumns();
	}

	@Override
	public final void autocomplete(final String symbol, 
			final String instrumentType, final SymbolAutocompleteCommand command) {

		// Empty input is answered at once on the calling thread, with no cache lookup or download.
		if (CommonUtils.isEmpty(symbol)) {
			command.onSymbolsFound(emptyInfos, symbol);
			return;
		}
		
		// Template mode requires both "{0}" and "{1}" to appear after the first character of the
		// URL.
		final boolean hasPlaceholders = autocompleteUrl != null && autocompleteUrl.indexOf("{0}") > 0 && autocompleteUrl.indexOf("{1}") > 0;
		// Example: in template mode, type "EQ" and symbol "AB" give key "EQ:AB"; otherwise the key
		// is just "AB", so results are shared across instrument types.
		final String cacheKey = hasPlaceholders && !CommonUtils.isEmpty(instrumentType) ? instrumentType+":"+symbol : symbol;
		SymbolAutocompleteInfo[] cacheValue = (SymbolAutocompleteInfo[]) resultCache.get(cacheKey);
		if (cacheValue != null) {
			logger.trace("Autocomplete symbols for the \""+cacheKey+"\" found in cache.");
			command.onSymbolsFound(cacheValue, symbol);
			
		} else if (!CommonUtils.isEmpty(autocompleteUrl)) {
			Runnable task = new Runnable() {

				public final void run() {
	
					try {
						long start = System.currentTimeMillis();
						logger.trace("Downloading autocomplete symbols for the \""+cacheKey+"\"...");
						// In template mode {0} receives the encoded symbol and {1} the instrument
						// type as given; otherwise the encoded symbol is appended to the URL.
						String url = hasPlaceholders ? 
								new MessageFormat(autocompleteUrl).format(new String[] {
										// Encode URL atoms:
										CommonUtils.urlEncode(symbol), 
										CommonUtils.stringOrDefault(instrumentType, ""),
								}): autocompleteUrl + CommonUtils.urlEncode(symbol);
						StringBuffer data = CommonUtils.readUrlContent(new URL(url));
		
						// Null once the command was cancelled or already served, or a newer task
						// if autocomplete was called again.
						Runnable activeCommand = (Runnable) pendingCommands.get(command);
						// A stale response is still parsed when its key is not yet cached, so it
						// can fill the cache.
						if (activeCommand == this || !resultCache.containsKey(cacheKey)) {
							JSONObject overAllStructure = new JSONObject(new JSONTokener(data.toString()));
							JSONArray results = overAllStructure.getJSONArray("results");
		
							if (results != null) {
								SymbolAutocompleteInfo[] infos = new SymbolAutocompleteInfo[results.length()];
								for (int i = 0; i < infos.length; i++) {
									JSONObject content = results.getJSONObject(i);
									if (content != null)
										infos[i] = new SymbolAutocompleteInfo(content);
								}
		
								logger.trace("Autocomplete symbols for the \""+cacheKey+"\" downloaded in "+
										(System.currentTimeMillis() - start) +"ms.");
								// The first result stored for a key is kept; later downloads do
								// not overwrite it.
								if (!resultCache.containsKey(cacheKey))
									resultCache.put(cacheKey, infos);

								// Only the current task delivers; the callback runs on this
								// background thread, not the caller's.
								if (activeCommand == this)
								{
									logger.trace("Autocompleting symbols for the \""+cacheKey+"\".");
									command.onSymbolsFound(infos, symbol);
									pendingCommands.remove(command);
								}
							}
						}
					} catch (Exception ex) {
						logger.error("Error fetching autocomplete symbols for the \""
								+cacheKey+"\": " + ex.getMessage());
					}
				}
			};
			// Registering before starting ensures run sees itself as the current task.
			pendingCommands.put(command, task);
			Thread newThread = new Thread(task);
			newThread.start();
		} 
	}
	
	@Override
	public final void cancelAutocomplete(SymbolAutocompleteCommand command) {
		// Any response still arriving for this command can only fill the cache.
		pendingCommands.remove(command);
		logger.trace("Autocomplete not interesting after symbol confirmed!");
	}

	@Override
	public final void sendFeedback(final String symbol , final String instrumentType) {
		// Feedback is sent only when the URL, the symbol and the type are all non-empty.
		if (CommonUtils.isEmpty(feedbackUrl) ||
				CommonUtils.isEmpty(symbol) || CommonUtils.isEmpty(instrumentType))
		{
			return;
		}
		
		Thread newThread = new Thread( new Runnable() {

			public final void run() {
				String legalSymbol = CommonUtils.urlEncode(symbol);
				String legalKey = CommonUtils.urlEncode(instrumentType);
				// Both values are encoded here, unlike the instrument type in autocomplete.
				String url = new MessageFormat(feedbackUrl).format(new String[] {
						// Encode URL atoms:
						legalSymbol, 
						legalKey,
				});
				try {
					StringBuffer result = CommonUtils.readUrlContent(new URL(url));
					logger.trace("Feedback response: " + CommonUtils.stringOrDefault(result, ""));
				} catch (Exception ex) {
					logger.error("Error sending symbol lookup feedback: "+ex.getMessage());
				}
			}
		});
		
		newThread.start();
	}

	@Override
	public String[] getInstrumentTypes() {
		// Types come back in the order they were configured.
		return (String[]) instrumentNames.keySet().toArray(new String[0]);
	}

	@Override
	public final String getInstrumentTypeName(String instType) {
		// Looks up the key "symlookupinstr." plus the type, passing the configured name, or null
		// for an unknown type, as second argument.
		return languageManager.lookup( "symlookupinstr." + instType, (String)instrumentNames.get(instType));
	}
	
	@Override
	public final boolean isEnabled() {
		return true;
	}
}
