/*
 * Click handler that swaps the current threshold dialog for one built for another item, passing
 * along the same confirm callback.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 切换项：目标项与当前项同为（或同不为）sinr 时什么都不干；
 * 否则关掉当前 Dialog，再按目标项弹出阈值 Dialog。
 */
class DialogDismissClickListener2 implements View.OnClickListener {

    final String target;
    final String[] text;
    final Dialog issueDlg;
    final Context context;
    final Runnable onConfirm;

    DialogDismissClickListener2(String target, String[] text,
                                Dialog issueDlg, Context context,
                                Runnable onConfirm) {
        this.target = target;
        this.text = text;
        this.issueDlg = issueDlg;
        this.context = context;
        this.onConfirm = onConfirm;
    }

    @Override
    public void onClick(View v) {
        // Only the sinr flag of each side is compared, so two different non-sinr items count as
        // the same and the tap does nothing; only a switch into or out of sinr goes on.
        boolean same = "sinr".equals(target) == "sinr".equals(text[0]);
        if (same) return;
        // The current dialog is dismissed before the new one is built for the target.
        issueDlg.dismiss();
        ColorThresholdDialog.showThresholdDialog(context, target, onConfirm);
    }
}
