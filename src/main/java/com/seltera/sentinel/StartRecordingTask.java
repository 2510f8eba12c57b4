/*
 * Runs after the background-location click and refreshes the listener's count, time, state and
 * hint labels through SettingsScreen.refreshStatusLabels.
 */
package com.seltera.sentinel;

class StartRecordingTask implements Runnable
{

/** 外部监听器引用 */
final BackgroundLocationClickListener owner;

StartRecordingTask(BackgroundLocationClickListener listener)
{
owner = listener;
}

@Override
public void run()
{
SettingsScreen.refreshStatusLabels(owner.countView, owner.timeView, owner.stateView, owner.hintView, owner.context);
}
}
