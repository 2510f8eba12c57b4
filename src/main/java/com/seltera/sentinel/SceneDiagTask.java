/*
 * Runs the scene diagnosis off the main thread. It builds an ScanReport2 from the session,
 * applies location data to it and stores it on the activity. It then logs total and lookup timings
 * with the result counts, and posts the activity's updateRunnable to its main handler.
 */
package com.seltera.sentinel;

import android.util.Log;

class SceneDiagTask implements Runnable {

    final SceneDiagActivity activity;
    final DiagSession session;
    final long startTime;

    SceneDiagTask(SceneDiagActivity activity, DiagSession session, long startTime) {
        this.activity = activity;
        this.session = session;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        ScanReport2 result = CellDiagnostics.diagnose(this.activity, this.session);
        
        // t2 marks the start of applyLocation, so the second timing covers only that step, while
        // the first runs from startTime.
        long t2 = System.currentTimeMillis();
        AddressResolver.applyLocation(this.activity, this.session, result);
        
        // The report is assigned before the post, so updateRunnable on the main thread sees the
        // new result.
        this.activity.report = result;
        Log.i("SceneDiagPage", "诊断完成 用时 " + (System.currentTimeMillis() - this.startTime) + "ms" + 
            " 卡 " + result.groups.size() + 
            " 张 问题 " + result.sumFirstMetric() + 
            " 关注 " + result.sumSecondMetric() + 
            " 位置点 " + result.rows.size() + 
            " 取址 " + (System.currentTimeMillis() - t2) + "ms" + 
            " → " + (result.plmn.isEmpty() ? "没取到：" + result.tac : result.plmn) + 
            (result.rawLabel.isEmpty() ? "" : " 报告失败：" + result.rawLabel));
            
        this.activity.mainHandler.post(this.activity.updateRunnable);
    }
}
