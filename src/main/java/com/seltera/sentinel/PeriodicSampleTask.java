/*
 * A self-rescheduling loop on owner.mainHandler: while owner.listening holds, each run polls,
 * notifies the listener, ends the cycle and reposts itself one second later.
 */
package com.seltera.sentinel;

/** 1 秒采样周期 Runnable */
class PeriodicSampleTask implements Runnable
{
final CellInfoMonitor owner;

PeriodicSampleTask(CellInfoMonitor owner)
{
this.owner = owner;
}

@Override
public void run()
{
if (!owner.listening)
	return;

owner.pollAllCells();

if (owner.listener != null)
	owner.listener.onComplete();

owner.onCycleEnd();

owner.mainHandler.postDelayed(this, 1000L);
}
}
