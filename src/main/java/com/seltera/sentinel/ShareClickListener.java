/*
 * On click, takes the comparison at the stored index from the ResultSummary, builds a title and a
 * table body through DiagnosisPageBuilder, and opens them with DiagnosticLabels.showPage. The
 * index is read when the click happens, so it must still be inside getComparisons() then.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;

class ShareClickListener implements View.OnClickListener {
    private final ResultSummary series;
    private final int index;
    private final Context context;
    ShareClickListener(ResultSummary series, int index, Context context){
      this.series = series; this.index = index; this.context = context;
    }
    @Override public void onClick(View v){
      ScoreResult c = series.getComparisons()[index];
      String title = DiagnosisPageBuilder.buildTableTitle(series, c);
      String[][] body = DiagnosisPageBuilder.buildTableRows(c, index);
      DiagnosticLabels.showPage(context, title, body);
    }
  }
