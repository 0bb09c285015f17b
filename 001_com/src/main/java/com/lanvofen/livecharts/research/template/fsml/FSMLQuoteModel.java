/*
 * Exposes one symbol's quote fields to templates, reading them from an XML element once one is
 * set.
 */
package com.lanvofen.livecharts.research.template.fsml;

import com.lanvofen.livecharts.research.template.xml.XMLElementModel;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;

import org.w3c.dom.Element;

public final class FSMLQuoteModel extends XMLElementModel {

	private String symbol;
	private FSMLQuotesModel owner;
	private static final SimpleScalar emptyValue = new SimpleScalar("[ ]");
	
	public FSMLQuoteModel(FSMLQuotesModel owner, String symbol)
	{
		this.owner = owner;
		this.symbol = symbol;
		warnOnMissing = false;
	}
	
	@Override
	public final TemplateModel get(String field)
	{
		// Before any data arrives, each field lookup queues a request for this symbol and field
		// and returns "[ ]". FSMLQuotesModel.applyQuotes later calls setElement.
		if (element != null)
			return super.get(field);
		else
		{
			owner.requestQuote(symbol, field);
			return emptyValue;
		}
	}

	@Override
	public final boolean isEmpty()
	{
		return false;
	}

	protected final void setElement(Element e)
	{
		element = e;
	}
}
