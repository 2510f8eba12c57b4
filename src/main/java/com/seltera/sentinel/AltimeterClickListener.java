package com.seltera.sentinel;

import android.view.View;

/**
 * 校零按钮监听器
 */
class AltimeterClickListener implements View.OnClickListener
{

final AltimeterActivity activity;

AltimeterClickListener(AltimeterActivity activity)
{
this.activity = activity;
}

@Override
public void onClick(View view)
{
activity.setBaseline();
}
}
