/*
 * Steps a DateTime through fixed-width intraday bars that lie inside weekly trading sessions,
 * skipping the gaps between sessions and sessions that end on a holiday. Sessions are canonical
 * sessions sorted by starting minute of the week. Each position is a cookie that packs a session
 * index with the minutes elapsed since that session started. alignTo produces a first aligned time
 * and cookie; next and previous then require exactly such aligned pairs and return new ones. All
 * session arithmetic runs in time shifted forward by the offset, which is undone before each
 * result is returned.
 */
package com.lanvofen.jmaf.charts.util;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;

public final class IntradayTraverser implements TimeTraverser {
    /**
     * Bar width in minutes; bars are aligned to multiples of it counted from each session start,
     * not from midnight.
     */
    private final int stepMinutes;
    /**
     * Sorted by starting minute of the week; the session part of a cookie indexes into this array.
     */
    private CanonicalSession[] sessions;
    /**
     * May be null, in which case every session counts as tradable.
     */
    private HolidayChecker holidays;
    /**
     * Added to a time before it is matched to sessions and subtracted again afterwards, so
     * sessions are in effect defined in shifted time.
     */
    private int offsetMinutes;

    /**
     * Java requires the delegating this(...) call to come first, so the sessions are converted
     * before the checks below run.
     */
    public IntradayTraverser(int aStepMinutes, TradingSession[] someTradingSessions, HolidayChecker aHolidays, int anOffsetMinutes) {
        this(aStepMinutes, CanonicalSession.fromTradingSessions(someTradingSessions), aHolidays, anOffsetMinutes);

        if (Debug.parametersChecked) {
            Debug.requireTrue(aStepMinutes > 0);
            Debug.requireTrue(someTradingSessions != null);
            Debug.requireTrue(someTradingSessions.length > 0);
            for (int t = 0; t < someTradingSessions.length; t++) {
                for (int u = t + 1; u < someTradingSessions.length; u++) {
                    Debug.requireTrue(someTradingSessions[t] != null);
                    Debug.requireTrue(!someTradingSessions[t].overlaps(someTradingSessions[u]));
                }
            }
        }
    }

    public IntradayTraverser(int aStepMinutes, CanonicalSession[] someSessions, HolidayChecker aHolidays, int anOffsetMinutes) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(aStepMinutes > 0);
            Debug.requireTrue(someSessions != null);
            Debug.requireTrue(someSessions.length > 0);
            for (int t = 0; t < someSessions.length; t++) {
                Debug.requireTrue(someSessions[t] != null);
            }
        }
        offsetMinutes = anOffsetMinutes;
        stepMinutes = aStepMinutes;
        sessions = someSessions;
        holidays = aHolidays;
    }

    public final int next(DateTime anInOutTime, int aCookie) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(anInOutTime != null);
            DateTime alignedTime = new DateTime();
            int alignedCookie = alignTo(alignedTime, anInOutTime);
            Debug.requireTrue(alignedTime.millis == anInOutTime.millis);
            Debug.requireTrue(aCookie == alignedCookie);
        }

        int session;
        int minutesInsideSession = getMinutesInsideSessionFromCookie(aCookie);

        session = getSessionFromCookie(aCookie);
        // Stays in the session while another full step still starts before its end: with length
        // 390 and step 30, minute 330 moves to 360, but minute 360 moves on to the next session
        // because 390 is not less than 390.
        if (minutesInsideSession + stepMinutes < sessions[session].getLength()) {
            anInOutTime.addMillis(stepMinutes * 60000L);
            return aCookie + stepMinutes;
        }

        /* Rewind to the start of the session (in offset-shifted time), then step to the next
         * tradable session.
         */
        anInOutTime.addMillis(60000L * offsetMinutes);
        // The time now sits on the session start in shifted time, which advanceToNextSession
        // asserts before moving.
        anInOutTime.subtractMillis(minutesInsideSession * 60000L);

        do {
            session = advanceToNextSession(session, anInOutTime);
        }
        while (!isTradable(anInOutTime, session));

        // A new session is always entered at minute 0.
        int answer = toCookie(session, 0);
        anInOutTime.subtractMillis(60000L * offsetMinutes);

        if (Debug.assertsEnabled) {
            DateTime alignedTime = new DateTime();
            int alignedCookie = alignTo(alignedTime, anInOutTime);
            Debug.assertTrue(alignedTime.millis == anInOutTime.millis);
            Debug.assertTrue(answer == alignedCookie);
        }
        return answer;
    }

    public final int previous(DateTime anInOutTime, int aCookie) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(anInOutTime != null);
            DateTime alignedTime = new DateTime();
            int alignedCookie = alignTo(alignedTime, anInOutTime);
            Debug.requireTrue(alignedTime.millis == anInOutTime.millis);
            Debug.requireTrue(aCookie == alignedCookie);
        }
        int minutesInsideSession;
        // Any position other than a session start simply steps back one bar.
        if ((minutesInsideSession = getMinutesInsideSessionFromCookie(aCookie)) != 0) {
            anInOutTime.subtractMillis(stepMinutes * 60000L);
            return aCookie - stepMinutes;
        }

        /* At the start of a session: step back (in offset-shifted time) to the previous
         * tradable session.
         */
        anInOutTime.addMillis(60000L * offsetMinutes);
        int session = getSessionFromCookie(aCookie);

        do {
            session = advanceToPreviousSession(session, anInOutTime);
        }
        while (!isTradable(anInOutTime, session));

        /* Advance to the last aligned step of the session. */
        int answer = (sessions[session].getLength() - 1) / stepMinutes * stepMinutes;
        // The last bar of the session is the largest step multiple below its length: length 390
        // with step 30 gives (389 / 30) * 30 = 360. Subtracting 1 first keeps a length that is an
        // exact multiple of the step from producing a bar at the session end.
        anInOutTime.addMillis(answer * 60000L);
        answer = toCookie(session, answer);
        anInOutTime.subtractMillis(60000L * offsetMinutes);

        if (Debug.assertsEnabled) {
            DateTime alignedTime = new DateTime();
            int alignedCookie = alignTo(alignedTime, anInOutTime);
            Debug.assertTrue(alignedTime.millis == anInOutTime.millis);
            Debug.assertTrue(answer == alignedCookie);
        }
        return answer;
    }

    public final int alignTo(DateTime aSuggestedTime, ConstDateTime aSuggestedAlignmentPoint) {
        /* Align in offset-shifted time, then shift the result back... */
        DateTime aSuggestedTimeSnapped = new DateTime(aSuggestedAlignmentPoint);
        ConstDateTime stiloc = aSuggestedTimeSnapped;
        aSuggestedTimeSnapped.addMillis(60000L * offsetMinutes);
        // stiloc is the same object as aSuggestedTimeSnapped, so it already holds the
        // offset-shifted point when passed here.
        int cookie = cookieAtOrBefore(aSuggestedTime, stiloc);
        if (Debug.assertsEnabled) {
            Debug.assertTrue(aSuggestedTime.millis <= stiloc.millis);
            // Aligning the aligned time again must give back the same time and cookie.
            DateTime aSuggestedTimeShouldBeTheSame = new DateTime();
            int cookieShouldBeTheSame = cookieAtOrBefore(aSuggestedTimeShouldBeTheSame, aSuggestedTime);
            Debug.assertTrue(aSuggestedTimeShouldBeTheSame.millis == aSuggestedTime.millis);
            Debug.assertTrue(cookie == cookieShouldBeTheSame);
        }
        aSuggestedTime.subtractMillis(60000L * offsetMinutes);
        return cookie;
    }

    private int cookieAtOrBefore(DateTime ioDateTime, ConstDateTime aTargetTime) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(ioDateTime != null);
            Debug.requireTrue(aTargetTime != null);
        }
        int tmowOfT = toMinuteOfWeek(aTargetTime);
        int weekdayOfT = tmowOfT;

        int sessionIndex;
        // Finds the last session that starts at or before the target's minute of the week.
        for (sessionIndex = sessions.length - 1; sessionIndex >= 0 && sessions[sessionIndex].getStartingMinuteOfWeek() > weekdayOfT; sessionIndex--);

        // A target before the first session of the week belongs to the last session of the
        // previous week. Adding 10080, the minutes in a week, keeps the difference positive:
        // target minute 100 with a last session starting at 8000 gives 10180 - 8000 = 2180 minutes
        // back.
        if (sessionIndex == -1) {
            sessionIndex = sessions.length - 1;
            weekdayOfT += 10080;
        }

        int iter = weekdayOfT - sessions[sessionIndex].getStartingMinuteOfWeek();
        ioDateTime.setTo(aTargetTime);
        // Truncating to the minute makes the computed session start fall on a whole minute.
        ioDateTime.truncateToMinute();
        ioDateTime.subtractMillis(iter * 60000L);

        if (Debug.assertsEnabled) {
            Debug.assertTrue(toMinuteOfWeek(ioDateTime) == sessions[sessionIndex].getStartingMinuteOfWeek());
            Debug.assertTrue(ioDateTime.millis <= aTargetTime.millis);
        }

        /* Step back to the nearest tradable session. */
        while (!isTradable(ioDateTime, sessionIndex)) {
            do {
                sessionIndex = advanceToPreviousSession(sessionIndex, ioDateTime);
            }
            while (!isTradable(ioDateTime, sessionIndex));
        }

        int ms = (int)
            ((aTargetTime.getTotalMilliseconds() - ioDateTime.getTotalMilliseconds()) / 60000L);

        // A target in the gap after a session, or one left behind by stepping back past holidays,
        // is clamped to that session's last minute, so it snaps to the session's last bar.
        if (ms >= sessions[sessionIndex].getLength()) {
            ms = sessions[sessionIndex].getLength() - 1;
        }

        // Rounds down to the step grid: 47 minutes with a 15-minute step gives 45.
        iter = ms / stepMinutes * stepMinutes;
        ioDateTime.addMillis(iter * 60000L);

        /* Pack the session index and the minutes into the session into the cookie... */
        return toCookie(sessionIndex, iter);
    }

    /**
     * Session indices are spaced 10080 apart, so the minutes part can be recovered by division and
     * remainder as long as it stays below 10080: session 2 at minute 45 gives 20205, which decodes
     * to 20205 / 10080 = 2 and 20205 % 10080 = 45.
     */
    private static int toCookie(int sessionNumber, int minutesIntoSession) {
        return sessionNumber * 7 * 24 * 60 + minutesIntoSession;
    }

    private int getSessionFromCookie(int aCookie) {
        return aCookie / 10080;
    }

    private int getMinutesInsideSessionFromCookie(int aCookie) {
        return aCookie % 10080;
    }

    private int advanceToNextSession(int aSession, DateTime aAdvancedTime) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(sessions[aSession].getStartingMinuteOfWeek() == toMinuteOfWeek(aAdvancedTime));
        }

        // Moves by the difference between starting minutes, which is negative when wrapping from
        // the last session to the first, so a week (604800000 ms) is added then. From a start of
        // 8000 to a start of 570 this gives -7430 + 10080 = 2650 minutes forward.
        int advancedSession = (aSession + 1) % sessions.length;
        long millisToAdvance = (long) (sessions[advancedSession].getStartingMinuteOfWeek() - sessions[aSession].getStartingMinuteOfWeek()) * 60000L;
        aAdvancedTime.addMillis(millisToAdvance);

        /* Wrapping around to the first session results in an excursion into next week... */
        if (advancedSession == 0) {
            aAdvancedTime.addMillis(604800000L);
        }

        if (Debug.assertsEnabled) {
            Debug.assertTrue(sessions[advancedSession].getStartingMinuteOfWeek() == toMinuteOfWeek(aAdvancedTime));
        }

        return advancedSession;
    }

    private int advanceToPreviousSession(int aSession, DateTime aAdvancedTime) {
        if (Debug.assertsEnabled) {
            Debug.assertTrue(sessions[aSession].getStartingMinuteOfWeek() == toMinuteOfWeek(aAdvancedTime));
        }

        // Mirror of advanceToNextSession: leaving session 0 for the last session gives a positive
        // difference, so a week is subtracted.
        int previousSession = (aSession - 1 + sessions.length) % sessions.length;
        long millisToRetract =
            (long) (sessions[previousSession].getStartingMinuteOfWeek() -
            sessions[aSession].getStartingMinuteOfWeek()) * 60000L;
        aAdvancedTime.addMillis(millisToRetract);

        /* Retracting from the first session to the last one results in an excursion into last week... */
        if (aSession == 0) {
            aAdvancedTime.subtractMillis(604800000L);
        }

        if (Debug.assertsEnabled) {
            Debug.assertTrue(sessions[previousSession].getStartingMinuteOfWeek() == toMinuteOfWeek(aAdvancedTime));
        }

        return previousSession;
    }

    private boolean isTradable(ConstDateTime aTestTime, int aSession) {
        if (holidays == null) {
            return true;
        }

        /* Move on to the last part of a session that is split into several parts */
        DateTime holidayDate = new DateTime(aTestTime);
        // Follows the sorted sessions forward for as long as the next one has a larger session
        // number, so the holiday check uses the last of those consecutive parts.
        while (sessions[(aSession + 1) % sessions.length].getSessionNumber() > sessions[aSession].getSessionNumber()) {
            aSession = advanceToNextSession(aSession, holidayDate);
        }

        /* Check the day on which the last minute of the session falls. */
        holidayDate.addMillis(sessions[aSession].getLength() * 60000L - 1);
        // Adding the length minus one millisecond reaches the session's last instant; truncating
        // then gives the day-start key that HolidayChecker looks up.
        holidayDate.truncateToDay();

        return !holidays.isHoliday(holidayDate);
    }

    /**
     * Minutes since the start of the week as getWeekday counts it: weekday times 1440, plus hour
     * times 60, plus minute.
     */
    private static int toMinuteOfWeek(ConstDateTime aTestTime) {
        return (aTestTime.getWeekday() * 24 * 60) +
                (aTestTime.getHour() * 60) + aTestTime.getMinute();
    }
}
