/*
 * The 时延测试 page (key "ping"): target, packet size and duration are settings kept in
 * ConfigPrefs; the start/stop button runs the single PingTest and the page shows its counters and
 * its Windows-style log, refreshed on every new line through CallbackForwarder.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class PingTestView extends ParamEditorPage {

    private final TextView startButton;
    private final TextView statusLine;
    final TextView outputView;
    private long lastRevision = -1;

    public PingTestView(Context context) {
        super(context, "时延测试");

        LinearLayout target = addSection2("目标");
        addInputField(target, "目标网址或 IP", "ping.host", "如 www.baidu.com 或 223.5.5.5", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addInputField(target, "包大小（字节）", "ping.size", "8 ~ 65500", String.valueOf(SpeedTest.PING_PAYLOAD_BYTES), InputType.TYPE_CLASS_NUMBER);
        addInputField(target, "时长（秒，每秒一个包）", "ping.sec", "1 ~ 86400", String.valueOf(SpeedTest.PING_COUNT), InputType.TYPE_CLASS_NUMBER);

        startButton = UiFactory.createButton(context, "开始", 0);
        startButton.setOnClickListener(new ActionClickListener6(this));
        LinearLayout.LayoutParams buttonParams = LayoutParamsFactory.createFullWidthParams();
        buttonParams.setMargins(0, UiFactory.dp(10), 0, UiFactory.dp(4));
        content.addView(startButton, buttonParams);

        statusLine = UiFactory.createText(context, "", 11.5f, UiFactory.TEXT_SECONDARY);
        content.addView(statusLine, LayoutParamsFactory.createFullWidthParams());

        outputView = UiFactory.createMonoText(context, "", 9.5f, UiFactory.TEXT_PRIMARY);
        int pad = UiFactory.dp(8);
        outputView.setPadding(pad, pad, pad, pad);
        outputView.setTextIsSelectable(true);
        ScrollView outputScroll = new ScrollView(context);
        outputScroll.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 8));
        outputScroll.addView(outputView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        UiFactory.addScrollChild(scroll, outputScroll);
        LinearLayout.LayoutParams outputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UiFactory.dp(240));
        outputParams.setMargins(0, UiFactory.dp(6), 0, 0);
        content.addView(outputScroll, outputParams);

        // 页面重建时接回还在跑的测试
        PingTest running = PingTest.getCurrent();
        if (running != null) running.setListener(new CallbackForwarder(this));
        refresh();
        buildStatusView();
    }

    /** 开始 / 结束：在跑就结束它，否则按本页设置起一次新的 ping。 */
    final void startPing() {
        PingTest test = PingTest.getCurrent();
        if (test != null && !test.finished) {
            test.stop();
            refresh();
            return;
        }
        if (test != null) test.clearCurrent();
        String[] error = new String[1];
        test = PingTest.start(context,
                ConfigPrefs.getString2(context, "ping.host", ""),
                ConfigPrefs.getInt(context, "ping.size", SpeedTest.PING_PAYLOAD_BYTES),
                ConfigPrefs.getInt(context, "ping.sec", SpeedTest.PING_COUNT), error);
        if (test == null) {
            Toast.makeText(context, error[0], Toast.LENGTH_LONG).show();
            return;
        }
        test.setListener(new CallbackForwarder(this));
        test.startThread();
        refresh();
    }

    final void refresh() {
        PingTest test = PingTest.getCurrent();
        boolean running = test != null && !test.finished;
        startButton.setText(running ? "结束" : "开始");
        if (test == null) {
            statusLine.setText("填好目标后点「开始」");
        } else {
            Double avg = test.getAverageRtt();
            Double loss = test.getLossPercent();
            String counts = "已发送 " + test.sent + " · 已接收 " + test.received + " · 丢失 " + test.lost
                    + (loss == null ? "" : String.format(Locale.US, "（%.0f%%）", loss))
                    + (avg == null ? "" : String.format(Locale.US, " · 平均 %.1f ms", avg));
            statusLine.setText(running ? "进行中 · " + counts : "已结束（" + test.endReason + "）· " + counts);
        }
        long revision = test == null ? 0 : test.revision;
        if (revision != lastRevision) {
            lastRevision = revision;
            StringBuilder b = new StringBuilder();
            List lines = test == null ? null : test.getLogLines();
            if (lines != null) for (Object line : lines) b.append(line).append('\n');
            outputView.setText(b.toString());
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        refresh();
    }

    @Override
    public String getTitle() {
        return "ping";
    }
}
