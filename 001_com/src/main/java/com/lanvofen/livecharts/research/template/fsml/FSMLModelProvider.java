/*
 * Builds the FreeMarker data model for the "fsml" type. It is a hash whose "content" entry is the
 * dataset model and whose three quote entries serve stock, index and future symbols. Each child
 * model holds this provider, so its download thread can call refreshComplete. That recomputes the
 * inherited complete flag from all four models and notifies listeners.
 */
package com.lanvofen.livecharts.research.template.fsml;

import com.lanvofen.livecharts.research.template.ModelProviderAdapter;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateModel;

public final class FSMLModelProvider extends ModelProviderAdapter {

	private FSMLContentRootModel contentRoot = new FSMLContentRootModel(this);
	private FSMLQuotesModel stockQuotes = new FSMLQuotesModel(this, "stock");
	private FSMLQuotesModel indexQuotes = new FSMLQuotesModel(this, "index");
	private FSMLQuotesModel futureQuotes = new FSMLQuotesModel(this, "future");
	private SimpleHash model;
	
	public FSMLModelProvider()
	{
		model = new SimpleHash();
		model.put("content", contentRoot);
		model.put("quotes", stockQuotes);
		model.put("indexQuotes", indexQuotes);
		model.put("futureQuotes", futureQuotes);
	}
	
	@Override
	public final String getModelType() {
		return "fsml";
	}
	
	public final void release() {
	}

	public final TemplateModel getModel()
	{
		return model;
	}

	protected final void refreshComplete()
	{
		complete  = contentRoot.isComplete() && stockQuotes.isComplete() && indexQuotes.isComplete() && futureQuotes.isComplete();
		notifyListeners();
	}
	
	@Override
	public final void setReload(boolean reload) {
		this.reload = reload;
		// Passes the flag on so that each child's next download skips its cache.
		contentRoot.setReload(reload);
		stockQuotes.setReload(reload);
		indexQuotes.setReload(reload);
		futureQuotes.setReload(reload);
	}
}
