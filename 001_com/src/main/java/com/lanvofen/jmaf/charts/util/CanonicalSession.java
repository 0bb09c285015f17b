package com.lanvofen.jmaf.charts.util;

import com.lanvofen.util.Debug;

/**
 * A CanonicalSession represents a series of bars that are logically consecutive. On this level,
 * there is nothing else that needs to be taken into account (such as holidays, etc.)
 *
 * Also, days of the week are taken into account here -- two different CanonicalSessions may be
 * present for sessions that happen both on Tuesday and Wednesday, for example.
 */
public final class CanonicalSession {
    /**
     * Minutes from the start of the week, computed as day number times 1440 plus the minute of the
     * day, with the day number running from 0 to 6.
     */
    private int startingMinuteOfWeek;
    private int length;
    private int sessionNumber;
    private int logicalLength;

    public CanonicalSession(int aStartingMinuteOfWeek, int aLength, int aSessionNumber) {
        this(aStartingMinuteOfWeek, aLength, aSessionNumber, aLength);
    }

    /**
     * logicalLength can differ from length only for the day-6 part of a session that wraps past
     * the end of the week. In that case it holds the full length before the split.
     */
    public CanonicalSession(int aStartingMinuteOfWeek, int aLength, int aSessionNumber, int aLogicalLength) {
        startingMinuteOfWeek = aStartingMinuteOfWeek;
        length = aLength;
        sessionNumber = aSessionNumber;
        logicalLength = aLogicalLength;
    }

    public final int getStartingMinuteOfWeek() {return startingMinuteOfWeek;}
    public final int getLength() {return length;}
    public final int getLogicalLength() {return logicalLength;}
    public final int getSessionNumber() {return sessionNumber;}

    /* What could be termed the loose equivalent of monotonically increasing. */
    public final boolean isEarlierThan(CanonicalSession aSession) {
        // Orders first by starting minute and then by length, so two sessions with the same start
        // are ordered shortest first.
        return startingMinuteOfWeek < aSession.startingMinuteOfWeek || (startingMinuteOfWeek == aSession.startingMinuteOfWeek && length < aSession.length);
    }

    /**
     * Writes replacement sessions back into the array the caller passed in, so that array is
     * changed after the call.
     */
    public static final CanonicalSession[] fromTradingSessions(TradingSession[] someTradingSessions) {
        /*
         * The session extending past midnight is tricky, as it can potentially be treated as a
         * two separate sessions.
        */
        int trailingMinuteWrappedAroundTheWeekend = 0;
        int logicalLengthOfMerged = 0;
        for (int t = 0; t < someTradingSessions.length; t++) {
            // 0x40 is the bit for day 6, the last day the loop below visits. A session on that day
            // that runs past minute 1440 would cross into the next week.
            if ((someTradingSessions[t].getSessionDayMap() & 0x40) > 0) {
                int trailingMinute = 1440 - someTradingSessions[t].getStartingMinute();
                if (trailingMinute < someTradingSessions[t].getLengthInMinutes()) {
                    trailingMinuteWrappedAroundTheWeekend = trailingMinute;
                    // For example, a start of 1380 and a length of 120 give 60 minutes before
                    // midnight and 60 minutes after it.
                    logicalLengthOfMerged = someTradingSessions[t].getLengthInMinutes() - trailingMinute;
                    // 0x3f keeps day bits 0 to 5, which removes day 6 from the original session.
                    TradingSession replacement = new TradingSession(
                        someTradingSessions[t].getSessionDayMap() & 0x3f,
                        someTradingSessions[t].getStartingMinute(),
                        logicalLengthOfMerged);
                    someTradingSessions[t] = replacement;
                }
            }
        }
        if (trailingMinuteWrappedAroundTheWeekend != 0) {
            /* Split the wrapping session into a part before and a part after the end of the week */
            TradingSession[] replacement =
                new TradingSession[someTradingSessions.length + 2];
            System.arraycopy(someTradingSessions, 0, replacement, 0, someTradingSessions.length);
            // This part has only the day-6 bit set.
            replacement[someTradingSessions.length] =
                new TradingSession(
                    64,
                    1440 - trailingMinuteWrappedAroundTheWeekend,
                    1440);
            // This part has only the day-0 bit set and starts at minute 0.
            replacement[someTradingSessions.length+1] =
                new TradingSession(
                    1,
                    0,
                    logicalLengthOfMerged);
            someTradingSessions = replacement;
        }

        /* Now convert them into canonical form -- a set of sessions that all start on a
         * particular minute of the week...
         */
        int totalNumberOfCanonicalSessions = 0;
        for (int t = 0; t < someTradingSessions.length; t++) {
            // Each day bit that is set produces one canonical session, so this sum is the exact
            // size of the result.
            totalNumberOfCanonicalSessions += someTradingSessions[t].getNumberOfTradingDays();
        }

        /* Statically allocated, which saves us having to use Lists... */
        CanonicalSession[] answer = new CanonicalSession[totalNumberOfCanonicalSessions];

        /* Type of insertion sort (for readability if not maximum efficiency) */
        int n = 0;
        for (int sessionIndex = 0; sessionIndex < someTradingSessions.length; sessionIndex++) {
            TradingSession session = someTradingSessions[sessionIndex];

            int tradingDayMap = session.getSessionDayMap();
            int minuteOfDay = session.getStartingMinute();
            int lengthOfSession = session.getLengthInMinutes();

            for (int dayNumber = 0; dayNumber < 7; dayNumber++) {
                if ((tradingDayMap & (1 << dayNumber)) != 0) {
                    CanonicalSession candidateInsertion;
                    // Index length - 2 is the day-6 part appended above. Its logical length adds
                    // back both halves, so 60 plus 60 restores 120.
                    if (trailingMinuteWrappedAroundTheWeekend != 0 && sessionIndex == someTradingSessions.length - 2) {
                        /* Part of the session that wraps around the end of the week */
                        candidateInsertion =
                            new CanonicalSession(
                                dayNumber * 24 * 60 + minuteOfDay,
                                lengthOfSession,
                                sessionIndex,
                                trailingMinuteWrappedAroundTheWeekend + logicalLengthOfMerged);
                    }
                    else {
                        candidateInsertion =
                            new CanonicalSession(
                                dayNumber * 24 * 60 + minuteOfDay,
                                lengthOfSession,
                                sessionIndex);
                    }

                    int insertionIndex;
                    // Stops at the first entry whose start is at or after the candidate's start.
                    // An equal start is therefore inserted ahead of the existing entry, and the
                    // array stays in ascending order.
                    for (insertionIndex = 0;
                        insertionIndex < n && answer[insertionIndex].getStartingMinuteOfWeek() < candidateInsertion.getStartingMinuteOfWeek();
                        insertionIndex++);

                    if (Debug.assertsEnabled) {
                        Debug.assertTrue(insertionIndex <= n);
                    }

                    // There is always room to shift, because n stays below the size counted
                    // earlier.
                    for (int nbacki = n; nbacki > insertionIndex; nbacki--) {
                        answer[nbacki] = answer[nbacki-1];
                    }

                    answer[insertionIndex] = candidateInsertion;
                    n++;
                }
            }
        }

        if (Debug.assertsEnabled) {
            Debug.assertTrue(answer.length == n && n > 0);

            /* No bars overlap */
            if (answer.length >= 2) {
                CanonicalSession lastSession = answer[0];
                for (int t = 1; t < answer.length; t++) {
                    // Only neighbours within one week are checked. The last session is not
                    // compared with the first session of the next week.
                    Debug.assertTrue(lastSession.getStartingMinuteOfWeek() + lastSession.getLength() <= answer[t].getStartingMinuteOfWeek());
                    lastSession = answer[t];
                }
            }

            /* No empty sessions */
            for (int t = 0; t < answer.length; t++) {
                Debug.assertTrue(answer[t].getLength() > 0);
            }
        }

        return answer;
    }
}
