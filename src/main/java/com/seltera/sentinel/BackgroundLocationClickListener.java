/*
 * Handles the background-location button. If the permission is already granted, it shows a short
 * toast and stops. Otherwise it asks MainActivity to request the permission, or opens app settings
 * for any other context, and then refreshes the status labels 1.5 s later through
 * StartRecordingTask.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 后台定位点击处理：未授权时弹授权，已授权时提示状态已生效。
 */
class BackgroundLocationClickListener implements View.OnClickListener
{

final Context context;
final TextView timeView;
final TextView countView;
final TextView stateView;
final TextView hintView;

BackgroundLocationClickListener(Context context, TextView timeView, TextView countView, TextView stateView, TextView hintView)
{
this.context = context;
this.timeView = timeView;
this.countView = countView;
this.stateView = stateView;
this.hintView = hintView;
}

@Override
public void onClick(View view)
{
if (LocationPermissions.hasBackgroundLocation(context))
{
// A duration of 0 is Toast.LENGTH_SHORT.
Toast.makeText(context, "后台定位已是「始终允许」", 0).show();
return;
}
if (context instanceof MainActivity)
	((MainActivity) context).requestBackgroundLocation();
else
	LocationPermissions.openAppSettings(context);
// Posting on timeView runs the refresh on that view's UI thread; in the already-granted case no
// refresh is scheduled.
timeView.postDelayed(new StartRecordingTask(this), 1500L);
}
}
