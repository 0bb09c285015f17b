/*
 * Holds one symbol's parsed content for templates, keyed by dataset name. Looking up a dataset
 * that is not loaded yet asks the root model to fetch it and returns an empty model for now. The
 * root's download thread later fills the map through loadElements, and both sides lock this
 * instance.
 */
package com.lanvofen.livecharts.research.template.fsml;

import com.lanvofen.livecharts.research.template.EmptyTemplateModel;
import com.lanvofen.livecharts.research.template.xml.XMLElementsArrayModel;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FSMLContentModel implements TemplateHashModel {

	private Map values = new HashMap();
	private FSMLContentRootModel root;
	private String modelKey;
	
	public FSMLContentModel(FSMLContentRootModel root, String modelKey) {
		this.root = root;
		this.modelKey = modelKey;
	}
	
	public final synchronized TemplateModel get(String dataset)
	{
		// A miss returns EMPTY at once, so the data only shows on a render after refreshComplete.
		if (values.containsKey(dataset))
			return (TemplateModel) values.get(dataset);
		else
		{
			root.requestSymbol(modelKey, dataset);
			return EmptyTemplateModel.EMPTY;
		}
	}

	public final boolean isEmpty()
	{
		return false;
	}
	
	public final synchronized void loadElements(Map elements)
	{
		for (Iterator iter = elements.keySet().iterator(); iter.hasNext();)
		{
			String key = (String) iter.next();
			values.put(key, new XMLElementsArrayModel((List)elements.get(key)));
		}
	}

}
