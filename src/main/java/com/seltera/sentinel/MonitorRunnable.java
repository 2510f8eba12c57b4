/*
 * Runs owner.dumpSimInfo and then posts a StopRunnable to mainHandler. On any Throwable it first
 * logs the exception's simple name and message, and the finally block still posts the stop if
 * logging itself fails.
 */
package com.seltera.sentinel;

import android.os.Handler;

class MonitorRunnable implements Runnable
{

/**
 * 外部类引用
 */
final SimProbe owner;

MonitorRunnable(SimProbe probe)
{
    owner = probe;
}

@Override
public void run()
{
    try
    {
    owner.dumpSimInfo();
    } catch (Throwable t)
    {
    try
    {
        owner.log("勘察中断：" + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : " — " + t.getMessage()));
    } finally
    {
        owner.mainHandler.post(new StopRunnable(this));
    }
    return;
    }
    owner.mainHandler.post(new StopRunnable(this));
}
}
