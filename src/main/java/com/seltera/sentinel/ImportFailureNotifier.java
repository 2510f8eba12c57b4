/*
 * Marks the page state as a failed import and shows a long toast asking the user to import the
 * parameters again.
 */
package com.seltera.sentinel;

import android.widget.Toast;

class ImportFailureNotifier implements Runnable {
  final ImportHost host;

  ImportFailureNotifier(ImportHost host) {
    this.host = host;
  }
  
  @Override
  public void run() {
    this.host.activity.importFailed = true;
    Toast.makeText(this.host.activity, "上次导入的工参读不出来，请重新导入一次", 1).show();
  }
}
