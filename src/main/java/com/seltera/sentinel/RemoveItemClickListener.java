/*
 * Removes the image at a fixed position from FeedbackActivity.images; the size check skips the
 * removal once the list is shorter, but the refresh always runs.
 */
package com.seltera.sentinel;

import android.view.View;

class RemoveItemClickListener implements View.OnClickListener
{

final FeedbackActivity activity;
final int position;

RemoveItemClickListener(FeedbackActivity activity, int position)
{
this.activity = activity;
this.position = position;
}

@Override
public void onClick(View view)
{
if (position < activity.images.size())
	activity.images.remove(position);
activity.refreshImageList();
}
}
