package com.peltalor.util.logging;

import com.peltalor.util.dingo.MessageLogger;

import java.time.LocalDateTime;
import java.util.Date;

public final class MicroTimeFormatter {

    private static MicroTimeFormatter MICRO_SECOND_TIME_INSTANCE = new MicroTimeFormatter();
    private final NanoClock clock = NanoClock.getInstance();

    public static MicroTimeFormatter getInstance() {
        return MICRO_SECOND_TIME_INSTANCE;
    }

    public String formatNow() {

        // Uses the nanosecond clock, so sub-millisecond digits advance between calls even within
        // one system millisecond.
        return LocalDateTime.now(clock).format(MessageLogger.LOG_TIME_MICRO_WRITER_FORMAT.get());
    }

    // The given date is ignored; the current time is formatted instead.
    public String format(Date date) {
        return formatNow();
    }

    // Formats the given date itself, with microseconds.
    public String format2(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), clock.getZone()).format(MessageLogger.LOG_TIME_MICRO_WRITER_FORMAT.get());
    }



}
