/*
 * Hands the loaded RecordGroup to the FileLoadTask owner's onFileLoaded on whatever thread runs
 * this task.
 */
package com.seltera.sentinel;

class ResultDispatchTask implements Runnable
{

/** 外部 FileLoadTask 引用 */
final FileLoadTask owner;

final RecordGroup result;

ResultDispatchTask(FileLoadTask task, RecordGroup group)
{
owner = task;
result = group;
}

@Override
public void run()
{
owner.owner.onFileLoaded(result);
}
}
