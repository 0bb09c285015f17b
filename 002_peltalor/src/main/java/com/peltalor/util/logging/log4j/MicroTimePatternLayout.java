/*
 * Log4j pattern layout that adds a %u conversion writing the current time with microseconds, and a
 * header line describing the default time zone. createPatternParser hands log4j the custom parser,
 * whose finalizeConverter turns 'u' into a MicroTimePatternConverter and passes every other
 * character to the standard parser.
 */
package com.peltalor.util.logging.log4j;

import com.peltalor.util.logging.MicroTimeFormatter;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public final class MicroTimePatternLayout extends PatternLayout {

    /* (non-Javadoc)
     * @see org.apache.log4j.PatternLayout#createPatternParser(java.lang.String)
     */
    protected PatternParser createPatternParser(String pattern) {
      return new MicroTimePatternParser(pattern);
    }


  /**
   * Microsecond PatternParser
   */
  public class MicroTimePatternParser extends PatternParser {

    /** micro second char */
    private static final char MICRO_SECOND_CHAR = 'u';

    public MicroTimePatternParser(String pattern) {
      super(pattern);
    }

    /* (non-Javadoc)
     * @see org.apache.log4j.helpers.PatternParser#finalizeConverter(char)
     */
    protected void finalizeConverter(char c) {

      switch (c) {

        case MICRO_SECOND_CHAR:
          // Clears the text buffered for this conversion so it is not later written out as literal
          // text.
          currentLiteral.setLength(0);
          addConverter(new MicroTimePatternConverter());
          break;

        default:
          super.finalizeConverter(c);
      }
    }
  }



  /**
   * Writes the current time with microseconds.
   */
  public class MicroTimePatternConverter extends PatternConverter {

    /* (non-Javadoc)
     * @see org.apache.log4j.helpers.PatternConverter#convert(org.apache.log4j.spi.LoggingEvent)
     */
    protected String convert(LoggingEvent evt) {
      // The event's own timestamp is not used; the time is read when the event is formatted.
      return MicroTimeFormatter.getInstance().formatNow();
    }
  }



  // Add Timezone offest to Header

  /* (non-Javadoc)
   * @see org.apache.log4j.Layout#getHeader()
   */
  public String getHeader() {
    
    TimeZone tz = TimeZone.getDefault();  // get systemDefault Timezone
    
    // The offset is taken for the current instant, so it includes any daylight-saving shift in
    // effect now.
    int milliNowOffsetFromGMT = tz.getOffset(System.currentTimeMillis());
    
    // Splits the offset into hours, leftover minutes and leftover seconds; for 19,800,000 ms this
    // gives 5, 330 - 300 = 30 and 19,800 - 19,800 = 0, so 05:30:00.
    String formattedOffest = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliNowOffsetFromGMT), 
                                                             TimeUnit.MILLISECONDS.toMinutes(milliNowOffsetFromGMT) - 
                                                             TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliNowOffsetFromGMT)), 
                                                             TimeUnit.MILLISECONDS.toSeconds(milliNowOffsetFromGMT) - 
                                                             TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliNowOffsetFromGMT)));
    
    return ("***** System Default Time Zone : " + 
                              tz.getDisplayName() + " ( " +
                              tz.getID() +" ).  This time zone is offset by : " + 
                              formattedOffest + " from UTC." + " *****\n");

  }
}
