/*
 * Mutable pair of a call and a put that share one expiration and strike price, with a range value
 * for each side. Pairs sort by expiration, then strike, then call symbol. copyWithRanges builds a
 * new pair that keeps both ranges and clears whichever symbols the flags mark as dependant.
 * Because the setters change the sort keys, a pair's position in a sorted structure depends on
 * values that can be changed later.
 */
package com.lanvofen.jmaf.options;

import com.lanvofen.jmaf.util.DateTime;

public final class OptionPair implements Comparable
{
  private DateTime expiration;
  private double strikePrice;
  private String callSymbol;
  private String putSymbol;
  /**
   * Both ranges start at 2, and copyWithRanges carries them into copies unchanged.
   */
  private int callRange = 2;
  private int putRange = 2;

  public OptionPair(DateTime expiration,
                    double strikePrice)
  {
    this.expiration = expiration;
    this.strikePrice = strikePrice;
  }

  public OptionPair(DateTime expiration,
                    double strikePrice,
                    String callSymbol,
                    String putSymbol)
  {
    this(expiration, strikePrice);
    this.callSymbol = callSymbol;
    this.putSymbol = putSymbol;
  }

  /**
   * A true flag puts null in place of that side's symbol in the copy; for example, (true, false)
   * keeps only the put symbol. The expiration object is shared with the copy, not duplicated.
   */
  public final OptionPair copyWithRanges(boolean callSymbolDependant, boolean putSymbolDependant)
  {
    OptionPair pair = new OptionPair(this.expiration, this.strikePrice,
                                     callSymbolDependant ? null : callSymbol,
                                     putSymbolDependant ? null : putSymbol);
    pair.callRange = this.callRange;
    pair.putRange = this.putRange;
    return pair;
  }

  /**
   * Takes a raw Object, and anything that is not an OptionPair compares as equal (0).
   */
  public final int compareTo(Object o)
  {
    int retVal = 0;
    if (o instanceof OptionPair) {
      OptionPair other = (OptionPair)o;

      // Subtracts the millisecond totals and keeps only the sign, so a later expiration yields 1;
      // reducing the long difference to -1/0/1 avoids narrowing it to int.
      long x = expiration.getTotalMilliseconds() - other.expiration.getTotalMilliseconds();

      retVal = x > 0 ? 1 : x < 0 ? -1 : 0;

      if (retVal == 0) {
        // Strikes are compared with explicit greater/less tests, so 50.0 against 55.0 gives -1.
        retVal = strikePrice > other.strikePrice ? 1 :
                 strikePrice < other.strikePrice ? -1 : 0;
        // Put symbols never take part, so two pairs that differ only in their put symbol compare
        // as 0.
        if (retVal == 0) {
          // A pair without a call symbol sorts before one with a call symbol; two pairs without
          // call symbols, with equal expiration and strike, compare as equal.
          if (callSymbol != null && other.callSymbol != null) {
            retVal = callSymbol.compareTo(other.callSymbol);
          } else if (callSymbol != other.callSymbol) {
            retVal = callSymbol == null ? -1 : 1;
          }
        }
      }
    }
    return retVal;
  }

  @Override
  public final String toString()
  {
    return "OptionPair{" +
           "expiration=" + expiration +
           ", strikePrice=" + strikePrice +
           ", callSymbol='" + callSymbol + '\'' +
           ", putSymbol='" + putSymbol + '\'' +
           ", callRange=" + callRange +
           ", putRange=" + putRange +
           '}';
  }

  public final DateTime getExpiration()
  {
    return expiration;
  }

  public final double getStrikePrice()
  {
    return strikePrice;
  }

  public final String getCallSymbol()
  {
    return callSymbol;
  }

  public final String getPutSymbol()
  {
    return putSymbol;
  }

  /**
   * Changing the expiration, strike or call symbol of a pair already held in a sorted collection
   * leaves that collection out of order.
   */
  public final void setExpiration(DateTime expiration)
  {
    this.expiration = expiration;
  }

  public final void setStrikePrice(double strikePrice)
  {
    this.strikePrice = strikePrice;
  }

  public final void setCallSymbol(String callSymbol)
  {
    this.callSymbol = callSymbol;
  }

  public final void setPutSymbol(String putSymbol)
  {
    this.putSymbol = putSymbol;
  }

  public final int getCallRange()
  {
    return callRange;
  }

  public final void setCallRange(int callRange)
  {
    this.callRange = callRange;
  }

  public final int getPutRange()
  {
    return putRange;
  }

  public final void setPutRange(int putRange)
  {
    this.putRange = putRange;
  }
}
