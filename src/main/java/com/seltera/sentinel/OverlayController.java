/*
 * Runs a floating overlay made of two windows added through WindowManager: a draggable 52 dp round
 * bubble and a wider status card. showPanel removes the bubble and collapsePanel removes the card
 * before the other window is added at the same screen position, so the overlay appears to expand
 * and collapse in place. updateVisibility uses the stored switch and the overlay permission to
 * decide whether to create, refresh or remove the windows. refreshContent copies the round count,
 * cell id and RSRP from CellStatsManager into whichever views exist. Window calls sit in catch blocks, so
 * a failed add or remove resets the fields instead of throwing.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 悬浮窗控制器：收起时显示可拖动的小圆泡，展开时显示记录状态卡片。
 */
public final class OverlayController {

    /**
     * Same preferences file name as ScreenOnHelper, so the overlay switch and the screen-on switch
     * are stored in one file.
     */
    private static final String PREFS_NAME = "seltera_keep";
    private static final String KEY_OVERLAY_ON = "overlay_on";

    /**
     * The application context is kept rather than the caller's, so the controller holds no
     * Activity; every view and window here is built from it.
     */
    final Context appContext;
    final WindowManager windowManager;

    /**
     * A null field means that window was removed or never added; refreshContent and the swap
     * methods check these before touching the views.
     */
    private LinearLayout bubbleView;
    private LinearLayout panelView;

    private GradientDrawable bubbleBackground;
    private TextView bubbleText;
    /**
     * Stays true after showPanel swaps the bubble for the card, so updateVisibility still treats
     * the overlay as shown and keeps refreshing the card. Only removeViews and a failed showBubble
     * clear it.
     */
    private boolean bubbleShown;

    // 展开面板里的文字
    private TextView panelValue;
    private TextView panelSignal;
    private TextView panelDetail;

    public OverlayController(Context context) {
        appContext = context.getApplicationContext();
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /** 生成一个圆角按钮。 */
    private TextView createButton(String text, Runnable action) {
        TextView button = UiFactory.createText(appContext, text, 12, UiFactory.TEXT_PRIMARY);
        button.setGravity(Gravity.CENTER);
        button.setPadding(UiFactory.dp(10), UiFactory.dp(7), UiFactory.dp(10), UiFactory.dp(7));
        button.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.5f));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = UiFactory.dp(6);
        button.setLayoutParams(params);
        // The click is routed through RunnableClickListener3, which is given this controller and
        // the action.
        button.setOnClickListener(new RunnableClickListener3(this, action));
        return button;
    }

    /** 返回一个可拖动的 OnTouchListener，单击触发 onClick 回调，拖动移动窗口。 */
    private View.OnTouchListener createDragListener(final View view, final Runnable onClick) {
        // Drag and tap handling both live in DragTouchListener; the view and the tap callback are
        // passed through unchanged.
        return new DragTouchListener(this, view, onClick);
    }

    /** 计算悬浮球的默认 x 坐标（贴右侧边缘）。 */
    private int computeBubbleX() {
        // The bubble is 52 dp wide, so screen width minus 66 dp leaves roughly a 14 dp gap to the
        // right edge. The result is in pixels because widthPixels is.
        return appContext.getResources().getDisplayMetrics().widthPixels - UiFactory.dp(66);
    }

    /** 构造展开后的卡片：标题、记录状态、当前小区、信号，以及操作按钮。 */
    private LinearLayout buildPanel() {
        LinearLayout panel = UiFactory.createVerticalLayout(appContext);
        panel.setBackground(UiFactory.roundedBox(UiFactory.CARD_BACKGROUND, 14, UiFactory.BORDER_COLOR, 1));
        panel.setPadding(UiFactory.dp(14), UiFactory.dp(12), UiFactory.dp(14), UiFactory.dp(12));

        TextView title = UiFactory.createText(appContext, "网优大师", 14, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        panel.addView(title);

        // These card fields start empty and get their text only on the next refreshContent,
        // because showPanel does not call it itself.
        panelValue = UiFactory.createText(appContext, "", 20, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(panelValue);
        panel.addView(panelValue);

        panelDetail = UiFactory.createText(appContext, "", 11.5f, UiFactory.TEXT_SECONDARY);
        panelDetail.setLineSpacing(0f, 1.25f);
        panel.addView(panelDetail);

        panelSignal = UiFactory.createText(appContext, "", 11.5f, UiFactory.TEXT_SECONDARY);
        panel.addView(panelSignal);

        panel.addView(UiFactory.createVerticalSpacer(appContext, 8));
        ViewGroup buttonRow = UiFactory.createRow(appContext);
        // The labels read back-to-app, collapse and close-overlay. What each button does is the
        // runnable passed beside it, and each runnable is given this controller.
        buttonRow.addView(createButton("回App", new MainActivityLauncher(this)));
        buttonRow.addView(createButton("收起", new DelegatingRunnable2(this)));
        buttonRow.addView(createButton("关悬浮", new RefreshTask3(this)));
        panel.addView(buttonRow);
        return panel;
    }

    /** 建立并挂上小圆泡：透明底 + 白色描边，中间显示轮次。 */
    private void showBubble() {
        LinearLayout bubble = new LinearLayout(appContext);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setGravity(Gravity.CENTER);
        int size = UiFactory.dp(52);
        bubble.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        // The transparent fill and white stroke are only a starting look; refreshContent replaces
        // both with theme colours.
        bubbleBackground = UiFactory.createDot(Color.TRANSPARENT);
        bubbleBackground.setStroke(UiFactory.dp(2), Color.WHITE);
        bubble.setBackground(bubbleBackground);

        bubbleText = UiFactory.createText(appContext, "", 15, Color.WHITE);
        UiFactory.boldify(bubbleText);
        bubble.addView(bubbleText);

        // A tap runs RefreshTask2 with this controller.
        bubble.setOnTouchListener(createDragListener(bubble, new RefreshTask2(this)));
        // The field is set before addView so the refreshContent call right after a successful add
        // sees the bubble. On failure, both this field and bubbleShown are reset.
        bubbleView = bubble;
        try {
            // The default spot is near the right edge, 140 dp from the top, 52 dp square.
            windowManager.addView(bubble, createLayoutParams(computeBubbleX(), UiFactory.dp(140), UiFactory.dp(52), UiFactory.dp(52)));
            bubbleShown = true;
            refreshContent();
        } catch (Throwable ignored) {
            bubbleView = null;
            bubbleShown = false;
        }
    }

    /** 收起面板：记下当前面板位置，删掉面板，再在原位置弹回小泡泡。 */
    final void collapsePanel() {
        if (panelView == null) return;
        // Fallback position, used when the card's layout params cannot be read.
        int nextX = UiFactory.dp(6);
        int nextY = UiFactory.dp(140);
        try {
            WindowManager.LayoutParams lp =
                    (WindowManager.LayoutParams) panelView.getLayoutParams();
            nextX = lp.x;
            nextY = lp.y;
            windowManager.removeView(panelView);
        } catch (Throwable ignored) {
            // 面板已不在窗口上，仍然接着显示泡泡
        }
        // Cleared even when removeView failed, so later refreshes no longer treat the card as
        // attached.
        panelView = null;
        // The bubble first appears at its default spot and is then moved to the card's last x and
        // y, so it lands where the card was.
        showBubble();
        // showBubble nulls bubbleView when its add fails, leaving nothing to move.
        if (bubbleView == null) return;
        try {
            WindowManager.LayoutParams lp =
                    (WindowManager.LayoutParams) bubbleView.getLayoutParams();
            lp.x = nextX;
            lp.y = nextY;
            windowManager.updateViewLayout(bubbleView, lp);
        } catch (Throwable ignored) {
            // 位置更新失败时泡泡留在默认位置
        }
    }

    /** 展开面板：移除小泡泡，在泡泡原位置显示面板。 */
    final void showPanel() {
        if (panelView != null) return;
        // Zero, the top-left corner, is used when there is no bubble to take a position from.
        int targetX = 0;
        int targetY = 0;
        if (bubbleView != null) {
            WindowManager.LayoutParams lp =
                    (WindowManager.LayoutParams) bubbleView.getLayoutParams();
            targetX = lp.x;
            targetY = lp.y;
            try {
                windowManager.removeView(bubbleView);
            } catch (Throwable ignored) {
            }
            bubbleView = null;
        }
        panelView = buildPanel();
        // Worked case: the default bubble x, width minus 66 dp, is always above maxX, width minus
        // 244 dp, so expanding from the default spot puts the card at width minus 244 dp. On a
        // screen narrower than 250 dp, maxX falls below 6 dp and the card is pinned at 6 dp.
        int maxX = appContext.getResources().getDisplayMetrics().widthPixels - UiFactory.dp(244);
        // x 太大要收回来，避免面板被推出屏幕右侧
        if (targetX > maxX) {
            targetX = Math.max(UiFactory.dp(6), maxX);
        }
        try {
            // The width is fixed at 248 dp and the height follows the card's content.
            windowManager.addView(panelView, createLayoutParams(targetX, targetY, UiFactory.dp(248),
                    WindowManager.LayoutParams.WRAP_CONTENT));
        } catch (Throwable ignored) {
            // 面板挂不上时退回小泡泡
            panelView = null;
            showBubble();
        }
    }

    /**
     * 跳转到"显示在其他应用上层"权限管理页。
     */
    public static void openOverlaySettings(Context context) {
        try {
            // The package: URI opens this app's own entry on the permission screen.
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context such as the
            // application context.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable ignored) {
            Toast.makeText(context,
                    "打不开悬浮窗设置页，请手动到系统设置里找「显示在其他应用上层」",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** 检查当前是否有"显示在其他应用上层"权限。 */
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    private static SharedPreferences getPrefs(Context c) {
        // Always goes through the application context, so any Context passed in reaches the same
        // file.
        return c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 读悬浮开关偏好，未设置时默认关。 */
    public static boolean isOverlayEnabled(Context c) {
        // Any read failure counts as off, so updateVisibility then removes the overlay or never
        // shows it.
        try { return getPrefs(c).getBoolean(KEY_OVERLAY_ON, false); }
        catch (Throwable ignored) { return false; }
    }

    /** 只在内容真正变化时才 setText，避免重复布局。 */
    private static void setTextIfChanged(TextView view, String text) {
        // Null views are skipped because the card fields stay null until buildPanel runs. text
        // itself must not be null since contentEquals is called on it; every caller here passes a
        // built string.
        if (view == null) {
            return;
        }
        CharSequence current = view.getText();
        if (current == null || !text.contentEquals(current)) {
            view.setText(text);
        }
    }

    /** 保存悬浮开关偏好。 */
    public static void setOverlayEnabled(Context context, boolean enabled) {
        // apply writes asynchronously; a failure is dropped and the old value stays.
        try { getPrefs(context).edit().putBoolean(KEY_OVERLAY_ON, enabled).apply(); }
        catch (Throwable ignored) {}
    }

    /** 不抢焦点、可穿透的悬浮窗参数，以左上角为原点。 */
    private WindowManager.LayoutParams createLayoutParams(int x, int y, int width, int height) {
        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission. FLAG_NOT_FOCUSABLE leaves
        // key focus with the app underneath, and FLAG_NOT_TOUCH_MODAL passes touches outside the
        // window to windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are pixel offsets from the top-left corner. That is why
        // collapsePanel and showPanel can copy them between windows directly.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        return params;
    }

    /**
     * 根据开关 + 权限决定显示、刷新还是移除悬浮窗。
     */
    public void updateVisibility() {
        // Wanted and not shown creates the bubble; not wanted and shown removes both windows;
        // wanted and shown refreshes the text; not wanted and not shown does nothing.
        boolean wantOn = isOverlayEnabled(appContext) && canDrawOverlays(appContext);
        if (wantOn && !bubbleShown) showBubble();
        else if (!wantOn && bubbleShown) removeViews();
        else if (bubbleShown) refreshContent();
    }

    /** 移除泡泡和面板。 */
    public void removeViews() {
        // Each removal has its own try, so a failure on one window does not stop the other; the
        // fields are cleared either way.
        try { if (bubbleView != null) windowManager.removeView(bubbleView); } catch (Throwable ignored) {}
        try { if (panelView != null) windowManager.removeView(panelView); } catch (Throwable ignored) {}
        bubbleView = null;
        panelView = null;
        bubbleShown = false;
    }

    public void refreshContent() {
        CellStatsManager st = CellStatsManager.getInstance();
        CellSnapshot main = st.getCurrentCell();
        // In continuous mode the count is SampleLogger.sampleCount; otherwise it is the CellStatsManager
        // round count.
        int round = st.continuousMode ? SampleLogger.sampleCount : st.roundCount;

        // --- 小球 ---
        if (bubbleBackground != null && bubbleView != null) {
            // Colours are reapplied on every refresh, so a theme change appears without rebuilding
            // the bubble.
            boolean dark = ThemeManager.isDarkTheme();
            int strokeColor = dark ? Color.WHITE : 0xFF0B1B33;
            int textColor = dark ? Color.WHITE : 0xFF0B1B33;
            int fillColor = dark ? 0xE6222A38 : 0xE6FFFFFF;
            bubbleBackground.setColor(fillColor);
            bubbleBackground.setStroke(UiFactory.dp(2), strokeColor);
            if (bubbleText != null) {
                bubbleText.setTextColor(textColor);
                // 记录中显示轮次（10 万以上按 k 显示），否则显示「·」
                String text;
                if (st.recording) {
                    // Example: 123456 becomes "123k" by integer division, while 99999 is shown in
                    // full.
                    text = (round >= 100_000) ? (round / 1000) + "k" : String.valueOf(round);
                } else {
                    text = "·";
                }
                setTextIfChanged(bubbleText, text);
            }
        }

        // --- 面板 ---
        if (panelView != null) {
            String valueText;
            // Three cases: recording false gives the read-only line, while recording set gives
            // either the paused text or the recording text, both carrying the round count.
            if (!st.recording) {
                valueText = "未记录：只在读状态";
            } else if (st.paused) {
                valueText = "已暂停：" + round + " 轮（文件留着）";
            } else {
                valueText = "正在记录 " + round + " 轮";
            }
            setTextIfChanged(panelValue, valueText);

            String cellText;
            String signalText;
            if (main != null) {
                String slot = main.describeSlot();
                String cid = main.getCellIdLong();
                // Example: cid "12345" with a non-empty slot gives the id followed by the slot in
                // full-width brackets. A null or empty cid shows a dash, and an empty slot drops
                // the brackets.
                cellText = "小区：" + (cid == null || cid.length() == 0 ? "—" : cid)
                        + (slot == null || slot.length() == 0 ? "" : "（" + slot + "）");
                if (main.lteRsrp != null) {
                    signalText = "RSRP：" + main.lteRsrp + " dBm";
                    if (panelSignal != null) panelSignal.setTextColor(UiFactory.rsrpColor(main.lteRsrp));
                } else {
                    signalText = "信号：—";
                }
            } else {
                cellText = "小区：还没读到";
                signalText = "信号：—";
            }
            setTextIfChanged(panelDetail, cellText);
            // Without an RSRP value the colour goes back to the secondary text colour; otherwise
            // the last RSRP colour would stay on the dash text.
            if (main == null || main.lteRsrp == null) {
                if (panelSignal != null) panelSignal.setTextColor(UiFactory.TEXT_SECONDARY);
            }
            setTextIfChanged(panelSignal, signalText);
        }
    }

}
