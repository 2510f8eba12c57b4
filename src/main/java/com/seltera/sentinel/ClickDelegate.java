/*
 * Export-button listener: every click calls exportTrack() on the owning DeviceInfoPage.
 */
package com.seltera.sentinel;

import android.view.View;

/**
 * 导出按钮点击代理。
 */
class ClickDelegate implements View.OnClickListener
{
final DeviceInfoPage owner;

ClickDelegate(DeviceInfoPage page)
{
owner = page;
}

@Override
public void onClick(View view)
{
owner.exportTrack();
}
}
