/*
 * Click listener that calls createOrder() on its SentinelLicenseView for every click.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener3 implements View.OnClickListener
{

final SentinelLicenseView owner;

ActionClickListener3(SentinelLicenseView view)
{
owner = view;
}

@Override
public void onClick(View view)
{
owner.createOrder();
}
}
