/*
 * Measures elapsed wall-clock milliseconds through an int state: 0 not started, 1 running, 3
 * suspended. start, suspend and resume each check the state and throw IllegalStateException on a
 * wrong call order. The valid sequence is therefore start, then suspend and resume alternately.
 * The state and times are public fields, so writes from outside bypass these checks.
 */
package com.lanvofen.livecharts.utils;

public final class StopWatch {
   public int state = 0;
   public long startTime = -1L;
   public long stopTime = -1L;

   /**
    * Starts timing; only an unstarted watch can start.
    */
   public final void start() {
      if (this.state != 0) {
         throw new IllegalStateException("Stopwatch already started");
      }
      this.startTime = System.currentTimeMillis();
      this.state = 1;
   }

   /**
    * Pauses a running watch; getTime then stays at the time so far.
    */
   public final void suspend() {
      if (this.state != 1) {
         throw new IllegalStateException("Stopwatch must be running to suspend");
      }
      this.stopTime = System.currentTimeMillis();
      this.state = 3;
   }

   /**
    * Continues a suspended watch; the paused time is not counted.
    */
   public final void resume() {
      if (this.state != 3) {
         throw new IllegalStateException("Stopwatch must be suspended to resume");
      }
      // Moves startTime forward by the paused span: started at 1000, suspended at 1500, resumed at
      // 2000 gives startTime 1500, so at 2200 getTime returns 700.
      this.startTime += System.currentTimeMillis() - this.stopTime;
      this.stopTime = -1L;
      this.state = 1;
   }

   public final boolean isSuspended() {
      return this.state == 3;
   }

   public final boolean isRunning() {
      return this.state == 1;
   }

   public final long getTime() {
      // States 2 and 3 measure up to stopTime, 0 gives 0, 1 measures up to now, and any other
      // value throws.
      if (this.state != 2 && this.state != 3) {
         if (this.state == 0) {
            return 0L;
         } else if (this.state == 1) {
            return System.currentTimeMillis() - this.startTime;
         } else {
            throw new RuntimeException("Illegal running state has occured. ");
         }
      } else {
         return this.stopTime - this.startTime;
      }
   }

   public final long getStartTime() {
      // After a resume this is the shifted start, later than the real one by the total paused
      // time.
      if (this.state == 0) {
         throw new IllegalStateException("Stopwatch has not been started");
      } else {
         return this.startTime;
      }
   }

   @Override
   public final String toString() {
      return Long.toString(this.getTime());
   }
}
