/*
 * Shows, in a Swing label, either the time in a chosen market session's zone or a countdown to
 * that session's close or open, with premarket and outside-hours states. A shared
 * SynchronizedTimer calls onTimerTick every 100 ms. setTime rebuilds the text only when the
 * whole-second tick changes. It takes the time from the time beacon when that is valid, and
 * otherwise from the system clock shifted by the zone's offsets. Clicking opens a popup that
 * switches between time and countdown modes, picks from the sessions list, or opens SessionDialog,
 * which edits that same list and the clock's font, colours and format. getProperties and
 * setProperties flatten and restore these settings as keyed properties, the tooltip paints an
 * analog clock at the same time, and dispose removes the timer and beacon listeners.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.timebeacon.TimeBeaconListener;
import com.lanvofen.jmaf.timebeacon.TimeBeaconProvider;
import com.lanvofen.jmaf.timebeacon.TimeBeaconSession;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class MarketClock extends LCLabel implements TimeBeaconListener, SynchronizedTimerListener {

  private static LanguageManager languageManager = LanguageManager.getInstance();
  /**
   * US/Eastern, set in the static block; it is the zone of the built-in stocks session.
   */
  private static final TimeZone marketZone;
  private static final MarketSessionTimeInfo stocksSession;
  /**
   * Read once at class load from the initial properties, defaulting to 0x1c20; setTime compares it
   * against the remaining seconds before open to decide the premarket state.
   */
  private static final int premarketMinutes;
  /**
   * Obtained from the live chart session's facet in the constructor; when null, every time comes
   * from the system clock path.
   */
  private transient TimeBeaconProvider timeBeacon;
  /**
   * Start of the last processed whole second in epoch milliseconds; -1 until the first setTime
   * run, which keeps the jump check from firing on the first tick.
   */
  private transient long lastTickMillis = -1L;
  /**
   * Set when two processed ticks are more than 10 seconds apart and cleared once the beacon
   * reports it is ticking; only setTime touches it.
   */
  private transient boolean beaconStale;
  /**
   * 0 shows the time and 1 the countdown; setTime treats any value other than 1 as time mode.
   */
  private int mode;
  /**
   * Sessions offered in the popup and edited by SessionDialog, re-sorted by name whenever the
   * dialog reloads it or setProperties restores it; starts with only the stocks session.
   */
  private List sessions;
  /**
   * Session whose zone and hours drive the display; after setProperties it can be an object that
   * is not in sessions, when no listed entry matched.
   */
  private MarketSessionTimeInfo currentSession;
  private boolean rounded;
  private Font font;
  private DateTimeFormat timeFormat;
  private boolean showTimeZone;
  private boolean showMarketHours;
  private Color fgColor;
  private Color bgColor;
  private Color marketHoursFg;
  private Color marketHoursBg;
  private Color borderColor;
  private Color premarketFg;
  private Color premarketBg;
  private Color afterHoursFg;
  private Color afterHoursBg;
  /**
   * Background that paintComponent actually fills; setTime switches it between bgColor and the
   * market-hours, premarket or after-hours backgrounds.
   */
  private Color currentBg;
  /**
   * Component passed to the tooltip UI's getPreferredSize, kept so each setTime refresh can
   * repaint a showing tooltip; dispose clears it.
   */
  private JComponent toolTipComponent;

  public MarketClock() {
    beaconStale = false;
    mode = 0;
    sessions = new ArrayList();
    rounded = false;
    font = new Font("Arial", Font.BOLD, 11);
    timeFormat = new DateTimeFormat("", "HH:MM:SS");
    showTimeZone = false;
    showMarketHours = false;
    fgColor = new Color(0, 0, 0);
    bgColor = new Color(255, 255, 255);
    marketHoursFg = new Color(0, 0, 0);
    marketHoursBg = new Color(255, 255, 255);
    borderColor = Color.gray;
    premarketFg = new Color(0, 255, 0);
    premarketBg = new Color(255, 255, 255);
    afterHoursFg = new Color(255, 0, 0);
    afterHoursBg = new Color(255, 255, 255);
    currentBg = bgColor;
    toolTipComponent = null;

    // The label does not paint its own background; paintComponent fills currentBg, rounded or
    // square, before the text is drawn.
    setOpaque(false);
    setHorizontalAlignment(SwingConstants.CENTER);
    setCursor(GuiUtil.handCursor);
    // Runs setTime before timeBeacon is assigned, so this first text comes from the system clock
    // path.
    setSession(stocksSession);
    final Session session = LiveChartState.getInstance().getSession();
    // The listener added here is removed again in dispose.
    timeBeacon = ((TimeBeaconSession) session.getFacet(TimeBeaconSession.class)).getTimeBeacon();
    if(timeBeacon != null) {
      timeBeacon.addListener(this);
    }
    // Asks for a call every 100 ms; setTime(false) ignores calls inside a second it has already
    // processed, so the text changes about once per second.
    SynchronizedTimer.DEFAULT.addListener(this, 100L);
    // The stocks session set above becomes the single initial list entry, so the popup marks it as
    // current through equals.
    sessions.add(currentSession);
    addMouseListener(new MouseAdapter() {

      @Override
      public final void mouseClicked(MouseEvent e) {
        final MarketClock clock = MarketClock.this;
        LCPopupMenu menu = new LCPopupMenu();
        Command command = new Command() {

          public final void execute() {
            clock.setMode(0);
          }

        };
        // Each mode item is checked to match the current mode; its command goes through setMode,
        // which refreshes the text at once.
        menu.addCheckItem(languageManager.getText("comp.mclock.time"), null, -1, clock.mode == 0, command);
        command = new Command() {

          public final void execute() {
            clock.setMode(1);
          }

        };
        menu.addCheckItem(languageManager.getText("comp.mclock.countdown"), null, -1, clock.mode == 1, command);
        menu.addSeparator();

        // One check item per session, ticked where equals matches currentSession on name, hours
        // and zone; choosing one makes it current and forces a refresh.
        Iterator iterator = sessions.iterator();
        while(iterator.hasNext()) {
          final MarketSessionTimeInfo sessionInfo = (MarketSessionTimeInfo)iterator.next();
          command = new Command() {

            public final void execute() {
              clock.setSession(sessionInfo);
              clock.setTime(true);
            }

          };
          menu.addCheckItem(sessionInfo.getDescription(), null, -1, sessionInfo.equals(clock.currentSession), command);
        }
        menu.addSeparator();
        command = new Command() {

          public final void execute() {
            // A new dialog is built on each choice, so its widgets always start from the clock's
            // current fields.
            SessionDialog dialog = clock.new SessionDialog();
            GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(clock));
            dialog.setVisible(true);
          }

        };
        menu.addCommandItem(languageManager.getText("common.properties").concat("..."), null, -1, command);
        // Opens the menu at the clock's left edge, just below the label.
        menu.show(MarketClock.this, 0, MarketClock.this.getHeight());
      }

    });
    // Forces a text update once listeners are set up; refreshDisplay then applies font and border
    // and forces another.
    setTime(true);
    refreshDisplay();
  }

  /**
   * Returns a tooltip whose UI ignores the tooltip text and paints its own content: a bold title,
   * an analog clock at the current session's time, and the session name and hours below it.
   */
  @Override
  public JToolTip createToolTip() {
    JToolTip toolTip = new JToolTip() {

      @Override
      protected final void setUI(ComponentUI componentui) {
        final JToolTip tooltip = this;
        super.setUI(new BasicToolTipUI() {

          @Override
          public void paint(Graphics g, JComponent c) {
            Graphics2D g2 = (Graphics2D)g;
            GuiUtil.setActiveTextAntialiasing(g2);
            g2.setColor(Color.white);
            g2.fillRect(0, 0, tooltip.getWidth(), tooltip.getHeight());
            g2.setColor(Color.black);
            // The face is drawn off-screen into a 108 by 107 image, the same size as the fallback
            // preferred size, then copied centred onto the tooltip at y 30.
            BufferedImage image = new BufferedImage(108, 107, BufferedImage.TYPE_INT_RGB);
            Graphics2D clockGraphics = (Graphics2D)image.getGraphics();
            GuiUtil.setActiveTextAntialiasing(clockGraphics);
            clockGraphics.setColor(Color.white);
            clockGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            clockGraphics.setColor(new Color(225, 225, 255));
            clockGraphics.fillOval(4, 1, 100, 100);
            DateTime time;
            // Same time source as setTime: the beacon when valid, else lastTickMillis shifted by
            // the zone's offsets, so the hands match the label's last processed second.
            if(timeBeacon != null && timeBeacon.isTimeBeaconValid()) {
              time = timeBeacon.getTimeIn(currentSession.timeZone);
            } else {
              Calendar calendar;
              if((calendar = Calendar.getInstance(currentSession.timeZone)) != null) {
                time = new DateTime(lastTickMillis + (long)calendar.get(Calendar.ZONE_OFFSET) + (long)calendar.get(Calendar.DST_OFFSET));
              } else {
                time = new DateTime(lastTickMillis - (long)Calendar.getInstance().get(Calendar.ZONE_OFFSET) + (long)Calendar.getInstance().get(Calendar.DST_OFFSET));
              }
            }
            // Hand and face images may still be loading; the observer repaints the tooltip
            // whenever more image data arrives, and returning true keeps it notified.
            ImageObserver observer = new ImageObserver() {

              public final boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                tooltip.repaint();
                return true;
              }

            };
            clockGraphics.drawImage(ResourceManager.clockImage, 0, 0, observer);
            if(time != null) {
              // The modulo folds 13 to 23 onto the dial; 15:00 gives hour 3.
              int hour = time.getHour() % 12;
              int minute = time.getMinute();
              int second = time.getSecond();
              // rotation center of the clock hands
              int centerX = 54;
              int centerY = 51;
              // Angles are computed in degrees and turned into radians. At 3:00 the hour angle is
              // -((12 - 3 - 0) / 12 * 360 + 90) = -360, a full turn, so the unrotated hand image
              // is the 3 o'clock position; at 3:30 it is -345, 15 degrees past that, halfway to 4.
              // Minute and second hands follow the same scheme in 60 steps of 6 degrees, so minute
              // 0 gives -450, which points at 12.
              AffineTransform transform;
              (transform = new AffineTransform()).rotate(-(((double)(12 - hour) - (double)minute / 60D) / 12D * 360D + 90D) * 3.1415926535897931D / 180D, centerX, centerY);
              clockGraphics.drawImage(ResourceManager.clockHourPointerImage, transform, observer);
              (transform = new AffineTransform()).rotate(-((double)(60 - minute) / 60D * 360D + 90D) * 3.1415926535897931D / 180D, centerX, centerY);
              clockGraphics.drawImage(ResourceManager.clockMinutePointerImage, transform, observer);
              (transform = new AffineTransform()).rotate(-((double)(60 - second) / 60D * 360D + 90D) * 3.1415926535897931D / 180D, centerX, centerY);
              clockGraphics.drawImage(ResourceManager.clockSecondPointerImage, transform, observer);
            }
            // Text lines are centred on the tooltip width: the bold title at baseline 16, the
            // session name at 160 and its zone and hours at 176, all below the 107-pixel face that
            // starts at 30.
            int width = c.getWidth();
            g2.drawImage(image, (width - 108) / 2, 30, observer);
            Font titleFont;
            int titleWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(titleFont = tooltip.getFont().deriveFont(Font.BOLD)), languageManager.getText("comp.mclock.marketsessclock"));
            g2.setFont(titleFont);
            g2.drawString(languageManager.getText("comp.mclock.marketsessclock"), (width - titleWidth) / 2, 16);
            Font textFont;
            g2.setFont(textFont = tooltip.getFont());
            FontMetrics metrics;
            int nameWidth = SwingUtilities.computeStringWidth(metrics = g.getFontMetrics(textFont), currentSession.getName());
            g2.drawString(currentSession.getName(), (width - nameWidth) / 2, 160);
            int descriptionWidth = SwingUtilities.computeStringWidth(metrics, currentSession.getTimeDescription());
            g2.drawString(currentSession.getTimeDescription(), (width - descriptionWidth) / 2, 176);
          }

          // Stores the component for setTime's repaints. The width is the wider of the bold title
          // and the time description, plus 12, and at least 120: text widths of 100 and 90 give
          // 120, while 130 and 90 give 142. Height 186 fits the lines painted at 160 and 176.
          @Override
          public Dimension getPreferredSize(JComponent component) {
            toolTipComponent = component;
            if(currentSession != null) {
              Graphics g;
              int width = Math.max(120, Math.max(SwingUtilities.computeStringWidth((g = MarketClock.this.getGraphics()).getFontMetrics(tooltip.getFont().deriveFont(Font.BOLD)), languageManager.getText("comp.mclock.marketsessclock")), SwingUtilities.computeStringWidth(g.getFontMetrics(tooltip.getFont()), currentSession.getTimeDescription())) + 12);
              return new Dimension(width, 186);
            } else {
              // Without a session only the size of the clock face image is reserved.
              return new Dimension(108, 107);
            }
          }

        });
      }

    };
    toolTip.setComponent(this);
    return toolTip;
  }

  /**
   * Timer callback; passes false so a second that is already shown is not recomputed.
   */
  public void onTimerTick() {
    setTime(false);
  }

  /**
   * Recomputes the label text and colours for the current second. It does nothing while the label
   * is hidden, which is why setVisible(true) forces a call, and with force false it returns unless
   * a new second has started.
   */
  private void setTime(boolean force) {
    if(!isVisible()) {
      return;
    }
    long now = System.currentTimeMillis();
    // Truncates to the start of the second: 1234567 becomes 1234000, so every call within one
    // second shares one tick.
    long tick = now - now % 1000L;
    if(force || tick != lastTickMillis) {
      // A gap of more than 10 seconds between processed ticks, in either direction since abs is
      // used, marks the beacon stale; the first run is exempt because lastTickMillis is not yet
      // positive.
      if(lastTickMillis > 0L && Math.abs(lastTickMillis - tick) > 10000L) {
        beaconStale = true;
      }
      // Checked after the jump test, so a beacon that is still ticking clears the flag in the same
      // call.
      if(beaconStale && timeBeacon != null && timeBeacon.isTicking()) {
        beaconStale = false;
      }
      lastTickMillis = tick;
      if(currentSession != null) {
        DateTime time;
        // A valid beacon's time wins. Otherwise the wall-clock time in the session zone is the
        // last tick plus the calendar's ZONE_OFFSET and DST_OFFSET.
        if(timeBeacon != null && timeBeacon.isTimeBeaconValid()) {
          // The beacon supplies the time directly in the session's zone.
          time = timeBeacon.getTimeIn(currentSession.timeZone);
        } else {
          Calendar calendar;
          if((calendar = Calendar.getInstance(currentSession.timeZone)) != null) {
            // The offsets are those in force now in the session zone; US/Eastern in winter adds a
            // ZONE_OFFSET of -18000000 ms and a DST_OFFSET of 0.
            time = new DateTime(lastTickMillis + (long)calendar.get(Calendar.ZONE_OFFSET) + (long)calendar.get(Calendar.DST_OFFSET));
          } else {
            time = new DateTime(lastTickMillis - (long)Calendar.getInstance().get(Calendar.ZONE_OFFSET) + (long)Calendar.getInstance().get(Calendar.DST_OFFSET));
          }
        }
        // all values below are seconds of the day
        int secondOfDay = (time.getHour() * 60 + time.getMinute()) * 60 + time.getSecond();
        // Session minutes become seconds: the stocks session gives an open of 34200 and a close of
        // 57600. An end before the start collapses the window to the open second.
        int openSecond = currentSession.startMinute * 60;
        int closeSecond = (currentSession.endMinute >= currentSession.startMinute ? currentSession.endMinute : openSecond) * 60;
        int remaining;
        boolean outsideHours;
        // Inside the window remaining counts down to the close: at 10:15:30 secondOfDay is 36930
        // and remaining is 20670. Before the open it counts to the open: at 08:00:00 it is 5400.
        if(secondOfDay >= openSecond && secondOfDay <= closeSecond) {
          remaining = closeSecond - secondOfDay;
          outsideHours = false;
        } else if(secondOfDay < openSecond) {
          remaining = openSecond - secondOfDay;
          outsideHours = true;
        } else {
          // After the close the value is the open second plus the seconds since the close; at
          // 17:00:00 that is 34200 + 3600 = 37800.
          remaining = openSecond + (secondOfDay - closeSecond);
          outsideHours = true;
        }
        // Both conditions are needed, so a time inside hours is never premarket, whatever the
        // threshold.
        boolean premarket = outsideHours && remaining <= premarketMinutes;
        // Countdown mode: the text is the remaining time, or the closed message when outside hours
        // and outside the premarket window; the colours follow the state.
        if(mode == 1) {
          if(outsideHours && !premarket) {
            setText(languageManager.getText("comp.mclock.marketclosed"));
          } else {
            // Splits seconds into fields, padding each to two digits when below 10: 20670 gives 5,
            // 44 and 30, shown as 05:44:30.
            int hours = remaining / 3600;
            int minutes = (remaining % 3600) / 60;
            int seconds = remaining % 60;
            setText((hours >= 10 ? String.valueOf(hours) : "0".concat(String.valueOf(hours))) + ":" + (minutes >= 10 ? String.valueOf(minutes) : "0".concat(String.valueOf(minutes))) + ":" + (seconds >= 10 ? String.valueOf(seconds) : "0".concat(String.valueOf(seconds))));
          }
          if(premarket) {
            currentBg = premarketBg;
            setForeground(premarketFg);
          } else if(outsideHours) {
            currentBg = afterHoursBg;
            setForeground(afterHoursFg);
          } else {
            currentBg = marketHoursBg;
            setForeground(marketHoursFg);
          }
        } else {
          // Time mode always uses the base colours. The text is an optional state word and ": ",
          // then the formatted time, then optionally a space and the zone's short name in the
          // active locale.
          currentBg = bgColor;
          setForeground(fgColor);
          StringBuilder builder = new StringBuilder();
          if(showMarketHours) {
            if(premarket) {
              builder.append(languageManager.getText("comp.mclock.premarket"));
            } else if(outsideHours) {
              builder.append(languageManager.getText("comp.mclock.afterhours"));
            } else {
              builder.append(languageManager.getText("comp.mclock.markethours"));
            }
            builder.append(": ");
          }
          builder.append(timeFormat.formatTime(time));
          if(showTimeZone) {
            builder.append(" ").append(currentSession.timeZone.getDisplayName(false, TimeZone.SHORT, LiveChartState.getInstance().getActiveLocale()));
          }
          setText(builder.toString());
        }
      } else {
        // Without a session the time is formatted from a new DateTime, with no state or colour
        // change.
        setText(timeFormat.formatTime(new DateTime()));
      }
      // Keeps a showing analog tooltip in step with the label each processed second.
      if(toolTipComponent != null && toolTipComponent.isVisible()) {
        toolTipComponent.repaint();
      }
    }
  }

  /**
   * Fills the background before the label paints its text. The rounded fill stops one pixel short
   * of the width and height and uses the same 8-pixel arc as RoundedBorder, so it sits inside the
   * drawn outline.
   */
  @Override
  protected void paintComponent(Graphics g) {
    if(rounded) {
      Graphics2D g2;
      (g2 = (Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(currentBg);
      g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
    } else {
      g.setColor(currentBg);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    super.paintComponent(g);
  }

  /**
   * Reverses the timer and beacon registrations made by the constructor and drops the tooltip
   * reference, so setTime no longer repaints it.
   */
  public final void dispose() {
    SynchronizedTimer.DEFAULT.removeListener(this);
    if(timeBeacon != null) {
      timeBeacon.removeListener(this);
    }
    toolTipComponent = null;
  }

  /**
   * Used by the popup; forcing the refresh shows the new mode without waiting for the next second.
   */
  private void setMode(int mode) {
    this.mode = mode;
    setTime(true);
  }

  /**
   * Keeps the label's preferred width plus 4 pixels but fixes the height at 16, whatever the font.
   */
  @Override
  public Dimension getPreferredSize() {
    Dimension dimension = super.getPreferredSize();
    return new Dimension(dimension.width + 4, 16);
  }

  /**
   * Any non-null tooltip text makes Swing register the label with its tooltip manager, so
   * createToolTip is used; the single space is never painted because the custom UI draws its own
   * content.
   */
  private void setSession(MarketSessionTimeInfo session) {
    currentSession = session;
    setToolTipText(" ");
    setTime(true);
  }

  /**
   * Turns on text antialiasing for the whole label, border included, before the usual painting.
   */
  @Override
  public void paint(Graphics g) {
    GuiUtil.setActiveTextAntialiasing((Graphics2D)g);
    super.paint(g);
  }

  /**
   * Captures the display settings, the mode, the current session's four fields and each listed
   * session as flat keys, with zones stored by ID; two sessions give session.count 2 and keys from
   * session0.name through session1.timezone.
   */
  public LCSessionProperties getProperties() {
    LCSessionProperties properties;
    (properties = new LCSessionProperties()).setBoolean("isshown", isVisible());
    properties.setFont("font", font);
    properties.setColor("bg", bgColor);
    properties.setColor("fg", fgColor);
    properties.setColor("bordercolor", borderColor);
    properties.setBoolean("round", rounded);
    properties.setColor("markethoursfg", marketHoursFg);
    properties.setColor("markethoursbg", marketHoursBg);
    properties.setColor("premarketfg", premarketFg);
    properties.setColor("premarketbg", premarketBg);
    properties.setColor("afterhoursfg", afterHoursFg);
    properties.setColor("afterhoursbg", afterHoursBg);
    properties.setProperty("timeformat", timeFormat.getTimeTemplate());
    properties.setBoolean("showtimezone", showTimeZone);
    properties.setBoolean("showmarkethours", showMarketHours);
    properties.setInt("mode", mode);
    if(currentSession != null) {
      properties.setProperty("name", currentSession.name);
      properties.setInt("start", currentSession.startMinute);
      properties.setInt("end", currentSession.endMinute);
      properties.setProperty("timezone", currentSession.timeZone.getID());
    }
    if(sessions != null && sessions.size() > 0) {
      int i = 0;
      properties.setInt("session.count", sessions.size());
      MarketSessionTimeInfo session;
      for(Iterator iterator = sessions.iterator(); iterator.hasNext();) {
        session = (MarketSessionTimeInfo)iterator.next();
        properties.setProperty("session" + i + "." + "name", session.name);
        properties.setInt("session" + i + "." + "start", session.startMinute);
        properties.setInt("session" + i + "." + "end", session.endMinute);
        properties.setProperty("session" + i + "." + "timezone", session.timeZone.getID());
        i++;
      }
    }
    return properties;
  }

  /**
   * Applies each setting only when its key is present, so a partial set keeps the remaining
   * values; refreshDisplay at the end applies font, border and text.
   */
  public void setProperties(LCSessionProperties properties) {
    if(properties.containsKey("isshown")) {
      setVisible(properties.getBoolean("isshown", true));
    }
    if(properties.containsKey("font")) {
      font = properties.getFont("font", font);
    }
    if(properties.containsKey("bg")) {
      bgColor = properties.getColor("bg", bgColor);
    }
    if(properties.containsKey("fg")) {
      fgColor = properties.getColor("fg", fgColor);
    }
    if(properties.containsKey("bordercolor")) {
      borderColor = properties.getColor("bordercolor", borderColor);
    }
    if(properties.containsKey("round")) {
      rounded = properties.getBoolean("round", rounded);
    }
    if(properties.containsKey("markethoursfg")) {
      marketHoursFg = properties.getColor("markethoursfg", marketHoursFg);
    }
    if(properties.containsKey("markethoursbg")) {
      marketHoursBg = properties.getColor("markethoursbg", marketHoursBg);
    }
    if(properties.containsKey("premarketfg")) {
      premarketFg = properties.getColor("premarketfg", premarketFg);
    }
    if(properties.containsKey("premarketbg")) {
      premarketBg = properties.getColor("premarketbg", premarketBg);
    }
    if(properties.containsKey("afterhoursfg")) {
      afterHoursFg = properties.getColor("afterhoursfg", afterHoursFg);
    }
    if(properties.containsKey("afterhoursbg")) {
      afterHoursBg = properties.getColor("afterhoursbg", afterHoursBg);
    }
    if(properties.containsKey("timeformat")) {
      timeFormat = new DateTimeFormat("", properties.getProperty("timeformat", timeFormat.getTimeTemplate()));
    }
    if(properties.containsKey("showtimezone")) {
      showTimeZone = properties.getBoolean("showtimezone", showTimeZone);
    }
    if(properties.containsKey("showmarkethours")) {
      showMarketHours = properties.getBoolean("showmarkethours", showMarketHours);
    }
    if(properties.containsKey("mode")) {
      mode = properties.getInt("mode", mode);
    }
    int count;
    // A positive count replaces the whole list. Entries with an empty name, a missing or negative
    // start or end, or a start after the end are dropped, so the restored list can be shorter than
    // the count, even empty. TimeZone.getTimeZone gives GMT for an unknown or empty ID.
    if((count = properties.getInt("session.count", 0)) > 0) {
      sessions.clear();
      for(int i = 0; i < count; i++) {
        String name = properties.getProperty("session" + i + "." + "name");
        int start = properties.getInt("session" + i + "." + "start", -1);
        int end = properties.getInt("session" + i + "." + "end", -1);
        TimeZone zone = TimeZone.getTimeZone(properties.getProperty("session" + i + "." + "timezone", ""));
        if(!CommonUtils.isEmpty(((Object) (name))) && zone != null && start >= 0 && end >= 0 && start <= end) {
          sessions.add(new MarketSessionTimeInfo(name, start, end, zone));
        }
      }

      // Sorted case-insensitively by name through MarketSessionTimeInfo.compareTo.
      Collections.sort(sessions);
    }
    String sessionName = properties.getProperty("name");
    int sessionStart = properties.getInt("start", -1);
    int sessionEnd = properties.getInt("end", -1);
    TimeZone sessionZone = TimeZone.getTimeZone(properties.getProperty("timezone", ""));
    // The saved current session is restored only when its fields pass the same checks as list
    // entries; otherwise currentSession stays as it was.
    if(!CommonUtils.isEmpty(((Object) (sessionName))) && sessionZone != null && sessionStart >= 0 && sessionEnd >= 0 && sessionStart <= sessionEnd) {
      MarketSessionTimeInfo found = null;
      MarketSessionTimeInfo candidate;
      // Looks for a list entry equal on all four fields, so the popup and dialog share one object
      // with the clock; without a match a new object is used, and it is not added to the list.
      for(Iterator iterator = sessions.iterator(); iterator.hasNext();) {
        candidate = (MarketSessionTimeInfo)iterator.next();
        if(!candidate.name.equals(sessionName) || candidate.startMinute != sessionStart || candidate.endMinute != sessionEnd || !candidate.timeZone.equals(sessionZone)) {
          continue;
        }
        found = candidate;
        break;
      }

      setSession(found == null ? new MarketSessionTimeInfo(sessionName, sessionStart, sessionEnd, sessionZone) : found);
    }
    refreshDisplay();
  }

  /**
   * Because setTime does nothing while hidden, showing the clock forces a refresh that replaces
   * the text left over from before it was hidden.
   */
  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if(visible) {
      setTime(true);
    }
  }

  public boolean isRounded() {
    return rounded;
  }

  /**
   * Only stores the flag; paintComponent reads it on the next paint, while the matching border is
   * chosen in refreshDisplay.
   */
  public void setRounded(boolean rounded) {
    this.rounded = rounded;
  }

  /**
   * Applies the stored font and picks RoundedBorder or a one-pixel LineBorder in borderColor, then
   * forces a text refresh so the colours follow at once.
   */
  private void refreshDisplay() {
    setFont(font);
    setBorder(rounded ? ((Border) (new RoundedBorder())) : ((Border) (new LineBorder(borderColor, 1))));
    setTime(true);
  }

  static {
    // Runs once at class load. The stocks session spans minutes 570 to 960, that is 09:30 to 16:00
    // in US/Eastern.
    marketZone = TimeZone.getTimeZone("US/Eastern");
    stocksSession = new MarketSessionTimeInfo("Stocks", (9 * 60 + 30), (16 * 60), marketZone);
    // LiveChartState and its initial properties must be available before this class is first used.
    premarketMinutes = LiveChartState.getInstance().getLcPadContainer().getInitialProperties().getInt("mclock.premarketminutes", 0x1c20);
  }

  /**
   * Properties dialog built over the outer clock's fields. Its top panel edits the shared sessions
   * list directly; font, colours and format are copied back only when OK passes validation.
   */
  final class SessionDialog extends CommonDialog {

    /**
     * Lists the sessions, preceded by a placeholder string while a new entry is being created.
     */
    LCComboBox sessionCombo;
    /**
     * True while the placeholder is at index 0; validateInput then creates a session instead of
     * editing the selection.
     */
    boolean isNewSession;

    /**
     * Rebuilds the combo from the sorted shared list, with the placeholder first when asked, and
     * updates the delete button to match.
     */
    private void loadSessions(boolean newEntry) {
      sessionCombo.removeAllItems();
      Collections.sort(sessions);
      isNewSession = newEntry;
      if(newEntry) {
        sessionCombo.addItem(languageManager.getText("comp.mclock.newentry"));
      }
      sessionCombo.addItems(sessions.toArray());
      updateDeleteButton();
    }

    /**
     * Checks the form and, when it is valid, writes it into the sessions list. It shows an error
     * and returns false for an empty trimmed name, a name already used by another session, or a
     * start that is not strictly before the end.
     */
    boolean validateInput() {
      String name = getTextField("name").getText().trim();
      int fromHour = ((Integer)getSpinner("fromhour").getValue()).intValue();
      int fromMinute = ((Integer)getSpinner("fromminute").getValue()).intValue();
      int toHour = ((Integer)getSpinner("tohour").getValue()).intValue();
      int toMinute = ((Integer)getSpinner("tominute").getValue()).intValue();
      if(CommonUtils.isEmpty(((Object) (name)))) {
        GuiUtil.showErrorDialog(this, languageManager.format3("comp.mclock.sessnameemptymsg", new Object[] {
            name
        }));
        return false;
      }
      MarketSessionTimeInfo session;
      Object selected;
      // The selected session is skipped by identity, so saving an entry under its own name passes;
      // names compare case-sensitively.
      for(Iterator iterator = sessions.iterator(); iterator.hasNext();) {
        session = (MarketSessionTimeInfo)iterator.next();
        if(!session.name.equals(name) || (selected = sessionCombo.getSelectedItem()) == session) {
          continue;
        }
        GuiUtil.showErrorDialog(this, languageManager.format3("comp.mclock.sessexistsmsg", new Object[] {
            name
        }));
        return false;
      }

      // Compares minutes of the day: 09:30 to 16:00 gives 570 and 960 and passes, while 09:30 to
      // 09:30 fails.
      if(fromHour * 60 + fromMinute >= toHour * 60 + toMinute) {
        GuiUtil.showErrorDialog(this, languageManager.getText("comp.mclock.timeerrmsg"));
        return false;
      }
      session = null;
      // A new entry is appended to the shared list. Otherwise the selected entry is edited in
      // place, so if it is the clock's current session the clock shows the new hours and zone from
      // its next refresh.
      if(isNewSession) {
        TimeZoneWrapper wrapper = (TimeZoneWrapper)getComboBox("timezone").getSelectedItem();
        session = new MarketSessionTimeInfo(name, fromHour * 60 + fromMinute, toHour * 60 + toMinute, wrapper.timeZone);
        sessions.add(session);
      } else if((selected = sessionCombo.getSelectedItem()) instanceof MarketSessionTimeInfo) {
        session = (MarketSessionTimeInfo)selected;
        session.name = name;
        session.startMinute = fromHour * 60 + fromMinute;
        session.endMinute = toHour * 60 + toMinute;
        TimeZoneWrapper wrapper = (TimeZoneWrapper)getComboBox("timezone").getSelectedItem();
        session.timeZone = wrapper.timeZone;
      }
      // Reloading drops the placeholder and re-sorts; selecting the saved session again refills
      // the editors through the combo listener.
      loadSessions(false);
      sessionCombo.setSelectedItem(session);
      return true;
    }

    @Override
    protected final void onConfirm() {
      if(!validateInput()) {
        return;
      }
      // The widget values are copied into the clock's fields; the time format is rebuilt from the
      // chosen option's template.
      font = getFontChooser("font").getFontValue();
      fgColor = getColorPicker("fg").getColor();
      bgColor = getColorPicker("bg").getColor();
      borderColor = getColorPicker("bordercolor").getColor();
      rounded = getBooleanValue("roundborder");
      marketHoursFg = getColorPicker("markethourstext").getColor();
      marketHoursBg = getColorPicker("markethoursbg").getColor();
      premarketFg = getColorPicker("premarkettext").getColor();
      premarketBg = getColorPicker("premarketbg").getColor();
      afterHoursFg = getColorPicker("afterhourstext").getColor();
      afterHoursBg = getColorPicker("afterhoursbg").getColor();
      timeFormat = new DateTimeFormat("", getOptionValue(getComponentValue("timeformat")));
      showTimeZone = getBooleanValue("showtimezone");
      showMarketHours = getBooleanValue("showmarkethours");
      Object selected;
      // The selection left after validation becomes the current session.
      if((selected = sessionCombo.getSelectedItem()) instanceof MarketSessionTimeInfo) {
        setSession((MarketSessionTimeInfo)selected);
      }
      // refreshDisplay applies the new font and border and redraws the text before the dialog
      // hides.
      refreshDisplay();
      setVisible(false);
    }

    /**
     * Disabled when only one session remains and no new entry is pending, so the delete button
     * cannot empty the list.
     */
    void updateDeleteButton() {
      Component component;
      if((component = getComponent("delete")) != null) {
        component.setEnabled(isNewSession || sessions.size() > 1);
      }
    }

    /**
     * Builds the widgets from the clock's current values, then fills the session editors by
     * selecting currentSession.
     */
    private SessionDialog() {
      super(languageManager.getText("comp.mclock.marketclockprops"));
      isNewSession = false;
      new LinkedHashSet();
      GridPanel panel;
      (panel = new GridPanel(1)).addTitledPanel("sess", languageManager.getText("comp.mclock.marketsessions"), 0, 0, 1, 1);
      panel.addTitledPanel("display", languageManager.getText("common.display"), 0, 1, 1, 1);
      panel.addTitledPanel("countdown", languageManager.getText("comp.mclock.countdown"), 0, 1, 1, 1);
      panel.addTitledPanel("format", languageManager.getText("common.formatting"), 0, 2, 1, 1);
      LCTextField nameField = new LCTextField(20);
      addComponent("name", nameField);
      // Hour spinners run 0 to 23 and minute spinners 0 to 59, so an end time is at most 23:59,
      // minute 1439.
      SpinnerNumberModel model = new SpinnerNumberModel(0, 0, 23, 1);
      LCSpinner fromHourSpinner = new LCSpinner(model);
      addComponent("fromhour", fromHourSpinner);
      model = new SpinnerNumberModel(0, 0, 59, 1);
      LCSpinner fromMinuteSpinner = new LCSpinner(model, "00");
      addComponent("fromminute", fromMinuteSpinner);
      model = new SpinnerNumberModel(0, 0, 23, 1);
      LCSpinner toHourSpinner = new LCSpinner(model);
      addComponent("tohour", toHourSpinner);
      model = new SpinnerNumberModel(0, 0, 59, 1);
      LCSpinner toMinuteSpinner = new LCSpinner(model, "00");
      addComponent("tominute", toMinuteSpinner);
      LCComboBox timeZoneCombo = new LCComboBox(true);
      // Maps each zone ID to its wrapper, so the combo listener can select the wrapper for a
      // session's zone.
      HashMap wrappers = new HashMap();
      TimeZone zones[];
      int count = (zones = CommonUtils.getAvailableTimeZones()).length;
      for(int i = 0; i < count; i++) {
        TimeZone zone = zones[i];
        TimeZoneWrapper wrapper = new TimeZoneWrapper(zone);
        wrappers.put(zone.getID(), wrapper);
        timeZoneCombo.addItem(wrapper);
      }

      timeZoneCombo.setMaximumRowCount(20);
      addComponent("timezone", timeZoneCombo);
      SmallButton saveButton;
      (saveButton = new SmallButton(languageManager.getText("common.save"))).addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent event) {
          // Save keeps the dialog open; the boolean result is not needed here because any error
          // has already been shown.
          validateInput();
        }

      });
      sessionCombo = new LCComboBox();
      // The list is loaded before the listener is attached, so filling the combo does not update
      // the editors.
      loadSessions(false);
      // When a real session is chosen, its name, zone and hours are copied into the editors;
      // minutes are split by 60, so 570 sets 9 and 30.
      sessionCombo.addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent event) {
          Object selected;
          if((selected = sessionCombo.getSelectedItem()) instanceof MarketSessionTimeInfo) {
            // leaving the "new entry" placeholder drops it from the list
            if(isNewSession) {
              sessionCombo.removeItemAt(0);
              isNewSession = false;
            }
            MarketSessionTimeInfo session = (MarketSessionTimeInfo)selected;
            nameField.setText(session.name);
            timeZoneCombo.setSelectedItem(wrappers.get(session.timeZone.getID()));
            // Falls back to the first zone when the session's zone is not among the available
            // ones.
            if(timeZoneCombo.getSelectedIndex() < 0 && timeZoneCombo.getItemCount() > 0) {
              timeZoneCombo.setSelectedIndex(0);
            }
            fromHourSpinner.setValue(Integer.valueOf(session.startMinute / 60));
            fromMinuteSpinner.setValue(Integer.valueOf(session.startMinute % 60));
            toHourSpinner.setValue(Integer.valueOf(session.endMinute / 60));
            toMinuteSpinner.setValue(Integer.valueOf(session.endMinute % 60));
            nameField.requestFocus();
          }
          updateDeleteButton();
        }

      });
      // Selecting here fires the listener above, which fills the editors with the current session.
      sessionCombo.setSelectedItem(currentSession);
      SmallButton newButton;
      (newButton = new SmallButton(languageManager.getText("common.new"))).addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent event) {
          // Puts the placeholder at the top and clears the editors, so the next validateInput
          // appends a new session.
          loadSessions(true);
          nameField.setText("");
          timeZoneCombo.setSelectedIndex(0);
          fromHourSpinner.setValue(Integer.valueOf(0));
          fromMinuteSpinner.setValue(Integer.valueOf(0));
          toHourSpinner.setValue(Integer.valueOf(0));
          toMinuteSpinner.setValue(Integer.valueOf(0));
          nameField.requestFocus();
        }

      });
      SmallButton deleteButton;
      (deleteButton = new SmallButton(languageManager.getText("common.delete"))).addActionListener(new ActionListener() {

        public final void actionPerformed(ActionEvent event) {
          boolean reload = false;
          Object selected;
          // A real session is removed from the shared list only after a yes answer; with the
          // placeholder selected, delete just leaves new-entry mode.
          if((selected = sessionCombo.getSelectedItem()) instanceof MarketSessionTimeInfo) {
            MarketSessionTimeInfo session = (MarketSessionTimeInfo)selected;
            if(GuiUtil.showQuestionDialog(SessionDialog.this, languageManager.format3("comp.mclock.delsessquest", new Object[] {
                session.name
            }), false, ResourceManager.warningStateIcon.getIcon()) == JOptionPane.YES_OPTION) {
              sessions.remove(session);
              reload = true;
              GuiUtil.showInfoDialog(SessionDialog.this, languageManager.format3("comp.mclock.sessdeletedmsg", new Object[] {
                  session.name
              }));
            }
          } else {
            isNewSession = false;
            reload = true;
          }
          // After a change the first entry is selected, which refills the editors through the
          // combo listener.
          if(reload) {
            loadSessions(false);
            if(sessionCombo.getItemCount() > 0) {
              sessionCombo.setSelectedIndex(0);
            }
          }
        }

      });
      addComponent("delete", deleteButton);
      FontChooser fontChooser = new FontChooser(font, true, true, FontChooser.fontSizes);
      addComponent("font", fontChooser);
      ColorPicker borderPicker = new ColorPicker(borderColor);
      addComponent("bordercolor", borderPicker);
      LCCheckBox roundBox = new LCCheckBox(languageManager.getText("comp.mclock.roundborder"), rounded);
      addComponent("roundborder", roundBox);
      ColorPicker fgPicker = new ColorPicker(fgColor);
      addComponent("fg", fgPicker);
      ColorPicker bgPicker = new ColorPicker(bgColor);
      addComponent("bg", bgPicker);
      ColorPicker marketHoursFgPicker = new ColorPicker(marketHoursFg);
      addComponent("markethourstext", marketHoursFgPicker);
      ColorPicker marketHoursBgPicker = new ColorPicker(marketHoursBg);
      addComponent("markethoursbg", marketHoursBgPicker);
      ColorPicker premarketFgPicker = new ColorPicker(premarketFg);
      addComponent("premarkettext", premarketFgPicker);
      ColorPicker premarketBgPicker = new ColorPicker(premarketBg);
      addComponent("premarketbg", premarketBgPicker);
      ColorPicker afterHoursFgPicker = new ColorPicker(afterHoursFg);
      addComponent("afterhourstext", afterHoursFgPicker);
      ColorPicker afterHoursBgPicker = new ColorPicker(afterHoursBg);
      addComponent("afterhoursbg", afterHoursBgPicker);
      // The combo starts at the current time template; onConfirm turns the chosen option back into
      // a DateTimeFormat.
      LCComboBox timeFormatCombo = createTimeFormatCombo(timeFormat.getTimeTemplate());
      addComponent("timeformat", timeFormatCombo);
      LCCheckBox showTimeZoneBox = new LCCheckBox(languageManager.getText("comp.mclock.showtimezone"), showTimeZone);
      addComponent("showtimezone", showTimeZoneBox);
      LCCheckBox showMarketHoursBox = new LCCheckBox(languageManager.getText("comp.mclock.showmarkethours"), showMarketHours);
      addComponent("showmarkethours", showMarketHoursBox);
      panel.addComponentRowAligned("sess", new Component[] {
          new LCLabel(languageManager.getText("comp.mclock.marketsess")), sessionCombo, newButton, deleteButton
      }, 0, 0, 2, 1, 0);
      panel.addComponentRowAligned("sess", new Component[] {
          Box.createRigidArea(new Dimension(1, 10))
      }, 0, 1, 2, 1, 0);
      panel.addComponentRowAligned("sess", new Component[] {
          new LCLabel(languageManager.getText("comp.mclock.name"))
      }, 0, 2, 1, 1, 0);
      panel.addComponentRowAligned("sess", new Component[] {
          nameField
      }, 1, 2, 1, 1, 0);
      panel.addComponentRowAligned("sess", new Component[] {
          new LCLabel(languageManager.getText("comp.mclock.timezone"))
      }, 0, 3, 1, 1, 0);
      panel.addComponentRowAligned("sess", new Component[] {
          timeZoneCombo
      }, 1, 3, 1, 1, 0);
      panel.addComponentRowAligned("sess", new Component[] {
          new LCLabel(languageManager.getText("comp.mclock.starttime"))
      }, 0, 4, 1, 1, 0);
      panel.addComponentRowAligned("sess", new Component[] {
          fromHourSpinner, new LCLabel(":"), fromMinuteSpinner
      }, 1, 4, 1, 1, 0);
      panel.addComponentRowAligned("sess", new Component[] {
          new LCLabel(languageManager.getText("comp.mclock.endtime"))
      }, 0, 5, 1, 1, 0);
      panel.addComponentRowAligned("sess", new Component[] {
          toHourSpinner, new LCLabel(":"), toMinuteSpinner, saveButton
      }, 1, 5, 1, 1, 0);
      LCLabel fontLabel = new LCLabel(languageManager.getText("common.font").concat(":"));
      LCLabel borderLabel = new LCLabel(languageManager.getText("common.bordercolor").concat(":"));
      LCLabel textColorLabel = new LCLabel(languageManager.getText("common.textcolor").concat(":"));
      LCLabel backgroundLabel = new LCLabel(languageManager.getText("common.background").concat(":"));
      LCLabel blankLabel = new LCLabel(" ");
      LCLabel marketHoursLabel = new LCLabel(languageManager.getText("comp.mclock.markethours").concat(":"));
      LCLabel premarketLabel = new LCLabel(languageManager.getText("comp.mclock.premarket").concat(":"));
      LCLabel afterHoursLabel = new LCLabel(languageManager.getText("comp.mclock.afterhours").concat(":"));
      GuiUtil.alignComponents(new Component[] {
          fontLabel, borderLabel, textColorLabel, backgroundLabel
      });
      GuiUtil.alignComponents(new Component[] {
          blankLabel, marketHoursLabel, premarketLabel, afterHoursLabel
      });
      LCLabel textHeaderLabel = new LCLabel(languageManager.getText("common.text"));
      LCLabel backgroundHeaderLabel = new LCLabel(languageManager.getText("common.background"));
      GuiUtil.alignComponents(new Component[] {
          textHeaderLabel, backgroundHeaderLabel, marketHoursFgPicker, marketHoursBgPicker, premarketFgPicker, premarketBgPicker, afterHoursFgPicker, afterHoursBgPicker
      });
      panel.addComponentRowAligned("display", new Component[] {
          fontLabel, fontChooser
      }, 0, 0, 1, 1, 0);
      panel.addComponentRowAligned("display", new Component[] {
          textColorLabel, fgPicker
      }, 0, 1, 1, 1, 0);
      panel.addComponentRowAligned("display", new Component[] {
          backgroundLabel, bgPicker
      }, 0, 2, 1, 1, 0);
      panel.addComponentRowAligned("display", new Component[] {
          borderLabel, borderPicker
      }, 0, 3, 1, 1, 0);
      panel.addComponentRowAligned("display", new Component[] {
          roundBox
      }, 0, 4, 1, 1, 0);
      panel.addComponentRowAligned("countdown", new Component[] {
          blankLabel, textHeaderLabel, backgroundHeaderLabel
      }, 0, 0, 1, 1, 0);
      panel.addComponentRowAligned("countdown", new Component[] {
          marketHoursLabel, marketHoursFgPicker, marketHoursBgPicker
      }, 0, 1, 1, 1, 0);
      panel.addComponentRowAligned("countdown", new Component[] {
          premarketLabel, premarketFgPicker, premarketBgPicker
      }, 0, 2, 1, 1, 0);
      panel.addComponentRowAligned("countdown", new Component[] {
          afterHoursLabel, afterHoursFgPicker, afterHoursBgPicker
      }, 0, 3, 1, 1, 0);
      panel.addComponentRowAligned("format", new Component[] {
          new LCLabel(languageManager.getText("common.timeformat").concat(":")), timeFormatCombo
      }, 0, 0, 1, 1, 0);
      panel.addComponentRowAligned("format", new Component[] {
          showTimeZoneBox
      }, 0, 1, 1, 1, 0);
      panel.addComponentRowAligned("format", new Component[] {
          showMarketHoursBox
      }, 0, 2, 1, 1, 0);
      // The grid panel takes the centre and the OK and Cancel buttons the bottom edge.
      JComponent contentPane = (JComponent)getContentPane();
      contentPane.setBorder(new EmptyBorder(4, 4, 4, 4));
      contentPane.add(panel, "Center");
      JPanel buttonPanel;
      (buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4))).add(createOkButton());
      buttonPanel.add(createCancelButton());
      contentPane.add(buttonPanel, "South");
      // Called again once every component is registered, since the earlier loadSessions ran before
      // the delete button was added.
      updateDeleteButton();
      pack();
    }

  }

  /**
   * Draws an antialiased rounded outline in the clock's border colour, read on each paint, so a
   * colour change shows without a new border.
   */
  final class RoundedBorder implements Border {

    private MarketClock clock;

    public final void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
      Graphics2D g2;
      (g2 = (Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(clock.borderColor);
      g2.drawRoundRect(0, 0, width - 1, height - 1, 8, 8);
    }

    public final Insets getBorderInsets(Component component) {
      // 4 pixels on every side keep the text clear of the 8-pixel rounded corners.
      return new Insets(4, 4, 4, 4);
    }

    /**
     * Not opaque because the area outside the rounded corners is left unpainted.
     */
    public final boolean isBorderOpaque() {
      return false;
    }

    private RoundedBorder() {
      clock = MarketClock.this;
    }

  }

  /**
   * Combo item for a time zone; the dialog reads timeZone back from the selected wrapper.
   */
  final class TimeZoneWrapper {

    TimeZone timeZone;

    @Override
    public final String toString() {
      // Uses the raw offset, so daylight saving is ignored; for example, -18000000 ms gives
      // "(GMT-05:00)". Underscores in the ID become spaces.
      int rawOffset = timeZone.getRawOffset();
      // abs is applied first so the sign is printed only once; 19800000 ms gives 5 hours and 30
      // minutes, shown as (GMT+05:30).
      int hours = Math.abs(rawOffset) / 60000 / 60;
      int minutes = Math.abs(rawOffset) / 60000 % 60;
      String id = timeZone.getID();
      return "(GMT" + (rawOffset >= 0 ? "+" : "-") + (hours < 10 ? "0" + hours : String.valueOf(hours)) + ":" + (minutes < 10 ? "0" + minutes : String.valueOf(minutes)) + ") " + timeZone.getDisplayName(false, TimeZone.LONG, languageManager.getLocale()) + " [" + id.replace('_', ' ') + "]";
    }

    private TimeZoneWrapper(TimeZone timeZone) {
      this.timeZone = timeZone;
    }

  }

  /**
   * A named daily window, given as start and end minutes of the day in one time zone. The fields
   * are not final because SessionDialog edits entries in place.
   */
  static final class MarketSessionTimeInfo implements Comparable {

    String name;
    int startMinute;
    int endMinute;
    TimeZone timeZone;

    /**
     * Equal when the name, both minutes and the zone all match; the popup uses this to tick the
     * current session and setProperties to find a restored one.
     */
    @Override
    public final boolean equals(Object obj) {
      if(obj instanceof MarketSessionTimeInfo) {
        MarketSessionTimeInfo other = (MarketSessionTimeInfo)obj;
        if(name.equals(other.name) && startMinute == other.startMinute && endMinute == other.endMinute && timeZone.equals(other.timeZone)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public final String toString() {
      return name;
    }

    public final String getName() {
      return name;
    }

    /**
     * Popup label: the name, then the raw offset with unpadded hours and any minutes after a dot,
     * then padded hours. The US/Eastern stocks session gives Stocks (GMT-5): 09:30-16:00, and a
     * +05:30 zone shows GMT+5.30.
     */
    public final String getDescription() {
      String s = name;
      int rawOffset = timeZone.getRawOffset();
      int hours = Math.abs(rawOffset) / 3600000;
      int minutes = Math.abs(rawOffset) % 3600000 / 60000;
      s = s + " (GMT" + (rawOffset >= 0 ? "+" : "-") + hours + (minutes > 0 ? "." + minutes : "") + "): ";
      hours = startMinute / 60;
      minutes = startMinute % 60;
      s = s + (hours < 10 ? "0" + hours : String.valueOf(hours)) + ":" + (minutes < 10 ? "0" + minutes : String.valueOf(minutes)) + "-";
      hours = endMinute / 60;
      minutes = endMinute % 60;
      s = s + (hours < 10 ? "0" + hours : String.valueOf(hours)) + ":" + (minutes < 10 ? "0" + minutes : String.valueOf(minutes));
      return s;
    }

    /**
     * Tooltip line: the zone ID with underscores as spaces, followed by the hours, as in
     * US/Eastern 09:30-16:00.
     */
    public final String getTimeDescription() {
      String s = timeZone.getID().replace('_', ' ') + " ";
      int hours = startMinute / 60;
      int minutes = startMinute % 60;
      s = s + (hours < 10 ? "0" + hours : String.valueOf(hours)) + ":" + (minutes < 10 ? "0" + minutes : String.valueOf(minutes)) + "-";
      hours = endMinute / 60;
      minutes = endMinute % 60;
      s = s + (hours < 10 ? "0" + hours : String.valueOf(hours)) + ":" + (minutes < 10 ? "0" + minutes : String.valueOf(minutes));
      return s;
    }

    /**
     * Orders by lower-cased name, so sorting ignores case; any object of another type sorts before
     * this one.
     */
    public final int compareTo(Object obj) {
      if(obj instanceof MarketSessionTimeInfo) {
        MarketSessionTimeInfo other = (MarketSessionTimeInfo)obj;
        return name.toLowerCase().compareTo(other.name.toLowerCase());
      } else {
        return 1;
      }
    }

    private MarketSessionTimeInfo(String name, int startMinute, int endMinute, TimeZone timeZone) {
      this.name = name;
      this.startMinute = startMinute;
      this.endMinute = endMinute;
      this.timeZone = timeZone;
    }

  }

}
