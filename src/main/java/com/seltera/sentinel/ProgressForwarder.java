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
public void onRange(long done, long total)
{
// DownloadProgressUpdater's constructor takes the total first, then the bytes done.
UpdateManager.mainHandler.post(new DownloadProgressUpdater(this, total, done));
}
}
