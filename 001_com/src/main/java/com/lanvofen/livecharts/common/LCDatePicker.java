/*
 * Shows a month grid in which the user picks a day, backed by a GregorianCalendar that holds the
 * current choice. The constructor fixes the start date and the weekday headers. initComponents
 * then lays out the navigation row, a 7x7 grid (one header row and six rows of day cells) and the
 * Today and Cancel buttons. Each navigation or reset updates calendar, rewrites the month label
 * with formatMonthYear and calls refreshDays, which refills the grid and replaces calendar with
 * its own copy. After a click, Today or Cancel the picker calls setVisible(!hideOnSelect), so a
 * subclass can react by overriding setVisible.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * <p>
 * The <code>LCDatePicker</code> class is popup panel for selecting a date.
 * It does not handle any text field for that.
 * </p>
 */
public class LCDatePicker extends LCPanel {

    private LanguageManager languageManager = LanguageManager.getInstance();
    private static final Font smallFont = new Font("Dialog", Font.PLAIN, 10);
    private static final Font labelFont = new Font("Dialog", Font.PLAIN, 12);
    private static final Color backgroundColor = new Color(255, 255, 255);
    /**
     * Cell of the current day; refreshDays points it at the cell of calendar's day and resets its
     * colors on the next refill.
     */
    private Component selectedLabel = null;
    /**
     * The date being shown and chosen; getDate reads it, and refreshDays swaps in a new instance
     * each time it runs.
     */
    private GregorianCalendar calendar = null;
    /**
     * Date part of the starting date at midnight, kept so Cancel can return to it.
     */
    private GregorianCalendar initialCalendar = null;
    /**
     * When true, picking a day, Today or Cancel hides the picker through setVisible(false).
     */
    private boolean hideOnSelect = true;
    private final SmallButton prevButton = new SmallButton(" < ");
    private final LCLabel monthLabel = new LCLabel();
    private final SmallButton nextButton = new SmallButton(" > ");
    private final FixedSizeButton todayButton = new FixedSizeButton(languageManager.getText("common.today"), 60, 18);
    private final FixedSizeButton cancelButton = new FixedSizeButton(languageManager.getText("common.cancel"), 60, 18);
    /**
     * Weekday header labels, Sunday first, to match the Sunday-first columns that refreshDays
     * fills.
     */
    private JLabel week[];
    /**
     * Six rows of seven day cells: the row is the week of the month minus 1 and the column is the
     * day of the week minus 1.
     */
    private JLabel days[][];


    /**
     * Creates a <code>LCDatePicker</code> object.
     */
    public LCDatePicker() {
        this(null);
    }

    /**
     * Creates a <code>LCDatePicker</code> object with specified initial date.
     */
    public LCDatePicker(final Date initialDate) {

        // A null date starts the picker at today's date with the time cleared.
        if (initialDate == null) {
            calendar = getToday();
        } else {
            calendar = new GregorianCalendar();
            calendar.setTime(initialDate);
        }

        // Built from year, month and day only, so its time is midnight even when initialDate
        // carried a time.
        initialCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        DateFormatSymbols dfs = new DateFormatSymbols(languageManager.getLocale());
        // getWeekdays is indexed by the Calendar day constants, where SUNDAY is 1, so the array is
        // read through those constants and not from index 0.
        String[] weekdays = dfs.getWeekdays();

        // Each header shows the upper-cased first letter of the localized weekday name.
        week = new JLabel[]{
                new HeaderLabel(weekdays[Calendar.SUNDAY].substring(0, 1).toUpperCase()),
                new HeaderLabel(weekdays[Calendar.MONDAY].substring(0, 1).toUpperCase()),
                new HeaderLabel(weekdays[Calendar.TUESDAY].substring(0, 1).toUpperCase()),
                new HeaderLabel(weekdays[Calendar.WEDNESDAY].substring(0, 1).toUpperCase()),
                new HeaderLabel(weekdays[Calendar.THURSDAY].substring(0, 1).toUpperCase()),
                new HeaderLabel(weekdays[Calendar.FRIDAY].substring(0, 1).toUpperCase()),
                new HeaderLabel(weekdays[Calendar.SATURDAY].substring(0, 1).toUpperCase())
        };

        initComponents();
    }


    public boolean isHideOnSelect() {
        return hideOnSelect;
    }

    public void setHideOnSelect(final boolean hideOnSelect) {
        this.hideOnSelect = hideOnSelect;
    }

    public Date getDate() {
        if (calendar != null) {
            return calendar.getTime();
        }

        return null;
    }

    /**
     * This method initializes this
     */
    private void initComponents() {
        final LCProperties properties = LCProperties.getInstance();
        setLayout(new BorderLayout(0, 0));
        setBorder(new EmptyBorder(2, 2, 2, 2));
        // Minimum, maximum and preferred size are all 160x195, so the popup keeps a fixed size.
        setMinimumSize(new Dimension(160, 195));
        setMaximumSize(getMinimumSize());
        setPreferredSize(getMinimumSize());

        final JPanel menuPanel = new LCPanel(new BorderLayout(2, 0));
        menuPanel.setBorder(new EmptyBorder(2, 0, 2, 0));

        // Seven rows: the weekday headers, then six week rows, which is enough for any month laid
        // out Sunday first.
        final JPanel daysPanel = new LCPanel(new GridLayout(7, 7, 0, 0));
        daysPanel.setBorder(new LineBorder(properties.getColor("CONTROLS_BORDER_COLOR"), 1));

        final JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        buttonPanel.setBorder(new EmptyBorder(2, 0, 2, 0));

        add(menuPanel, BorderLayout.NORTH);
        add(daysPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        prevButton.setFont(smallFont);
        prevButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent e) {
                // The day is saved before the move so the picker stays near the same day; 31 March
                // goes to 29 February in a leap year and to 28 February otherwise.
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                // Moving from day 1 keeps the shift inside the target month; the saved day is then
                // clamped to that month's length.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, -1);

                int max = daysInMonth(calendar);
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, max));

                monthLabel.setText(formatMonthYear(calendar.getTime()));

                refreshDays();
            }
        });
        menuPanel.add(prevButton, BorderLayout.WEST);
        monthLabel.setFont(labelFont);
        monthLabel.setHorizontalAlignment(SwingConstants.CENTER);
        monthLabel.setText(formatMonthYear(calendar.getTime()));
        menuPanel.add(monthLabel, BorderLayout.CENTER);
        nextButton.setFont(smallFont);
        nextButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent e) {
                // Same as the previous button: 31 January becomes 28 or 29 February, never a day
                // in March.
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, 1);

                int max = daysInMonth(calendar);
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, max));

                monthLabel.setText(formatMonthYear(calendar.getTime()));
                refreshDays();
            }
        });
        menuPanel.add(nextButton, BorderLayout.EAST);

        for (int i = 0; i < week.length; i++) {
            daysPanel.add(week[i]);
        }

        // Order matters here because GridLayout fills row by row, so the headers go in first and
        // the cells follow week by week.
        days = new DayLabel[6][7];
        for (int r = 0; r < days.length; r++) {
            for (int c = 0; c < days[r].length; c++) {
                days[r][c] = new DayLabel();
                daysPanel.add(days[r][c]);
            }
        }

        todayButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                resetToToday(event);
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent e) {
                // Cancel drops any navigation or pick and restores a copy of the start date, so
                // initialCalendar itself is never changed.
                calendar = (GregorianCalendar) initialCalendar.clone();
                monthLabel.setText(formatMonthYear(calendar.getTime()));
                refreshDays();
                setVisible(!hideOnSelect);
            }
        });

        buttonPanel.add(todayButton);
        buttonPanel.add(cancelButton);

        // Fills the grid once for the starting month.
        refreshDays();
    }

    /**
     * Moves to today's date; the month label and grid are refreshed only when the picker stays
     * shown.
     */
    protected void resetToToday(final ActionEvent evt) {
        calendar = getToday();
        setVisible(!hideOnSelect);

        if (isVisible()) {
            monthLabel.setText(formatMonthYear(calendar.getTime()));
            refreshDays();
        }
    }

    /**
     * Blank cells before and after the month are ignored. The cell text is the day number, so
     * parsing it sets calendar to that day in the month on display.
     */
    protected void selectDay(final MouseEvent me) {
        final JLabel label = (JLabel) me.getSource();
        if (!"".equals(label.getText())) {
            if (selectedLabel != null) {
                // The previous pick is set back to plain white; the new cell is only recorded here
                // and gets no special color.
                selectedLabel.setBackground(backgroundColor);
            }
            selectedLabel = label;

            calendar.set(Calendar.DATE, Integer.parseInt(label.getText()));
            setVisible(!hideOnSelect);
        }
    }

    /**
     * Current date with hour, minute, second and millisecond set to zero.
     */
    private static GregorianCalendar getToday() {
        final GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Rebuilds the grid for calendar's month. A scratch calendar in Locale.US makes weeks start on
     * Sunday and makes WEEK_OF_MONTH of the 1st equal to 1, which matches the header order and the
     * six-row grid.
     */
    private void refreshDays() {
        final LCProperties properties = LCProperties.getInstance();

        if (selectedLabel != null) {
            selectedLabel.setBackground(properties.getColor("UI_EDIT_BG"));
            selectedLabel.setForeground(properties.getColor("UI_FG"));
            selectedLabel = null;
        }

        GregorianCalendar c = new GregorianCalendar(Locale.US);
        c.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        c.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, 1);

        int max = daysInMonth(c);
        // The day to keep, clamped to the month length; 31 in a 30-day month becomes 30.
        int today = Math.min(max, calendar.get(Calendar.DAY_OF_MONTH));

        // DAY_OF_WEEK is 1 for Sunday, so blanking indices 0 to firstdayofweek - 1 clears the
        // leading cells. The last of those cells holds the 1st and gets its number in the loop
        // below. For a month that starts on Wednesday (4), columns 0 to 3 are cleared.
        int firstdayofweek = c.get(Calendar.DAY_OF_WEEK);
        int w = 0;
        int d;

        for (int i = 0; i < firstdayofweek; i++) {
            days[w][i].setText("");
            days[w][i].setBackground(properties.getColor("UI_EDIT_BG"));
            days[w][i].setForeground(properties.getColor("UI_FG"));
        }

        // Walks the month one day at a time, writing each number into the cell for its week and
        // weekday; the break after the last day leaves w and d on that day's cell.
        do {
            w = c.get(Calendar.WEEK_OF_MONTH);

            d = c.get(Calendar.DAY_OF_WEEK);
            JLabel l = days[w - 1][d - 1];
            l.setText(Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
            // The kept day's cell becomes selectedLabel and keeps its current colors instead of
            // being reset.
            if (today == c.get(Calendar.DAY_OF_MONTH)) {
                selectedLabel = l;
            } else {
                l.setBackground(properties.getColor("UI_EDIT_BG"));
                l.setForeground(properties.getColor("UI_FG"));
            }
            if (c.get(Calendar.DAY_OF_MONTH) >= max) {
                break;
            }
            c.add(Calendar.DATE, 1);
        } while (c.get(Calendar.DAY_OF_MONTH) <= max);

        // clear the cells after the last day of the month
        for (int y = w - 1; y < days.length; y++) {
            // d is the 1-based weekday of the last day, so used as a 0-based index it points at
            // the next cell; later rows start from column 0 because d is reset after the first
            // row.
            for (int x = d; x < days[y].length; x++) {
                days[y][x].setText("");
                days[y][x].setBackground(properties.getColor("UI_EDIT_BG"));
                days[y][x].setForeground(properties.getColor("UI_FG"));
            }
            d = 0;
        }

        // calendar becomes the scratch copy set to the kept day, so getDate returns the clamped
        // day.
        c.set(Calendar.DATE, today);

        calendar = c;
    }

    /**
     * Month length under the Gregorian leap rules: 2000 is divisible by 400, so February has 29
     * days; 1900 is divisible by 100 but not by 400, so 28; 2024 is divisible by 4 only, so 29.
     * Any other month value returns 0.
     */
    private static int daysInMonth(final Calendar c) {
        int month = c.get(Calendar.MONTH);
        switch (month) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.FEBRUARY:
                int year = c.get(Calendar.YEAR);

                if (0 == (year % 400)) {
                    return 29;
                }

                if (0 != (year % 100) && 0 == (year % 4)) {
                    return 29;
                }

                return 28;
            default:
                break;
        }
        return 0;
    }

    /**
     * Formats the full LONG date in the language locale twice, once tracking the month field and
     * once the year field, and joins the two substrings with a space; a US English long date
     * gives, for example, 'March 2024'.
     */
    private String formatMonthYear(final Date date) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, languageManager.getLocale());
        StringBuffer buf1 = new StringBuffer();
        StringBuffer buf2 = new StringBuffer();

        FieldPosition mfp = new FieldPosition(DateFormat.MONTH_FIELD);
        FieldPosition yfp = new FieldPosition(DateFormat.YEAR_FIELD);
        df.format(date, buf1, mfp);
        df.format(date, buf2, yfp);
        return buf1.toString().substring(mfp.getBeginIndex(), mfp.getEndIndex()) + " "
                + buf2.toString().substring(yfp.getBeginIndex(), yfp.getEndIndex());
    }

    ////////////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    ////////////////////////////////////////////////////////////////////////////

    /**
     * An inner class to display a day.
     */
    final class DayLabel extends JLabel {

        /**
         * Creates an <code>DayLabel</code> object.
         */
        private DayLabel() {
            final LCProperties properties = LCProperties.getInstance();

            // Opaque so that the background colors set on hover and on reset are painted.
            setOpaque(true);
            setBorder(new EmptyBorder(1, 5, 1, 3));
            setBackground(properties.getColor("UI_EDIT_BG"));
            setForeground(properties.getColor("UI_FG"));
            setFont(smallFont);
            setHorizontalAlignment(SwingConstants.LEFT);
            addMouseListener(new MouseAdapter() {
                public final void mouseEntered(final MouseEvent me) {
                    // Only cells that hold a day number highlight on hover; leaving a cell always
                    // restores the normal colors.
                    if (!CommonUtils.isEmpty((Object) getText())) {
                        setBackground(properties.getColor("UI_SELECT_BG"));
                        setForeground(properties.getColor("UI_SELECT_FG"));
                    }
                }

                public final void mouseExited(final MouseEvent me) {
                    setBackground(properties.getColor("UI_EDIT_BG"));
                    setForeground(properties.getColor("UI_FG"));
                }

                // Delegates to selectDay, so a subclass that overrides it sees every click,
                // including clicks on blank cells.
                public final void mouseClicked(final MouseEvent me) {
                    selectDay(me);
                }
            });
        }
    }

    /**
     * An inner class to display a label of week.
     */
    final class HeaderLabel extends JLabel {

        /**
         * Creates an <code>HeaderLabel</code> object with specified text.
         */
        private HeaderLabel(final String label) {
            super(label);
            final LCProperties properties = LCProperties.getInstance();

            // Styled like a table header so the weekday row stands apart from the day cells.
            setOpaque(true);
            setBorder(new EmptyBorder(1, 1, 1, 1));
            setBackground(properties.getColor("TABLE_HEADER_BACKGROUND"));
            setForeground(properties.getColor("TABLE_HEADER_FOREGROUND"));
            setFont(smallFont);
            setHorizontalAlignment(SwingConstants.CENTER);
        }
    }
}
