/*
 * Closes the given dialog, then opens the settings dialog for the activity, passing along the
 * activity's poll runnable.
 */
package com.seltera.sentinel;

import android.app.Dialog;

class DismissAndOpenRunnable implements Runnable {
  final MainActivity activity;
  final Dialog dialog;

  DismissAndOpenRunnable(MainActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    this.dialog.dismiss();
    SettingsScreen.showSettingsDialog(this.activity, this.activity.pollRunnable);
  }
}
