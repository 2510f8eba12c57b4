/*
 * Builds the settings dialog in code as one scrollable rounded card. Its sections cover
 * appearance, networking, realtime relay, updates, data retention and background behaviour, each
 * made of status labels, pill-shaped buttons and note cards from UiFactory. Small static helpers
 * turn AudioKeepAlive, PowerManager, OverlayController and Prefs state into the status strings on
 * those buttons, and refreshStatusLabels re-applies four of them together. The text-input dialogs
 * pre-fill an EditText from the stored value and hand it to a save listener. Nothing is kept in
 * fields: each call creates fresh views and shares them with listeners only through constructor
 * arguments.
 */
package com.seltera.sentinel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Holds only static helpers, and the private constructor below keeps it from being instantiated.
 */
public final class SettingsScreen {

    private SettingsScreen() {
    }

    /**
     * Returns one of three labels: off, on with the track running, or on but not yet started. The
     * enabled preference is checked first, so isRunning is consulted only when the feature is on,
     * and a track that is running while the preference is off is still reported as off.
     */
    static String getSilentKeepAliveStatus(Context appContext) {
        if (!AudioKeepAlive.isEnabled(appContext)) {
            return "静音保活：关（后台仍可能被系统冻结）";
        }
        if (AudioKeepAlive.isRunning()) {
            return "静音保活：开（音轨运行中）";
        }
        return "静音保活：开（尚未起音轨，退到后台后由常驻服务接管）";
    }

    /**
     * Pre-fills the field with the stored receiver address and moves the caret to the end, so a
     * user can correct the tail without retyping it. The save listener receives the context, the
     * input and statusView. Cancel has a null listener, so it only closes the dialog and stores
     * nothing.
     */
    static void showReceiverAddressDialog(final Context context, final TextView statusView) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(Prefs.getReceiverAddress(context));
        input.setHint("https://xxxx.trycloudflare.com 或 http://电脑IP:8977");
        input.setSelection(input.getText().length());
        // The 16dp padding is converted to pixels by UiFactory.dp, so the inner spacing scales
        // with screen density. The same conversion is repeated in every input dialog below.
        int pad = UiFactory.dp(16f);
        input.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(context)
                .setTitle("回传接收端地址")
                .setMessage("电脑端启动窗口里打印的那个地址。填错会表现为「连不上接收端」。")
                .setView(input)
                .setPositiveButton("保存", new SaveNameListener(context, input, statusView))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The password variation masks the typed characters. The current key is loaded into the field,
     * so pressing save without edits keeps it as it was. Unlike the address dialogs, this listener
     * is given no status view.
     */
    static void showSecretKeyDialog(final Context context) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setText(Prefs.getSecretKey(context));
        input.setSelection(input.getText().length());
        int pad = UiFactory.dp(16f);
        input.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(context)
                .setTitle("回传密钥")
                .setMessage("电脑端首次启动时生成，打印在启动窗口里。密钥不对服务端会拒收（HTTP 401）。")
                .setView(input)
                .setPositiveButton("保存", new SaveTextDialogListener(context, input))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Shows the stored retention in days. A negative stored value means unlimited and is shown as
     * the infinity sign; otherwise String.valueOf prints the float, so 7f appears as "7.0" and
     * 0.1f as "0.1". The decimal flag on the number keyboard is what allows fractional days such
     * as 0.1.
     */
    static void showRetentionDialog(final Context context, final TextView statusView) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        float current = DiagnosticCleaner.getRetainDays(context);
        input.setText(current < 0f ? "\u221e" : String.valueOf(current));
        input.setSelection(input.getText().length());
        int pad = UiFactory.dp(16f);
        input.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(context)
                .setTitle("采样数据保留时间（天）")
                .setMessage("最小 0.1 天（≈2.4 小时），最大 \u221e（永不清理）。到期的采样 CSV 会在启动与开新一轮记录时自动删除。")
                .setView(input)
                .setPositiveButton("保存", new SampleRetentionListener(input, context, statusView))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Pre-fills the field from ActivationHelper rather than Prefs. Unlike the receiver dialog it
     * adds a neutral restore-default button. Both the save and the restore listeners get
     * statusView, so either one has the label it may update.
     */
    static void showAuthServerAddressDialog(final Context context, final TextView statusView) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(ActivationHelper.getAuthServerAddress(context));
        input.setSelection(input.getText().length());
        int pad = UiFactory.dp(16f);
        input.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(context)
                .setTitle("授权服务器地址")
                .setMessage("App 会往这个地址做联网认证与心跳上报。")
                .setView(input)
                .setPositiveButton("保存", new SaveNameListener2(context, input, statusView))
                .setNeutralButton("恢复默认", new ClearDataClickListener(context, statusView))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The exempt label is returned only when a PowerManager is available and reports this package
     * as ignoring battery optimizations. A null service, a false result, or any Throwable from the
     * call (Errors included) all fall through to the not-exempt label, so the method never throws
     * from this check.
     */
    static String getBatteryOptimizationStatus(Context context) {
        // The service is looked up through the application context, so the result does not depend
        // on the Context passed in.
        PowerManager pm = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            try {
                if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                    return "电池优化：已豁免（后台记录放开了）";
                }
            } catch (Throwable ignored) {
            }
        }
        return "电池优化：未豁免（后台记录可能被系统强制收掉）";
    }

    /**
     * Three cases: enabled with overlay permission gives "on", enabled without permission gives
     * the missing-permission prompt, and disabled gives "off" even if the permission is already
     * granted.
     */
    static String getFloatingWindowStatus(Context context) {
        boolean on = OverlayController.isOverlayEnabled(context);
        boolean granted = OverlayController.canDrawOverlays(context);
        if (on && granted) {
            return "悬浮运行：开";
        }
        if (on) {
            return "悬浮运行：还差「显示在其他应用上层」权限";
        }
        return "悬浮运行：关";
    }

    /**
     * The theme is stored first, then the dialog is dismissed, and only then does the callback
     * run, so the caller acts with the new theme in place and this dialog already gone. A null
     * callback is skipped.
     */
    static void applyThemeAndDismiss(Context context, Dialog dialog, int scheme, Runnable onThemeApplied) {
        ThemeManager.setTheme(context, scheme);
        dialog.dismiss();
        if (onThemeApplied != null) {
            onThemeApplied.run();
        }
    }

    /**
     * Rewrites the texts of the background section after its state may have changed. Location,
     * keep-alive and floating turn goodColor when their feature is on; the battery label's colour
     * is never touched here. The floating colour follows isOverlayEnabled only, so the
     * missing-permission text is still shown in goodColor.
     */
    static void refreshStatusLabels(TextView batteryStatus,
                                    TextView locationStatus,
                                    TextView silentStatus,
                                    TextView floatingStatus,
                                    Context appContext) {
        batteryStatus.setText(getBatteryOptimizationStatus(appContext));
        locationStatus.setText(LocationPermissions.describeBackgroundStatus(appContext));
        locationStatus.setTextColor(LocationPermissions.hasBackgroundLocation(appContext)
                ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
        silentStatus.setText(getSilentKeepAliveStatus(appContext));
        silentStatus.setTextColor(AudioKeepAlive.isEnabled(appContext)
                ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
        floatingStatus.setText(getFloatingWindowStatus(appContext));
        floatingStatus.setTextColor(OverlayController.isOverlayEnabled(appContext)
                ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
    }

    /**
     * Reads the realtime flag directly, so the label always matches the stored preference at the
     * time of the call.
     */
    static String getRelayStatus(Context context) {
        return Prefs.isRealtimeEnabled(context) ? "实时回传：开" : "实时回传：关";
    }

    /**
     * Builds every section top to bottom in display order, wires each button to a listener that
     * holds the views it needs, and then sizes the window. onThemeApplied is only forwarded to the
     * two theme pills.
     */
    public static void showSettingsDialog(final Context context, final Runnable onThemeApplied) {
        final Dialog dialog = new Dialog(context);
        // Removing the title bar has to happen before setContentView, which is why it is the first
        // call on the new dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout layout = UiFactory.createVerticalLayout(context);
        layout.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16f));
        int pad = UiFactory.dp(18f);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = UiFactory.createText(context, "设置", 19f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        layout.addView(title);

        layout.addView(UiFactory.createSectionTitle(context, "外观"));
        ViewGroup themeRow = UiFactory.createRow(context);
        // Each pill starts selected or not according to the current theme, so exactly one of the
        // pair is highlighted. Both listeners get the dialog and the callback, so a theme switch
        // can close this dialog.
        View darkBtn = UiFactory.createTextPill(context, "深色", ThemeManager.isDarkTheme(), 13f);
        View lightBtn = UiFactory.createTextPill(context, "浅色", !ThemeManager.isDarkTheme(), 13f);
        themeRow.addView(darkBtn, UiFactory.createMarginParams());
        themeRow.addView(lightBtn, UiFactory.createMarginParams());
        layout.addView(themeRow);
        darkBtn.setOnClickListener(new ConfirmClickListener2(context, dialog, onThemeApplied));
        lightBtn.setOnClickListener(new DialogConfirmListener(context, dialog, onThemeApplied));
        layout.addView(UiFactory.createVerticalSpacer(context, 6f));
        layout.addView(UiFactory.createNoteCard(context,
                "换肤立即生效：不重启、不断采集与打点。", UiFactory.TEXT_SECONDARY));

        layout.addView(UiFactory.createSectionTitle(context, "联网"));
        // Shows the current auth server address in monospace. The same TextView is given to the
        // button listener below, so that listener holds a reference to the label.
        final TextView authServerStatus = UiFactory.createMonoText(context,
                ActivationHelper.getAuthServerAddress(context), 11.5f, UiFactory.TEXT_SECONDARY);
        authServerStatus.setLineSpacing(0, 1.25f);
        layout.addView(authServerStatus);
        TextView changeAuthServer = UiFactory.createText(context, "修改授权服务器地址", 13f, UiFactory.TEXT_PRIMARY);
        changeAuthServer.setGravity(Gravity.CENTER);
        changeAuthServer.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        changeAuthServer.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        changeAuthServer.setOnClickListener(new CopyTextClickListener(context, authServerStatus));
        LinearLayout.LayoutParams authServerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        authServerParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        changeAuthServer.setLayoutParams(authServerParams);
        layout.addView(changeAuthServer);
        layout.addView(UiFactory.createNoteCard(context,
                "填到「主机:端口」即可，例如 http://192.168.1.10:8770。填错了会表现为「连不上授权服务器」。",
                UiFactory.TEXT_SECONDARY));

        layout.addView(UiFactory.createSectionTitle(context, "实时回传"));
        final TextView relayStatus = UiFactory.createMonoText(context,
                Prefs.getReceiverStatus(context), 11.5f, UiFactory.TEXT_SECONDARY);
        relayStatus.setLineSpacing(0, 1.25f);
        layout.addView(relayStatus);

        // 每 2 秒刷新一次回传状态
        final Handler refreshHandler = new Handler();
        // The task is given the dialog and its own handler, and its first run is 2000 ms after
        // building. The no-argument Handler binds to the calling thread's Looper, so this method
        // must run on a thread that has one, normally the main thread.
        refreshHandler.postDelayed(new DialogRefreshTask(dialog, relayStatus, context, refreshHandler), 2000);
        // The button's text and its green/normal colour are both taken from isRealtimeEnabled when
        // the dialog is built. The listener receives the button and relayStatus, which gives it
        // both views to update.
        TextView toggleRelay = UiFactory.createText(context, getRelayStatus(context), 13f, UiFactory.TEXT_PRIMARY);
        toggleRelay.setGravity(Gravity.CENTER);
        toggleRelay.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        toggleRelay.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        toggleRelay.setTextColor(Prefs.isRealtimeEnabled(context) ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
        toggleRelay.setOnClickListener(new ReplayToggleListener(context, toggleRelay, relayStatus));
        LinearLayout.LayoutParams toggleRelayParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toggleRelayParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(toggleRelay, toggleRelayParams);
        TextView changeReceiverAddr = UiFactory.createText(context, "修改接收端地址", 13f, UiFactory.TEXT_PRIMARY);
        changeReceiverAddr.setGravity(Gravity.CENTER);
        changeReceiverAddr.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        changeReceiverAddr.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        // The receiver-address button's listener shares relayStatus with the refresh task and the
        // relay toggle, so all three work on the same label.
        changeReceiverAddr.setOnClickListener(new ContextTextClickListener(context, relayStatus));
        LinearLayout.LayoutParams changeReceiverAddrParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        changeReceiverAddrParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(changeReceiverAddr, changeReceiverAddrParams);
        TextView changeSecretKey = UiFactory.createText(context, "修改回传密钥", 13f, UiFactory.TEXT_PRIMARY);
        changeSecretKey.setGravity(Gravity.CENTER);
        changeSecretKey.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        changeSecretKey.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        // The secret-key button's listener gets only the context, matching showSecretKeyDialog,
        // which has no status label either.
        changeSecretKey.setOnClickListener(new ContextClickListener(context));
        LinearLayout.LayoutParams changeSecretKeyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        changeSecretKeyParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(changeSecretKey, changeSecretKeyParams);
        layout.addView(UiFactory.createNoteCard(context,
                "接收端地址与密钥都显示在电脑端启动窗口里（密钥也在看板页右上角）。地址形如 https://xxxx.trycloudflare.com（公网隧道，每次启动会变）或 http://电脑IP:8977（同一 WiFi 下）。回传只在「开始记录」后发生；内容与手机上落的采样 CSV 同口径。走手机卡流量，约每轮每条卡 0.3 KB。",
                UiFactory.TEXT_SECONDARY));

        layout.addView(UiFactory.createSectionTitle(context, "更新"));
        // The version line is built once from ContactHelper and is not refreshed while the dialog
        // stays open.
        layout.addView(UiFactory.createText(context,
                "当前版本 v" + ContactHelper.getVersionName(context)
                        + "（build " + ContactHelper.getVersionCode(context) + "）", 12.5f, UiFactory.TEXT_PRIMARY));
        // Starts with UpdateManager's current summary. The check-update listener below receives
        // this view along with the context.
        final TextView updateStatus = UiFactory.createMonoText(context,
                UpdateManager.getStatusSummary(context), 11.5f, UiFactory.TEXT_SECONDARY);
        updateStatus.setLineSpacing(0, 1.25f);
        LinearLayout.LayoutParams updateStatusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateStatusParams.setMargins(0, UiFactory.dp(4f), 0, 0);
        layout.addView(updateStatus, updateStatusParams);
        TextView checkUpdate = UiFactory.createText(context, "检查更新", 13f, UiFactory.TEXT_PRIMARY);
        checkUpdate.setGravity(Gravity.CENTER);
        checkUpdate.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        checkUpdate.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        checkUpdate.setOnClickListener(new CheckStatusClickListener(updateStatus, context));
        LinearLayout.LayoutParams checkUpdateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkUpdateParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(checkUpdate, checkUpdateParams);
        layout.addView(UiFactory.createNoteCard(context,
                "有新版本会问你要不要更新；也可以跳过，继续用现在这一版。", UiFactory.TEXT_SECONDARY));

        layout.addView(UiFactory.createSectionTitle(context, "数据"));
        // The label is the fixed prefix plus DiagnosticCleaner's description. It is passed to the
        // change-retention listener, so that listener holds the label to rewrite.
        final TextView retentionStatus = UiFactory.createText(context,
                "采样数据保留：" + DiagnosticCleaner.describeRetainDays(context),
                12.5f, UiFactory.TEXT_PRIMARY);
        layout.addView(retentionStatus);
        TextView changeRetention = UiFactory.createText(context, "修改保留时间", 13f, UiFactory.TEXT_PRIMARY);
        changeRetention.setGravity(Gravity.CENTER);
        changeRetention.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        changeRetention.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        changeRetention.setOnClickListener(new ContextViewClickListener(context, retentionStatus));
        LinearLayout.LayoutParams changeRetentionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        changeRetentionParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(changeRetention, changeRetentionParams);
        layout.addView(UiFactory.createNoteCard(context,
                "超过保留时间的采样 CSV 会自动删除；填 \u221e 表示永不清理。只管采样数据，诊断报告与通话记录不受影响。",
                UiFactory.TEXT_SECONDARY));

        layout.addView(UiFactory.createSectionTitle(context, "后台"));
        // batteryStatus is shared by three listeners: the battery button, the background-location
        // button and the one-tap keep-alive button. Any of them can therefore rewrite it.
        final TextView batteryStatus = UiFactory.createText(context,
                getBatteryOptimizationStatus(context), 12.5f, UiFactory.TEXT_PRIMARY);
        layout.addView(batteryStatus);
        TextView applyWhitelist = UiFactory.createText(context, "申请忽略电池优化", 13f, UiFactory.TEXT_PRIMARY);
        applyWhitelist.setGravity(Gravity.CENTER);
        applyWhitelist.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        applyWhitelist.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        applyWhitelist.setOnClickListener(new BatteryExemptClick(context, batteryStatus));
        LinearLayout.LayoutParams whitelistParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        whitelistParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(applyWhitelist, whitelistParams);

        // This TextView is both the status label and the toggle button. Its text and colour come
        // from the keep-alive state at build time, and the listener receives the view itself.
        final TextView silentKeepAliveToggle = UiFactory.createText(
                context, getSilentKeepAliveStatus(context), 13f, UiFactory.TEXT_PRIMARY);
        silentKeepAliveToggle.setGravity(Gravity.CENTER);
        silentKeepAliveToggle.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        silentKeepAliveToggle.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        silentKeepAliveToggle.setTextColor(AudioKeepAlive.isEnabled(context)
                ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
        silentKeepAliveToggle.setOnClickListener(new SilentModeToggle(context, silentKeepAliveToggle));
        LinearLayout.LayoutParams silentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        silentParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(silentKeepAliveToggle, silentParams);
        layout.addView(UiFactory.createNoteCard(context,
                "实验项。开后本应用会放一条完全听不见的静音音轨，让系统把本应用当「正在放媒体的应用」对待，从而不被厂商省电策略冻结（高德熄屏后还能继续导航，走的就是这条路）。验证方法：开与不开各跑一段（比如各 10 分钟、都熄屏揣兜里），对比运行日志里的「冻=n次」—— 如果开着时 n 明显变小或归零，就是有效。默认关；不影响任何记录功能。",
                UiFactory.TEXT_SECONDARY));

        // The floating-window button doubles as its status label. Its colour is set after it has
        // been added to the layout, which is fine because views can be restyled at any time.
        final TextView floatingStatus = UiFactory.createText(context,
                getFloatingWindowStatus(context), 13f, UiFactory.TEXT_PRIMARY);
        floatingStatus.setGravity(Gravity.CENTER);
        floatingStatus.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        floatingStatus.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        floatingStatus.setOnClickListener(new FloatingToggleListener(context, floatingStatus));
        LinearLayout.LayoutParams floatingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        floatingParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(floatingStatus, floatingParams);
        floatingStatus.setTextColor(OverlayController.isOverlayEnabled(context)
                ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
        layout.addView(UiFactory.createNoteCard(context,
                "悬浮球浮在其他应用上层，点开看记录轮数与当前小区；关掉只收窗，不影响记录。去系统改过权限后，回来点一下按钮可刷新状态。", UiFactory.TEXT_SECONDARY));

        final TextView bgLocationStatus = UiFactory.createText(context,
                LocationPermissions.describeBackgroundStatus(context), 13f, UiFactory.TEXT_PRIMARY);
        bgLocationStatus.setGravity(Gravity.CENTER);
        bgLocationStatus.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        bgLocationStatus.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        bgLocationStatus.setTextColor(LocationPermissions.hasBackgroundLocation(context)
                ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
        // This listener receives all four background views so it can resync them. Its argument
        // order starts with bgLocationStatus, while OneTapKeepAliveListener starts with
        // batteryStatus, so check each constructor's order before swapping arguments.
        bgLocationStatus.setOnClickListener(new BackgroundLocationClickListener(context, bgLocationStatus, batteryStatus, silentKeepAliveToggle, floatingStatus));
        LinearLayout.LayoutParams bgLocationParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bgLocationParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(bgLocationStatus, bgLocationParams);
        layout.addView(UiFactory.createNoteCard(context,
                "退到后台仍要继续定位，这一步绕不过去：只有「始终允许」才能让 App 不在前台时也拿到位置。点一下会跳到系统的位置权限页，在那里选「始终允许」。",
                UiFactory.TEXT_SECONDARY));

        // Label and colour both come from ScreenOnHelper at build time, and the listener receives
        // the same view.
        final TextView screenOnToggle = UiFactory.createText(
                context, ScreenOnHelper.getScreenOnLabel(context), 13f, UiFactory.TEXT_PRIMARY);
        screenOnToggle.setGravity(Gravity.CENTER);
        screenOnToggle.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        screenOnToggle.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        screenOnToggle.setTextColor(ScreenOnHelper.isKeepScreenOn(context)
                ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
        screenOnToggle.setOnClickListener(new KeepScreenOnToggle(context, screenOnToggle));
        LinearLayout.LayoutParams screenOnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        screenOnParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(screenOnToggle, screenOnParams);
        layout.addView(UiFactory.createNoteCard(context,
                "只在这一刻到「记录中」且 App 在前台时亮屏；停止记录或退到后台自动交还屏幕。耗电会增加，不需要时关掉。",
                UiFactory.TEXT_SECONDARY));

        final TextView oneTapKeepAlive = UiFactory.createText(
                context, "一键后台保活设置", 13f, UiFactory.TEXT_PRIMARY);
        oneTapKeepAlive.setGravity(Gravity.CENTER);
        oneTapKeepAlive.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        oneTapKeepAlive.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        // The one-tap button's listener gets the same four background views, in battery, location,
        // keep-alive, floating order, so the whole section can be refreshed after each step.
        oneTapKeepAlive.setOnClickListener(new OneTapKeepAliveListener(context, batteryStatus, bgLocationStatus, silentKeepAliveToggle, floatingStatus));
        LinearLayout.LayoutParams oneTapParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oneTapParams.setMargins(0, UiFactory.dp(8f), 0, 0);
        layout.addView(oneTapKeepAlive, oneTapParams);
        layout.addView(UiFactory.createNoteCard(context,
                "每按一次推进一步：静音保活（自动）→ 电池优化白名单（你点允许）→ 悬浮窗（你拨开关）→ 厂商耗电项（带你到那一页手点）。跳完系统页回来再按一次即可继续。", UiFactory.TEXT_SECONDARY));

        layout.addView(UiFactory.createVerticalSpacer(context, 14f));
        TextView close = UiFactory.createText(context, "关闭", 13f, UiFactory.TEXT_PRIMARY);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, UiFactory.dp(10f), 0, UiFactory.dp(10f));
        close.setBackground(UiFactory.roundedBox(
                UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        // The close button only dismisses the dialog.
        close.setOnClickListener(new DialogDismissListener3(dialog));
        layout.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The layout is wrapped in a ScrollView so every section stays reachable when the content
        // is taller than the window. The scroll view uses the same 16dp rounded card background as
        // the layout.
        ScrollView scrollView = UiFactory.createScroll(context);
        scrollView.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16f));
        scrollView.addView(layout);
        dialog.setContentView(scrollView);
        // The window is adjusted only after show(). The background and layout changes below are
        // applied to the window that is already showing.
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background keeps the default dialog frame from being drawn
            // around the rounded card.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 86% of the screen width, capped at 340dp; height is 82% of the screen
            // height. Example: on a 1080x2400 px screen at density 3, width is 928 px (below 340dp
            // = 1020 px, so it stays 928) and height is 1968 px.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.86f);
            int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.82f);
            window.setLayout(Math.min(width, UiFactory.dp(340f)), height);
        }
    }
}
