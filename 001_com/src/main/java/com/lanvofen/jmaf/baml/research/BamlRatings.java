/*
 * Holds three rating strings for one security through plain accessors, and separately answers
 * generic field lookups for an activity it wraps. The two-argument constructor stores an activity
 * group and an activity; getFieldValue then reads the activity on each call, and getGroup hands
 * back the group.
 */
package com.lanvofen.jmaf.baml.research;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlActivity;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlActivityGroup;
import com.lanvofen.jmaf.baml.tuple.BamlActiveRecordFieldInterface;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;

/**
 * This bean encapsulates the research Ratings information for a single security.
 */
public class BamlRatings implements BamlActiveRecordFieldInterface {

  /**
   * Leaves activity and activityGroup null, so getFieldValue must not be asked for a matched field
   * until activity is assigned.
   */
  public BamlRatings() {
  }
  public final String getInvestmentRating() {
    return investmentRating;
  }

  public final void setInvestmentRating(String investmentRating) {
    this.investmentRating = investmentRating;
  }

  public final String getVolatilityRiskRating() {
    return volatilityRiskRating;
  }

  public final void setVolatilityRiskRating(String volatilityRiskRating) {
    this.volatilityRiskRating = volatilityRiskRating;
  }

  public final String getIncomeRating() {
    return incomeRating;
  }

  public final void setIncomeRating(String incomeRating) {
    this.incomeRating = incomeRating;
  }


  private String investmentRating;
  private String volatilityRiskRating;
  private String incomeRating;

  /**
   * Neither argument is checked; a null activity is only noticed when getFieldValue reaches a
   * matched field.
   */
  public BamlRatings(BamlActivityGroup activityGroup, BamlActivity activity) {
    this.activityGroup = activityGroup;
    this.activity = activity;
  }


  public BamlActivityGroup getGroup() {
    return activityGroup;
  }
  public Object getFieldValue(ActiveField field) {
    // Fields are matched by reference identity against the shared constants, so an equal but
    // separate ActiveField falls through to null.
    if (field==BamlStandardActiveFields.accountName) {
      return activity.getAccount();
    } else if (field==BamlStandardActiveFields.activityTransDate) {
      return activity.getTransactionDate();
    } else if (field==BamlStandardActiveFields.activitySettlementDate) {
      return activity.getSettlementDate();
    } else if (field==BamlStandardActiveFields.activityType) {
      return activity.getActivityType();
    } else if (field==BamlStandardActiveFields.activityTrailerInfo) {
      return activity.getTrailerInfo();
    } else if (field==BamlStandardActiveFields.commonSecurity) {
      return activity.getSymbol();
    } else if (field==BamlStandardActiveFields.commonQuantity) {
      return activity.getQuantity();
    } else if (field==BamlStandardActiveFields.activityPrice) {
      return activity.getPrice();
    } else if (field==BamlStandardActiveFields.activityAmount) {
      return activity.getAmount();
    }
    // Reached for any field outside the nine mapped ones, such as accountNumber.
    return null;

  }
  public BamlActivityGroup activityGroup;
  public BamlActivity activity;

}
