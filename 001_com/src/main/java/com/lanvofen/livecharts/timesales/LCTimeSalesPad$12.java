package com.lanvofen.livecharts.timesales;

import com.lanvofen.jmaf.timesales.TimeSalesField;
import com.lanvofen.jmaf.timesales.TimeSalesFields;
import com.lanvofen.jmaf.timesales.TimeSalesInfo;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

import javax.swing.JTextField;

final class LCTimeSalesPad$12 extends LCTimeSalesPanel {
	/**
	 * The callbacks use this pad, not the one passed to the superclass.
	 */
	final LCTimeSalesPad pad;
	LCTimeSalesPad$12(LCTimeSalesPad pad1, LiveChartState state, LCTimeSalesPad pad)
	{
		super (state, pad);
		this.pad = pad1;
	}
	@Override
	final void addCustomMenuItems(LCPopupMenu menu, TimeSalesField field, TimeSalesInfo tsInfo)
	{
		// Other fields, and ASK or BID with no quote, add no menu item.
		if(field == TimeSalesFields.PRICE) {
			pad.addFilterMenuItem(menu, TimeSalesFields.PRICE, tsInfo.getPrice(),pad.priceFilterField);
		}
		else if(field == TimeSalesFields.ASK && tsInfo.getAsk() != null) {
			pad.addFilterMenuItem(menu, TimeSalesFields.ASK, tsInfo.getAsk().getPrice() , pad.priceFilterField);
		}
		else if(field == TimeSalesFields.BID && tsInfo.getBid() != null) {
			pad.addFilterMenuItem(menu, TimeSalesFields.BID, tsInfo.getBid().getPrice(), pad.priceFilterField);
		}
		else if(field == TimeSalesFields.SIZE) {
			pad.addFilterMenuItem(menu, TimeSalesFields.SIZE, tsInfo.getSize(), pad.sizeFilterField);
		}
		else if(field == TimeSalesFields.VALUE) {
			// Value is size times price, so a size of 10 at a price of 5 offers 50.
			pad.addFilterMenuItem(menu, TimeSalesFields.VALUE, tsInfo.getSize() * tsInfo.getPrice(),pad.valueFilterField);
		}
		else if(field == TimeSalesFields.BUYER_ID || field == TimeSalesFields.SELLER_ID) {
			String brokerId = (field == TimeSalesFields.BUYER_ID)?tsInfo.getBuyerID():tsInfo.getSellerID();
			// A null or empty broker ID adds no item.
			if(!CommonUtils.isEmpty((Object) brokerId)) {
				menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + LCTimeSalesPad.messages.getString("comp.timesales.brokerid") + " = " + brokerId, null, -1, new Command() {
					public void execute() {
						// Toggle only when hidden, since toggling an open panel would close it
						// before the field gets focus.
						if(!pad.isFilterVisible())
							pad.filterPanel.toggleVisible();

						pad.brokerIdField.setText(brokerId);
						pad.brokerIdField.requestFocus();
					}
				});
			}
		}
		else if(field == TimeSalesFields.DATE) {
			DateTime dt = tsInfo.getDateTime();
			if(dt != null) {
				DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM:SS");
				final String text = dateTimeFormat.formatDate(dt);
				// Block trades filter on a date range and get two items; other trades filter on a
				// single date.
				if(isBlockTrade()) {
					menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + TimeSalesFields.DATE + " >= " + text, null, -1, new Command() {
						public void execute() {
							if(!pad.isFilterVisible())
								pad.filterPanel.toggleVisible();

							pad.dateFromField.setText(text);
							pad.dateFromField.requestFocus();
						}
					});
					menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + TimeSalesFields.DATE + " <= " + text, null, -1, new Command() {
						public void execute() {
							if(!pad.isFilterVisible())
								pad.filterPanel.toggleVisible();

							pad.dateToField.setText(text);
							pad.dateToField.requestFocus();
						}
					});
				}
				else {
					menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + TimeSalesFields.DATE + " = " + text, null, -1, new Command() {
						public void execute() {
							if(!pad.isFilterVisible())
								pad.filterPanel.toggleVisible();

							pad.dateEqualsField.setText(text);
							pad.dateEqualsField.requestFocus();
						}
					});
				}
			}
		}
		else if(field == TimeSalesFields.TIME) {
			DateTime dt = tsInfo.getDateTime();
			if(dt != null) {
				// Only the time is formatted, to the minute.
				DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM");
				final String text = dateTimeFormat.formatTime(dt);
				// One menu item per bound; each Command keeps its own operator, so the chosen item
				// decides which end of the range is filled.
				for(final String operator : new String[] {">=", "<="})
					menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + TimeSalesFields.TIME + " " + operator + " " + text, null, -1, new Command() {
						public void execute() {
							if(!pad.isFilterVisible()) {
								pad.filterPanel.toggleVisible();
							}
							// "<=" fills the upper bound and ">=" the lower.
							boolean rightPart = "<=".equals(operator);
							if(isBlockTrade()) {
								JTextField  field = rightPart?pad.timeToField:pad.timeFromField;
								field.setText(text);
								field.requestFocus();
							}
							else  {
								// open-ended range: "-to" or "from-"
								pad.timeField.setText(rightPart?"-" + text:text + "-");
								pad.timeField.requestFocus();
							}
						}
					});
			}
		}
	}
}
