/*
 * Forwards ResultListener callbacks to DiagnosticView's uiHandler: onFinish posts a
 * ScanResetRunnable, and onError posts a LogAppender carrying the message.
 */
package com.seltera.sentinel;

class HostCallbackBridge implements ResultListener
{

/** 外部 DiagnosticView 引用 */
final DiagnosticView owner;

HostCallbackBridge(DiagnosticView view)
{
owner = view;
}

@Override
public void onFinish()
{
owner.uiHandler.post(new ScanResetRunnable(this));
}

@Override
public void onError(String s)
{
owner.uiHandler.post(new LogAppender(this, s));
}
}
