package com.lanvofen.util;

final class SynchronizedTimer$InvokeAfterListener implements SynchronizedTimerListener
{
    private Runnable task;
    private SynchronizedTimer timer;

    SynchronizedTimer$InvokeAfterListener(SynchronizedTimer timer, Runnable task)
    {
        this.timer = timer;
        this.task = task;
    }

    public final void onTimerTick()
    {
        try
        {
            this.task.run();
        }
        finally
        {
            // The listener is removed whether or not the task throws.
            this.timer.removeListener(this);
        }
    }
}
