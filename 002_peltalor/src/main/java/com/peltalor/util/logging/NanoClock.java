/*
 * Clock giving nanosecond-resolution instants: it reads the base clock once at construction and
 * afterwards adds the System.nanoTime() elapsed since then.
 */
package com.peltalor.util.logging;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

/**
 * Clock that advances from the base clock's start instant using System.nanoTime().
 */
public class NanoClock extends Clock {

    private final java.time.Clock baseClock;
    private final long startNanos;
    private final Instant startInstant;
    private static final NanoClock NANO_CLOCK_INSTANCE = new NanoClock();

    public NanoClock() {
        this(Clock.systemDefaultZone());
    }

    public NanoClock(java.time.Clock baseClock) {
        this.baseClock = baseClock;
        // Both start values are taken together, so later instants are offset from one shared
        // origin.
        this.startInstant = baseClock.instant();
        this.startNanos = nanoTime();
    }

    public static NanoClock getInstance() {
        return NANO_CLOCK_INSTANCE;
    }

    @Override
    public ZoneId getZone() {
        return baseClock.getZone();
    }

    @Override
    public Instant instant() {
        long currentNanos = nanoTime();
        // Example: if the start instant is 12:00:00 and 1,500 ns have passed, instant() returns
        // 12:00:00.0000015.
        long nanoDiff = currentNanos - startNanos;
        return startInstant.plusNanos(nanoDiff);
    }

    @Override
    public java.time.Clock withZone(ZoneId zone) {
        // The new clock re-reads its own start values rather than sharing this one's.
        return new NanoClock(baseClock.withZone(zone));
    }

    private long nanoTime() {
        return System.nanoTime();
    }
}
