/*
 * Applies one progress update to the download UI. The bar value is in tenths of a percent: 512
 * done of 2048 total gives 250 and "25%". When the total is 0 or less, only the downloaded size is
 * shown.
 */
package com.seltera.sentinel;

class DownloadProgressUpdater implements Runnable
{

	/** 外部 ProgressForwarder 引用 */
	final ProgressForwarder owner;

	final long totalBytes;
	final long doneBytes;

	DownloadProgressUpdater(ProgressForwarder forwarder, long total, long done)
	{
		owner = forwarder;
		totalBytes = total;
		doneBytes = done;
	}

	@Override
	public void run()
	{
		if (totalBytes > 0L)
		{
			int i = (int) ((doneBytes * 1000L) / totalBytes);
			owner.owner.progressBar.setProgress(i);
			owner.owner.messageView.setText(i / 10 + "%  ·  " + UpdateManager.formatSize(doneBytes) + " / " + UpdateManager.formatSize(totalBytes));
		}
		else
		{
			owner.owner.messageView.setText("已下载 " + UpdateManager.formatSize(doneBytes));
		}
	}
}
