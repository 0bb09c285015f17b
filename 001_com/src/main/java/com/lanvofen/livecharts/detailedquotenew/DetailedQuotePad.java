package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CEFMapper;
import com.lanvofen.jmaf.util.ETFMapper;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Image;

/**
 * Pad that shows a detailed quote. When built with a titlebar, it also adds a label there that
 * lists related symbols for some record categories.
 */
public class DetailedQuotePad extends LCPad implements ActiveRecordListener
{
	DetailedQuotePanel detailPanel;
	private String hibernatedSymbol; 
	private DetailedQuotePad$SymbolAdditionalInfo additionalInfo;

	public DetailedQuotePad(LiveChartState state,LCSessionProperties props)
	{
		this(state,Messages2.getString("comp.detquote.title"),props,true);
	}

	public DetailedQuotePad(LiveChartState state,String caption,LCSessionProperties props, boolean makeTitlebar)
	{
		super(state,caption,props);
		detailPanel = createDetailPanel();
		add(detailPanel,BorderLayout.CENTER);
		if (makeTitlebar)
		{
			TitlebarPanel tb = getTitlebarPanel();
			additionalInfo = new DetailedQuotePad$SymbolAdditionalInfo(this,"");
			tb.add(new LCLabel("  "));
			tb.add(additionalInfo);
		}
		// Read before setProperties so that activate can restore a symbol saved in the session.
		hibernatedSymbol = props.getProperty("symbol");
		setProperties(props);
		addSelfDropTarget();
	}
	
	protected DetailedQuotePanel createDetailPanel()
	{
		DetailedQuotePanel panel = new DetailedQuotePanel(true);
		panel.setHeaderChartEnabled(true);
		return panel;
	}
	
	@Override
	public final boolean activate()
	{
		if (!super.activate())
			return false;

		// Registered before the symbol is restored, so the category the model pushes out at once
		// reaches the pad.
		detailPanel.model.addRecordListener(this);
		// Restores the symbol kept while hibernated. A null or empty one leaves the pad without a
		// symbol.
		if (!CommonUtils.isEmpty(hibernatedSymbol))
			setSymbol(hibernatedSymbol);

		// records stays null until the popup is first shown, and hidePopup sets it back to null.
		if (additionalInfo != null && additionalInfo.records != null)
		{
			for (DetailedQuotePad$SymbolAdditionalInfo.MySymbolRecord r : additionalInfo.records)
			{
				r.start();
			}
		}
		return true;
	}
	
	@Override
	public final void hibernate()
	{
		super.hibernate();	
		// Kept before clearSymbol wipes the panel, so that activate and getProperties can still
		// use it.
		hibernatedSymbol = detailPanel.getSymbol();
		clearSymbol();
		// Removed after clearSymbol, so the pad still hears the cleared record and hides its label.
		detailPanel.model.removeRecordListener(this);
		detailPanel.fieldsPanel.flushImage();
		if (additionalInfo != null)
		{
			additionalInfo.disposeRecords();
		}
	}

	protected void clearSymbol()
	{
		setSymbol(null);
	}
	
	@Override
	public final void dispose()
	{
		super.dispose();
		detailPanel.model.removeRecordListener(this);
		detailPanel.release();
		if (additionalInfo != null)
			additionalInfo.hidePopup();
	}
	
	@Override
	public LCSessionProperties getProperties()
	{
		LCSessionProperties props = super.getProperties();
		String features;
		// With no symbol showing, a hibernated pad still saves its kept symbol, while an active
		// pad saves an empty string.
		if (CommonUtils.isEmpty(features = detailPanel.getSymbol()))
		{
			features = isHibernated() ?
				CommonUtils.stringOrDefault(hibernatedSymbol,""):
				"";
		}
		props.setProperty("symbol",features);
		detailPanel.storeProperties(props);
		return props;
	}
	
	@Override
	public final LCSessionProperties getSavableProperties()
	{
		LCSessionProperties result = super.getSavableProperties();
		detailPanel.fieldsPanel.saveFieldsTo(result);
		// Saved defaults never carry an instrument entry.
		result.remove("instrument");
		return result;
	}

	@Override
	public void setProperties(LCSessionProperties properties)
	{
		super.setProperties(properties);
		detailPanel.setProperties(properties);
		if (additionalInfo != null)
		{
			// The label reads its fg and over colors from the etfinfo. subset only.
			additionalInfo.setProperties(properties.getSubProperties("etfinfo."));
		}
	}

	@Override
	public Image getImage()
	{
		return ResourceManager.detailedQuotePadImage;
	}


	public final boolean hasHeaderChart()
	{
		return true;
	}

	@Override
	public void setSymbol(String symbol)
	{
		// A banned pad ignores every symbol change, including the null passed by clearSymbol.
		if (isBanned())
			return;
		super.setSymbol(symbol);
		detailPanel.setSymbol(symbol);
	}
	
	@Override
	protected void setHibernatedSymbol(String symbol)
	{
		this.hibernatedSymbol = symbol;
		super.setHibernatedSymbol(symbol);
	}

	@Override
	public boolean isLinkable()
	{
		return true;
	}
	
	@Override
	public void onTimeZoneChange(LiveChartState state)
	{
		super.onTimeZoneChange(state);
		detailPanel.refresh();
	}
	
	@Override
	public final void showProperties()
	{
		detailPanel.onAction();
	}
	
	@Override
	public final void printPad()
	{
		BorderPrintInfo info = new BorderPrintInfo();
		info.setHeaderTitle(getPadInfo().getLabel());
		printWithInfo(detailPanel,info);
	}

	/*
	* Retrieves list of related symbols and displays them in TB.
	*/
	public void onFieldsChanged(ActiveRecord record, ActiveField[] fields)
	{
		// Pads built without a titlebar have no label, so field changes are ignored.
		if (additionalInfo == null)
			return;

		// A null record hides the label and resets the category to Integer.MIN_VALUE, the same
		// value the check below treats as unset.
		if (record == null)
		{
			additionalInfo.setCategory(Integer.MIN_VALUE);
			additionalInfo.setText("");
			additionalInfo.setVisible(false);
			return;
		}

		// Only a change that includes the category field can show the label. This method never
		// hides it for a non-null record.
		if (ArrayUtil.indexOfIdentical(fields,StandardActiveFields.category) != -1)
		{
			int category = record.readIntField(StandardActiveFields.category);
			if (category != Integer.MIN_VALUE)
			{
				String	label = null;
				String	symbol = detailPanel.getSymbol();

				// 34: ETF records, 37: closed-end fund records
				if (category == 34 && ETFMapper.hasRelatedSymbols(symbol))
					label = Messages2.getString("comp.detquote.etfsymbols");
				if (category == 37 && CEFMapper.hasFormat(symbol))
					label = Messages2.getString("comp.detquote.cefsymbols");
				// A category with no related symbols leaves the label as it was.
				if (label != null)
				{
					additionalInfo.setCategory(category);
					additionalInfo.setText(label);
					additionalInfo.setVisible(true);
				}
			}
		}
	}
}
