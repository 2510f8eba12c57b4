/*
 * Runnable that passes its stored message to owner.sink.onError() when it runs.
 */
package com.seltera.sentinel;

class MessagePostTask implements Runnable
{

/** 外部 SimProbe 引用 */
final SimProbe owner;

final String message;

MessagePostTask(SimProbe probe, String text)
{
owner = probe;
message = text;
}

@Override
public void run()
{
owner.sink.onError(message);
}
}
