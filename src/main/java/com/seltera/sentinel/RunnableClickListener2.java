/*
 * Click listener that runs the Runnable it was built with on every click, on the thread that
 * delivers the click.
 */
package com.seltera.sentinel;

import android.view.View;

class RunnableClickListener2 implements View.OnClickListener
{

/** 外部 Activity 引用 */
final ManualViewerActivity activity;

final Runnable action;

RunnableClickListener2(ManualViewerActivity activity, Runnable r)
{
this.activity = activity;
action = r;
}

@Override
public void onClick(View view)
{
action.run();
}
}
