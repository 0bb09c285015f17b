package com.lanvofen.jmaf.charts.study;

import com.lanvofen.util.Debug;

/**
 * Type-safe enumeration for moving average type: simple moving average, exponential moving average, etc.
 */
public class MovingAverageType
{
   //----------------------------------------- CONSTANTS --------------------------------------------

   private static MovingAverageType movingAverage = new MovingAverageType("MA", "Moving Average");
   /**
    * Only these three instances exist, because the constructor is private, so instances can be
    * compared by identity.
    */
   private static MovingAverageType exponentialMovingAverage = new MovingAverageType("EMA", "Exponential Moving Average");
   private static MovingAverageType smoothedMovingAverage = new MovingAverageType("SMA", "Smoothed Moving Average");

   //------------------------------------------ FIELDS ----------------------------------------------

   private String shortName;
   /**
    * Long form for display; toString() and parse() use the short name.
    */
   private String longName;

   //--------------------------------------- CONSTRUCTORS -------------------------------------------

   /**
    * Constructs a new value. Private to avoid other usages.
    */
   private MovingAverageType(String _shortName, String _longName)
   {
      shortName = _shortName;
      longName = _longName;
   }

   //---------------------------------- SETTERS & GETTERS -------------------------------------------
   public String getShortName()
   {
      return shortName;
   }

   public String getLongName()
   {
      return longName;
   }

   //--------------------------------- METHODS IMPLEMENTATION ------------------------------------

   @Override
   public final String toString()
   {
      return shortName;
   }

   //------------------------------------ STATIC METHODS -----------------------------------------

   /**
    * Parses a string and returns matching constant.
    * @param shortName short string representation
    * @return enum constant matching short name, or null
    * @throws NullPointerException if shortName is null
    */
   public static final MovingAverageType parse(String shortName)
   {
      if(Debug.parametersChecked)
      {
         Debug.requireTrue(shortName != null);
      }

      // Matching ignores case; for example, "ema" gives the exponential instance.
      // parse(x.toString()) returns x for each of the three constants.
      if(shortName.equalsIgnoreCase("MA"))
         return movingAverage;

      if(shortName.equalsIgnoreCase("EMA"))
         return exponentialMovingAverage;

      if(shortName.equalsIgnoreCase("SMA"))
         return smoothedMovingAverage;

      // An unknown name fails the assertion when parameter checks are on; otherwise parse()
      // returns null.
      if(Debug.parametersChecked)
      {
         Debug.assertTrue(false);
      }

      return null;
   }
}
