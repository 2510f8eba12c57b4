/*
 * Runnable that starts the stored CarrierAggregationProbe by calling runProbe() when it runs.
 */
package com.seltera.sentinel;

class CompletionTask implements Runnable
{

/** 外部 DiagnosticView 引用 */
final DiagnosticView owner;

final CarrierAggregationProbe callback;

CompletionTask(DiagnosticView view, CarrierAggregationProbe probe)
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
