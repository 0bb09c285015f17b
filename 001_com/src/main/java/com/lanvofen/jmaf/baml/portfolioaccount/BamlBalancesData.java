/*
 * Response bean for a balances request. It carries a list of brokerage account balances, the
 * available-funds block and the income and gain-loss block. BamlAccountActiveRecord keeps one
 * instance per answered request and reads isErrorResponse, inherited from BamlSoapResponseBean, to
 * set status 2. The message and exception constructors pass through to that base class. The
 * no-argument one leaves all three parts null until their setters run.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.List;

public class BamlBalancesData extends BamlSoapResponseBean {
	/**
	 * Raw List; its element type is set by whoever fills it, not checked here.
	 */
	private List brokerageAccountBalances;
	private BrokerageAvailableFunds brokerageAvailableFunds;
	private IncomeGainLoss incomeGainLoss;
	
	public BamlBalancesData() {
		super();
	}

	public BamlBalancesData(String message, Exception cause) {
		super(message, cause);
	}

	public BamlBalancesData(String message) {
		super(message);
	}

	public BamlBalancesData(Exception cause) {
		super(cause);
	}

	public List getBrokerageAccountBalances() {
		return brokerageAccountBalances;
	}

	public void setBrokerageAccountBalances(List brokerageAccountBalances) {
		this.brokerageAccountBalances=brokerageAccountBalances;
	}

	/**
	 * @return the brokerageAvailableFunds
	 */
	public BrokerageAvailableFunds getBrokerageAvailableFunds() {
		return brokerageAvailableFunds;
	}

	/**
	 * @param brokerageAvailableFunds the brokerageAvailableFunds to set
	 */
	public void setBrokerageAvailableFunds(BrokerageAvailableFunds brokerageAvailableFunds) {
		this.brokerageAvailableFunds = brokerageAvailableFunds;
	}

	/**
	 * @return the incomeGainLoss
	 */
	public IncomeGainLoss getIncomeGainLoss() {
		return incomeGainLoss;
	}

	/**
	 * @param incomeGainLoss the incomeGainLoss to set
	 */
	public void setIncomeGainLoss(IncomeGainLoss incomeGainLoss) {
		this.incomeGainLoss = incomeGainLoss;
	}
}
