/*
 * Builds a two-step chooser dialog entirely in code: step 0 offers scene or perceived diagnosis,
 * and step 1 offers the call-problem option. open creates the Dialog and its root layout, then
 * showDialog renders the current step, shows the dialog and only then sizes the window.
 * renderSteps clears and rebuilds all content from step each time, so the dialog moves between
 * steps by changing step and calling it again. Each enabled option row sends its click to
 * DialogActionListener along with its option number.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 诊断类型选择弹窗，分两步：
 *
 *   第一步：场景诊断 / 感知诊断
 *   第二步（感知诊断）：通话问题
 */
public final class DiagnosisDialog {

    // 选项编号
    private static final int TYPE_SCENE     = 1;
    /**
     * These numbers go with each enabled row's click listener so the taps can be told apart: 1 and
     * 2 on step 0, 3 on step 1.
     */
    private static final int TYPE_PERCEIVED = 2;
    private static final int TYPE_CALL      = 3;

    private final Context context;
    final UsageObserver listener;

    /**
     * 当前步骤：0 = 选诊断类型，1 = 感知诊断下的具体问题。
     */
    int step = 0;

    /**
     * Private, so instances come only from open. The root layout is attached before any content
     * exists; renderSteps fills it later.
     */
    private DiagnosisDialog(Context context, UsageObserver listener) {
        this.context = context;
        this.listener = listener;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = UiFactory.createVerticalLayout(context);
        root.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16));
        int padding = UiFactory.dp(18);
        root.setPadding(padding, padding, padding, padding);
        dialog.setContentView(root);
    }

    final Dialog dialog;
    private final LinearLayout root;

    public static void open(Context context, UsageObserver listener) {
        new DiagnosisDialog(context, listener).showDialog();
    }

    /**
     * Content is built before show, and the window's background and layout are set after show, on
     * the window that getWindow returns.
     */
    private void showDialog() {
        renderSteps();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 88% of the display width, then capped by UiFactory.dp(360); for example, a 1080 px display
            // gives 950 px before the cap.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.88f);
            window.setLayout(Math.min(width, UiFactory.dp(360)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * A disabled row gets other background and title colours and no click listener, so tapping it
     * does nothing. The description line is left out when it is null or empty. The bottom margin
     * spaces the rows apart.
     */
    private LinearLayout buildOption(Context context, int number, String title,
                                     String description, boolean disabled) {
        LinearLayout row = UiFactory.createVerticalLayout(context);
        int padding = UiFactory.dp(12);
        row.setPadding(padding, padding, padding, padding);
        row.setBackground(UiFactory.solidRound(disabled ? UiFactory.TILE_BORDER : UiFactory.PANEL_COLOR, 12));

        TextView titleView = UiFactory.createText(context, title, 13, disabled ? UiFactory.TEXT_SECONDARY : UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(titleView);
        row.addView(titleView);

        if (description != null && !description.isEmpty()) {
            TextView body = UiFactory.createText(context, description, 10.5f, UiFactory.TEXT_SECONDARY);
            body.setLineSpacing(UiFactory.dp(1), 1f);
            row.addView(body);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, UiFactory.dp(8));
        row.setLayoutParams(params);

        if (!disabled) {
            row.setOnClickListener(new DialogActionListener(this, number));
        }
        return row;
    }

    /** 按当前步骤重画整个弹窗内容。 */
    final void renderSteps() {
        // Cleared first because every call rebuilds the header, the step body and the buttons from
        // scratch.
        root.removeAllViews();

        LinearLayout head = UiFactory.createRow(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = UiFactory.createText(context, step == 0 ? "选择诊断类型" : "感知诊断", 19, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The counter shows step + 1, so step 0 reads "1 / 2".
        head.addView(UiFactory.createText(context, (step + 1) + " / 2", 11, UiFactory.TEXT_SECONDARY));
        root.addView(head);

        // Any step other than 0 renders the perceived step.
        if (step == 0) {
            renderSceneStep();
        } else {
            renderPerceivedStep();
        }

        LinearLayout actions = UiFactory.createRow(context);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.setMargins(0, UiFactory.dp(16), 0, 0);
        actions.setLayoutParams(actionParams);

        // The back button appears only after the first step, and Cancel is always added. Each has
        // weight 1, so they share the row's width equally.
        if (step > 0) {
            View back = UiFactory.createButton(context, "上一步", 1);
            back.setOnClickListener(new CounterDecrementListener(this));
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            backParams.setMargins(0, 0, UiFactory.dp(8), 0);
            actions.addView(back, backParams);
        }
        View cancel = UiFactory.createButton(context, "取消", 1);
        cancel.setOnClickListener(new DismissListener(this));
        actions.addView(cancel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(actions);
    }

    /**
     * 第二步：感知诊断下的问题类型；说明文字随能否读通话记录而不同。
     */
    private void renderPerceivedStep() {
        root.addView(UiFactory.createNoteCard(context,
                "感知诊断按「用户能感觉到的问题」分类。现在只有通话问题一项，后面还会加。",
                UiFactory.TEXT_SECONDARY));

        // Checked at render time, so the text reflects the call-log permission as of the latest
        // renderSteps.
        boolean canReadLog = CallLogReader.canReadCallLog(context);
        String body = canReadLog
                ? "按通话记录里的时刻，把每一通电话时段内占用过的小区、各自的 RSRP / SINR、距手机的距离、切换与高速移动全部对出来，给出「弱覆盖 / 质差 / 切换频繁 / 乒乓 / 占用超远小区」的结论；每通电话还单独看最后 10 秒 —— 听不清、掉话主要看那一段。"
                : "按通话记录里的时刻关联网络现场并给结论。★ 需要「读取通话记录」权限，进去之后会要一次。";
        // The call option is always enabled and carries TYPE_CALL.
        root.addView(buildOption(context, TYPE_CALL, "通话问题", body, false));
    }

    /**
     * 第一步：选场景诊断或感知诊断。
     */
    private void renderSceneStep() {
        root.addView(UiFactory.createNoteCard(context,
                "两条路的数据来源不同：场景诊断是「向前采一段」，感知诊断是「查已经记下来的」。",
                UiFactory.TEXT_SECONDARY));

        // Both options on the first step are enabled and carry TYPE_SCENE and TYPE_PERCEIVED.
        root.addView(buildOption(context, TYPE_SCENE, "场景诊断",
                "选场景（室内 / 室外 / 常规移动 / 高铁）→ 选测试项 → 选时长，然后开始采集：采网络基础信息 + 业务测试 + 位置速度。★ 会消耗手机流量。", false));
        root.addView(buildOption(context, TYPE_PERCEIVED, "感知诊断",
                "不采新数据。从已经发生的通话记录里取时刻，对上 App 自己记着的网络现场，直接给感知问题结论。不耗流量、不用等。★ 通话期间要有数据，得先把「采集」打开（通话时我们的界面退到后台）。", false));
    }
}
