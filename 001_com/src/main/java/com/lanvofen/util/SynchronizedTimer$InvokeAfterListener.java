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
        this.task.run();
        // If the task throws, removal is skipped and the task runs again after another period.
        this.timer.removeListener(this);
    }
}
