/*
 * Relays RangeListener updates to UpdateManager.mainHandler as DownloadProgressUpdater tasks.
 */
package com.seltera.sentinel;

class ProgressForwarder implements RangeListener
{

/** 外部 DownloadTask 引用 */
final DownloadTask owner;

ProgressForwarder(DownloadTask runnable)
{
owner = runnable;
}

@Override
public void onRange(long l, long l1)
{
// onRange's first value becomes doneBytes and the second becomes totalBytes, matching the order of
// DownloadProgressUpdater's constructor.
UpdateManager.mainHandler.post(new DownloadProgressUpdater(this, l1, l));
}
}
