/*
 * Click handler that closes the call diagnosis activity by calling finish on it.
 */
package com.seltera.sentinel;

import android.view.View;

class FinishClickListener2 implements View.OnClickListener {
    final CallDiagActivity activity;
    FinishClickListener2(CallDiagActivity a) { activity = a; }
    @Override
    public void onClick(View v) { activity.finish(); }
}
