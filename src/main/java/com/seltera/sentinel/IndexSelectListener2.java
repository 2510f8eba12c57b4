/*
 * On click, stores its index as the `DurationDialog`'s `testIndex` and moves to step 2. Both
 * fields are set before `render`, so it draws the new state.
 */
package com.seltera.sentinel;

import android.view.View;

class IndexSelectListener2 implements View.OnClickListener {
  final DurationDialog owner;

  final int index;
  
  IndexSelectListener2(DurationDialog owner, int index) {
    this.owner = owner;
    this.index = index;
  }
  
  @Override
  public void onClick(View v) {
    this.owner.testIndex = this.index;
    this.owner.step = 2;
    this.owner.render();
  }
}
