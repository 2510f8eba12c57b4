/*
 * Forwards ResultListener callbacks to DiagnosisScreen's uiHandler: onFinish posts a
 * ScanResetRunnable, and onLine posts a LogAppender carrying the message.
 */
package com.seltera.sentinel;

class HostCallbackBridge implements ResultListener
{

/** 外部 DiagnosisScreen 引用 */
final DiagnosisScreen owner;

HostCallbackBridge(DiagnosisScreen view)
{
owner = view;
}

@Override
public void onFinish()
{
owner.uiHandler.post(new ScanResetRunnable(this));
}

@Override
public void onLine(String s)
{
owner.uiHandler.post(new LogAppender(this, s));
}
}
