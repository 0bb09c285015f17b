/*
 * Serves the field values of one account or group to the live table framework and holds the
 * balances fetched for it. The constructor takes the portfolio-and-account facet from the current
 * LiveChartState session and listens for BamlBalancesData events; release removes that listener.
 * Account and summary fields come straight from the item. A balance field returns null here, but
 * asking for one starts fetchBalances, which calls requestBalances and keeps the returned id.
 * opinionInfoReceived accepts only the event with that id, stores the response, clears the id and
 * stamps the time. Status is 1 while a request is pending and 0 when done or with no item; an
 * error response sets 2.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import com.lanvofen.jmaf.baml.tuple.BamlActiveRecordAdapter;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.runtime.LiveChartState;

/**
 * Live record for one account or group. Reading a balance field while no balances are held and no
 * request is pending starts a balances request.
 */
public class BamlAccountActiveRecord extends BamlActiveRecordAdapter implements OpinionInfoListener {

	private BamlPortfolioAndAccountSession session;
	/**
	 * -1 means no request is pending; otherwise it is the id returned by requestBalances, matched
	 * against incoming events.
	 */
	private int requestId;
	private BamlAccountBaseItem item;
	private BamlBalancesData balances;
	/**
	 * Time of the last accepted response; 0 means none yet, so the first fetch always clears the
	 * 2000 ms check.
	 */
	private long timestamp=0;
	/**
	 * Built once by getAllFields: account fields first, then balance fields.
	 */
	private static ActiveField[] allFields=null;
	
	public BamlAccountActiveRecord(BamlAccountBaseItem item) {
		super();
		requestId=-1;
		this.item=item;
		balances=null;
		setStatus(0);
		// The cast needs the session to supply this facet; the record is unusable without it.
		session=(BamlPortfolioAndAccountSession)LiveChartState.getInstance().getSession().getFacet(BamlPortfolioAndAccountSession.class);
		// Registered for every BamlBalancesData event; opinionInfoReceived filters them by request
		// id.
		session.addListener(this,BamlBalancesData.class);
	}
	
	public BamlAccount getAccount() {
		if (item instanceof BamlAccount) {
			return (BamlAccount)item;
		}
		return null;
	}
	
	public BamlAccountBaseItem getBamlAccountBaseItem() {
		return item;
	}

	public BamlBalancesData getBalancesData() {
		return balances;
	}

	/**
	 * Takes the balances answering this record's own request; status 0 when they arrived, 2 on an
	 * error.
	 */
	public synchronized void opinionInfoReceived(OpinionInfoEvent event) {
		// Events carrying another request id, or any event while none is pending, are ignored.
		if (requestId!=-1 && event.getRequestId()==requestId) {
			requestId=-1;
			timestamp=System.currentTimeMillis();
			balances=(BamlBalancesData)event.getSource();
			// A null source would throw here, because isErrorResponse is called on it.
			setStatus(balances.isErrorResponse() ? 2 : 0);
		}
	}

	public ActiveField[] getFields() {
		return BamlStandardActiveFields.accountFieldArray;
	}

	private static ActiveField[] getAllFields() {
		if (allFields==null) {
			// With a account fields and b balance fields the array holds a+b entries, and the
			// balance fields start at index a.
			allFields=new ActiveField[BamlStandardActiveFields.accountFieldArray.length+BamlStandardActiveFields.balanceFieldArray.length];
			System.arraycopy(BamlStandardActiveFields.accountFieldArray,0,allFields,0,BamlStandardActiveFields.accountFieldArray.length);
			System.arraycopy(BamlStandardActiveFields.balanceFieldArray,0,allFields,BamlStandardActiveFields.accountFieldArray.length,BamlStandardActiveFields.balanceFieldArray.length);
		}
		return allFields;
	}
	
	public Object getFieldValue(ActiveField field) {
		if (item!=null) {
			// Number and type exist only on BamlAccount; for a group these fields fall through to
			// the null return.
			if ( (field==BamlStandardActiveFields.accountNumber) && (item instanceof BamlAccount)) {
				return ((BamlAccount)item).getNumber();
			} else if (field==BamlStandardActiveFields.accountName) {
				return item.getName();
			} else if ( (field==BamlStandardActiveFields.accountType) && (item instanceof BamlAccount)) {
				return ((BamlAccount)item).getTypeCode();
			} else if (field==BamlStandardActiveFields.accountNetValue) {
				// The double is boxed to a Double for the Object return.
				return item.getBalance();
			} else if (field==BamlStandardActiveFields.accountCashMoneyAccounts) {
				return item.getCashMoneyBalance();
			} else if (field==BamlStandardActiveFields.accountPurchasingPower) {
				return item.getPurchasingPower();
			} else if (field==BamlStandardActiveFields.accountMaxTradeValue) {
				return item.getMaxTradeValue();
			} else if (field==BamlStandardActiveFields.accountPricedInvestments) {
				return item.getPricedInvestments();
			} else if (field==BamlStandardActiveFields.accountMarginBalance) {
				return item.getMarginBalance();
			}
		}
		// The lock stops opinionInfoReceived from changing requestId or balances between this
		// check and the fetch.
		synchronized (this) {
			// Fields outside balanceFieldSet never start a fetch, and a held response or pending
			// request blocks another.
			if ( (requestId==-1) && (balances==null) && BamlStandardActiveFields.balanceFieldSet.contains(field)) {
				fetchBalances(true);
			}
		}
		return null;
	}	

	public synchronized void fetchBalances(boolean accountChange) {
		// Throttle example: timestamp 10000 and now 11500 gives 1500, not over 2000, so nothing
		// happens; at 12001 the fetch proceeds.
		if (requestId==-1 && 
			(System.currentTimeMillis()-timestamp)>2000) {
			// Cleared before sending, so getBalancesData returns null while the new request is
			// pending.
			balances=null;
			if (item!=null) {
				requestId=session.requestBalances(item,true);
				setStatus(1);
			} else {
				// With no item there is nothing to ask for, so status returns to 0 and no id is
				// stored.
				setStatus(0);
			}
		}
	}

	@Override
	protected final void release() {
		// Without this the session keeps delivering events to a released record.
		session.removeListener(this,BamlBalancesData.class);
	}
}
