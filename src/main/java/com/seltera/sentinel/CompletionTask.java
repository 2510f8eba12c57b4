/*
 * Runnable that starts the stored CellFormatter by calling runProbe() when it runs.
 */
package com.seltera.sentinel;

class CompletionTask implements Runnable
{

/** 外部 DiagnosisScreen 引用 */
final DiagnosisScreen owner;

final CellFormatter callback;

CompletionTask(DiagnosisScreen view, CellFormatter probe)
{
owner = view;
callback = probe;
}

@Override
public void run()
{
callback.runProbe();
}
}
