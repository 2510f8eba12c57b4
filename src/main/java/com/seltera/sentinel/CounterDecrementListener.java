/*
 * On click, lowers the owning `DiagnosisDialog`'s step by one, then redraws it with `renderSteps`
 * so the new step is shown.
 */
package com.seltera.sentinel;

import android.view.View;

class CounterDecrementListener implements View.OnClickListener {
  final DiagnosisDialog owner;

  CounterDecrementListener(DiagnosisDialog owner) {
    this.owner = owner;
  }
  
  @Override
  public void onClick(View v) {
    this.owner.step--;
    this.owner.renderSteps();
  }
}
