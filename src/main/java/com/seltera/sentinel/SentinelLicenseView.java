/*
 * Drives the license tab, built in code as three stacked full-screen layers inside one
 * FrameLayout: the main scroll page, the payment page and the recovery/transfer page. The main
 * page shows the local key and status (refresh), takes a plan choice (refreshPlans) and starts an
 * order; showOrder fills the payment page, and pollOrder and scheduleNextPoll then query the order
 * on mainHandler until it is paid, fails or expires. The recovery page is never edited in place:
 * every action writes its draft and message fields and then calls refreshRecovery, which rebuilds
 * the whole page from them. All network work goes through ActivationHelper, and results reach the
 * app through MainActivity callbacks such as refreshAll and doRecover. show2 must run before the tab
 * is seen, and hide stops polling and closes both sub-pages.
 */
package com.seltera.sentinel;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「授权」标签页 —— 纯自绘 View 体系。
 *   - 本机密钥：立即联网认证 / 解绑本机 / 保存手机号
 *   - 找回 / 转移：配对码转移、密钥激活、订单号找回、按手机号查询
 *   - 购买授权：选套餐 → 下单 → 扫码支付页展示二维码并查询支付结果
 *   - 二级按钮：复制授权信息 / 清除本机授权
 */
public final class SentinelLicenseView {

    /**
     * Owning activity; it is the context for every view and ActivationHelper call, and it receives
     * results through doSavePhone, doClearLicense, doExportLicense, doRecover and refreshAll.
     */
    final MainActivity activity;
    /**
     * Top-level container handed out by getRootView; the main scroll page is added first and the
     * two panels later, so the panels draw above it; it stays GONE until show2.
     */
    private final FrameLayout rootLayer;
    /**
     * Full-screen payment page, hidden until showOrder loads an order and hidden again by
     * hidePayment.
     */
    final FrameLayout paymentPanel;
    /**
     * Full-screen recovery/transfer page; its content is rebuilt by refreshRecovery before each
     * openTransfer shows it.
     */
    private final FrameLayout recoveryPanel;
    /**
     * Created once in the constructor; refreshRecovery empties it and adds every section again.
     */
    private final LinearLayout recoveryContent;   // 找回/转移页正文，动态重绘

    // 主页控件
    private final TextView pairStatusView;
    /**
     * Despite its name, refresh writes the local license key here, or a "not activated" label when
     * there is none.
     */
    private final TextView planTitle;
    private final TextView planDesc;
    /**
     * Large price line on the payment page, set by showOrder from the server's price text or from
     * the formatted price.
     */
    private final TextView amountText;
    /**
     * Despite its name, refresh writes the license state description here, under the status title.
     */
    private final TextView amountHint;
    /**
     * Shared result line under the key card, used by showOrderMessage for order creation,
     * authentication and unbind results alike.
     */
    private final TextView orderError;

    /**
     * Shown only while a key exists (see refresh).
     */
    private final TextView activateButton;   // 立即联网认证
    /**
     * Label and colours come from updateBuyButton, which never disables it, so createOrder checks
     * the pay mode again on tap.
     */
    private final TextView qrButton;         // 下单支付 / 禁用态
    /**
     * Shown only while a key exists; opens a confirmation dialog before any clearing.
     */
    private final TextView clearButton;
    /**
     * Shown only while a key exists; the release happens only after the dialog is confirmed.
     */
    private final TextView unbindButton;     // 解绑本机

    /**
     * Chip container for the plans, rebuilt in full by refreshPlans whenever the selection or
     * PLANS changes.
     */
    private final UiFactory.Flow planList;
    /**
     * Prefilled with the saved phone by show2; nothing in this class reads it back, and the save
     * button hands off to activity.doSavePhone.
     */
    final EditText phoneInput;

    /** 套餐表：id、显示名、价格（分）。 */
    String[][] PLANS = {
            {"m1",   "1 个月", "6800"},
            {"m3",   "3 个月", "15800"},
            {"y12",  "12 个月", "49800"},
            {"y24",  "24 个月", "79800"},
            {"perp", "永久", "128000"},
    };
    /**
     * Must be one of the ids in PLANS; only chip taps change it, and it is sent to createOrder and
     * used by showOrder as the fallback plan id.
     */
    String selectedPlan = "m1";

    // 扫码支付页控件
    private final TextView paymentTitle;
    /**
     * Shows the order number as selectable text, hidden when the server returns none.
     */
    private final TextView orderNoText;
    /**
     * Decoded QR bitmap from the order; set to null and hidden when decoding fails.
     */
    private final ImageView qrImage;
    /**
     * Progress line on the payment page, written by showOrder, pollOrder, scheduleNextPoll and
     * submitPaid.
     */
    final TextView statusText;
    /**
     * Visible only for real-pay orders with a decoded code; resetPayButton restores its label and
     * enabled state.
     */
    final TextView paidButton;
    /**
     * Multi-line instructions under the payment card; its wording depends on which of showOrder's
     * three cases applies.
     */
    private final TextView payHint;

    // —— 支付查询状态 ——
    private String orderNo;
    /**
     * True once the paid submission succeeded; confirmPaid refuses to submit again while it is
     * set, and a terminal status, resetPayButton or hidePayment clears it.
     */
    boolean polling = false;
    /**
     * Main-looper handler for the delayed polls; hidePayment removes every callback on it at once,
     * so anything else posted here would be dropped on close as well.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero means no order is loaded, and pollOrder skips its expiry check in that case.
     */
    long expireAt = 0;            // 订单过期时间（毫秒；服务端没给就按 30 分钟算）
    /**
     * Start of the current polling window; scheduleNextPoll polls fast for the first two minutes
     * after it and slowly after that.
     */
    private long lastPollAt = 0;
    /**
     * Overwritten with the saved phone each time openTransfer runs.
     */
    private String phone = "";   // 找回页里查询和订单找回共用的手机号

    // 配对码转移
    String pairCode = "";
    // 找回页输入草稿：换页重绘时保留未提交的订单号和本机生成的配对码
    String orderInput = "";
    /**
     * Null means no code is on screen; hideRecovery clears it, so a code is never shown again
     * after the page is reopened.
     */
    String newPairCode = null;
    /**
     * Result of redeeming an incoming code (verifyPairCode), separate from pairMsg, which reports
     * code generation.
     */
    String pairStatus = "";
    /**
     * Colour that goes with pairStatus: warning for bad input, accent while waiting, good or bad
     * for the outcome.
     */
    int pairStatusColor = UiFactory.TEXT_SECONDARY;
    /**
     * Empty once a code has been generated; holds the error text if generation fails.
     */
    String pairMsg = "";            // 本机配对码生成结果
    int pairMsgColor = UiFactory.TEXT_SECONDARY;
    /**
     * Result of the order-number recovery (findLicense), drawn under that section.
     */
    String transferMsg = "";
    int transferMsgColor = UiFactory.TEXT_SECONDARY;
    /**
     * Progress or error text for the phone query; cleared when a list arrives.
     */
    String queryMsg = "";
    /**
     * Null or empty means no result rows are drawn; set by queryPhone's callbacks and cleared by
     * hideRecovery.
     */
    JSONArray queryResults = null;

    // 用密钥激活
    String activationCode = "";
    /**
     * Result of key activation, drawn under the activate section with activationMsgColor.
     */
    String activationMsg = "";
    int activationMsgColor = UiFactory.TEXT_SECONDARY;

    /**
     * Builds every view once and wires each button to its method; the status texts stay empty
     * until refresh runs from show2, while the plan chips are filled at the end through
     * refreshPlans.
     */
    public SentinelLicenseView(MainActivity activity) {
        this.activity = activity;

        rootLayer = new FrameLayout(activity);
        rootLayer.setBackgroundColor(UiFactory.BG_DARKEST);
        // The tab starts hidden; show2 makes it visible after refreshing its content.
        rootLayer.setVisibility(View.GONE);

        LinearLayout content;
        {
            ScrollView sv = new ScrollView(activity);
            // Stretches the content to at least the screen height when it is shorter than the
            // viewport.
            sv.setFillViewport(true);
            content = UiFactory.createVerticalLayout(activity);
            content.setPadding(UiFactory.dp(16), UiFactory.dp(14), UiFactory.dp(16), UiFactory.dp(16));
            sv.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rootLayer.addView(sv, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // 标题行
        {
            LinearLayout row = UiFactory.createRow(activity);
            TextView title = UiFactory.createText(activity, "授权", 19, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(title);
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The help button is added only when UiFactory.showExtras is set; otherwise the title
            // row holds just the title and the close button.
            if (UiFactory.showExtras) {
                TextView helpButton = UiFactory.createText(activity, "本页说明", 12, UiFactory.ACCENT);
                UiFactory.boldify(helpButton);
                helpButton.setGravity(Gravity.CENTER);
                helpButton.setPadding(UiFactory.dp(10), UiFactory.dp(6), UiFactory.dp(10), UiFactory.dp(6));
                helpButton.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.ACCENT, 0.8f));
                // Opens the shared intro dialog with the title, a list of help lines, and null as
                // the last argument.
                helpButton.setOnClickListener(view -> activity.showIntroDialog("授权", new String[]{
                        "本页只有两件事：确认授权和转移授权",
                        "立即联网认证：点一下，向云端用设备名+手机号确认这台设备的授权；改造前已经付过款、或换手机后想恢复授权，点它就行，管理员不用任何操作",
                        "下单扫码支付：想新开通或续期时，自动弹出二维码，微信/支付宝/银行卡都扫这一张；扫完点「我已完成支付」，管理员核对到账就会自动激活",
                        "同一手机号找回：换手机或重装后，手机号能找回名下的全部授权",
                        "配对码转移：旧手机点「打开找回/转移」出 6 位配对码，新手机输入即可把授权直接转过来",
                        "设备名+订单号找回：旧机也找不着了（卸机清数据等），拿付款备注里的设备名和订单号找回",
                        "复制授权信息：把设备名、手机号、密钥和原因整理好复制，发给管理员用",
                        "软件升级后只要登录过一次，本机就会自动领回授权——升级不需要重新下单",
                }, null));
                row.addView(helpButton);
            }
            TextView closeBtn = UiFactory.createText(activity, "关闭", 12.5f, UiFactory.TEXT_PRIMARY);
            closeBtn.setGravity(Gravity.CENTER);
            closeBtn.setPadding(UiFactory.dp(14), UiFactory.dp(5), UiFactory.dp(14), UiFactory.dp(5));
            closeBtn.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.8f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(UiFactory.dp(8), 0, 0, 0);
            closeBtn.setLayoutParams(lp);
            // Close goes through hide(), which also stops polling and closes both sub-pages, not
            // only the main layer.
            closeBtn.setOnClickListener(view -> hide());
            row.addView(closeBtn);
            content.addView(row);
        }
        content.addView(UiFactory.createVerticalSpacer(activity, 14));

        // 授权摘要（状态标题 + 说明）
        {
            LinearLayout summary = UiFactory.createCard(activity);
            // Text and colour are set by refresh from the state title and statusColor.
            pairStatusView = UiFactory.createText(activity, "", 21, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(pairStatusView);
            summary.addView(pairStatusView);
            amountHint = UiFactory.createText(activity, "",
                    12.5f, UiFactory.TEXT_SECONDARY);
            amountHint.setLineSpacing(0f, 1.3f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, UiFactory.dp(7), 0, 0);
            amountHint.setLayoutParams(lp);
            summary.addView(amountHint);
            content.addView(summary);
        }

        // 本机授权信息（密钥 / 设备信息）
        content.addView(UiFactory.createSectionTitle(activity, "本机密钥"));
        {
            LinearLayout licCard = UiFactory.createCard(activity);
            // Monospace so the key shown here by refresh lines up character by character.
            planTitle = UiFactory.createMonoText(activity, "", 15, UiFactory.ACCENT);
            UiFactory.boldify(planTitle);
            licCard.addView(planTitle);
            planDesc = UiFactory.createText(activity, "",
                    11.5f, UiFactory.TEXT_SECONDARY);
            planDesc.setLineSpacing(0f, 1.3f);
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descLp.setMargins(0, UiFactory.dp(7), 0, 0);
            planDesc.setLayoutParams(descLp);
            licCard.addView(planDesc);

            // 主按钮行：立即联网认证（主） + 解绑本机（次）
            LinearLayout activateRow = UiFactory.createRow(activity);
            activateButton = UiFactory.createText(activity, "立即联网认证",
                    13.0f, 0xFFFFFFFF);
            UiFactory.boldify(activateButton);
            activateButton.setGravity(Gravity.CENTER);
            activateButton.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
            activateButton.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999));
            activateButton.setOnClickListener(view -> authenticate());
            // Weights 1.3 against 1 give the activate button 1.3 of 2.3 shares of the row width,
            // with the unbind button's 8dp margin taken out first.
            activateRow.addView(activateButton, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f));
            // 解绑本机 —— 把密钥从云端释放
            unbindButton = UiFactory.createText(activity, "解绑本机",
                    13.0f, UiFactory.TEXT_PRIMARY);
            unbindButton.setGravity(Gravity.CENTER);
            unbindButton.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
            unbindButton.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.WARN, 0.9f));
            unbindButton.setOnClickListener(view -> showUnbindDialog());
            LinearLayout.LayoutParams unbindLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            unbindLp.setMargins(UiFactory.dp(8), 0, 0, 0);
            unbindButton.setLayoutParams(unbindLp);
            activateRow.addView(unbindButton);
            LinearLayout.LayoutParams arLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            arLp.setMargins(0, UiFactory.dp(10), 0, 0);
            activateRow.setLayoutParams(arLp);
            licCard.addView(activateRow);

            // 手机号 + 保存
            LinearLayout phoneRow = UiFactory.createRow(activity);
            phoneInput = UiFactory.createInput(activity,
                    "手机号（填了才能在换手机后凭订单找回）", InputType.TYPE_CLASS_PHONE);
            phoneInput.setTextSize(13);
            phoneRow.addView(phoneInput, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView savePhoneButton = UiFactory.createText(activity, "保存", 13, UiFactory.TEXT_PRIMARY);
            savePhoneButton.setGravity(Gravity.CENTER);
            savePhoneButton.setPadding(UiFactory.dp(14), UiFactory.dp(8), UiFactory.dp(14), UiFactory.dp(8));
            savePhoneButton.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.5f));
            // Saving the phone is handled by the activity, which can read phoneInput because the
            // field is package-private.
            savePhoneButton.setOnClickListener(v -> activity.doSavePhone());
            LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            spLp.setMargins(UiFactory.dp(8), 0, 0, 0);
            savePhoneButton.setLayoutParams(spLp);
            phoneRow.addView(savePhoneButton);
            LinearLayout.LayoutParams prLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            prLp.setMargins(0, UiFactory.dp(10), 0, 0);
            phoneRow.setLayoutParams(prLp);
            licCard.addView(phoneRow);

            // 操作结果提示（下单、联网认证、解绑等）；没有消息时隐藏
            orderError = UiFactory.createText(activity, "", 12, UiFactory.TEXT_SECONDARY);
            orderError.setLineSpacing(0f, 1.3f);
            // Hidden until showOrderMessage gets a non-empty message.
            orderError.setVisibility(View.GONE);
            // Selectable so long error messages can be copied.
            orderError.setTextIsSelectable(true);
            LinearLayout.LayoutParams oeLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            oeLp.setMargins(0, UiFactory.dp(10), 0, 0);
            orderError.setLayoutParams(oeLp);
            licCard.addView(orderError);
            content.addView(licCard);
        }

        // 找回 / 转移授权（任何状态都给入口，没授权也能找回）
        content.addView(UiFactory.createSectionTitle(activity, "找回 / 转移授权"));
        {
            LinearLayout card = UiFactory.createCard(activity);
            TextView note = UiFactory.createText(activity,
                    "换手机、卸载重装、恢复出厂之后，原来买的授权不用重新买。同一台手机重装通常会自动恢复；换了手机可以拿旧机上的配对码转过来。",
                    11.5f, UiFactory.TEXT_SECONDARY);
            note.setLineSpacing(0f, 1.3f);
            card.addView(note);
            TextView findBtn = UiFactory.createText(activity,
                    "打开找回 / 转移", 14.0f, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(findBtn);
            findBtn.setGravity(Gravity.CENTER);
            findBtn.setPadding(0, UiFactory.dp(11), 0, UiFactory.dp(11));
            findBtn.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.ACCENT, 0.8f));
            // Rebuilds the recovery page from its fields and then shows it above the main page.
            findBtn.setOnClickListener(view -> openTransfer());
            LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fLp.setMargins(0, UiFactory.dp(10), 0, 0);
            findBtn.setLayoutParams(fLp);
            card.addView(findBtn);
            content.addView(card);
        }

        // 购买授权 —— 扫码支付
        content.addView(UiFactory.createSectionTitle(activity, "购买授权"));
        {
            LinearLayout card = UiFactory.createCard(activity);
            // Filled by refreshPlans at the end of the constructor and again after every chip tap
            // or pay-config fetch.
            planList = UiFactory.createFlow(activity);
            card.addView(planList);

            // 主按钮
            qrButton = UiFactory.createText(activity, "生成支付二维码", 14, 0xFFFFFFFF);
            UiFactory.boldify(qrButton);
            qrButton.setGravity(Gravity.CENTER);
            qrButton.setPadding(0, UiFactory.dp(12), 0, UiFactory.dp(12));
            qrButton.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999));
            // Always clickable; createOrder itself rejects the off pay mode.
            qrButton.setOnClickListener(view -> createOrder());
            LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            qLp.setMargins(0, UiFactory.dp(12), 0, 0);
            qrButton.setLayoutParams(qLp);
            card.addView(qrButton);
            content.addView(card);
        }

        // 辅助操作
        content.addView(UiFactory.createVerticalSpacer(activity, 14));
        {
            LinearLayout row = UiFactory.createRow(activity);
            TextView exportBtn = UiFactory.createText(activity, "复制授权信息", 12.5f, UiFactory.TEXT_PRIMARY);
            exportBtn.setGravity(Gravity.CENTER);
            exportBtn.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
            exportBtn.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.5f));
            // Export is left to the activity; this class only places the button.
            exportBtn.setOnClickListener(view -> activity.doExportLicense());
            row.addView(exportBtn, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            clearButton = UiFactory.createText(activity, "清除本机授权", 12.5f, UiFactory.BAD);
            clearButton.setGravity(Gravity.CENTER);
            clearButton.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
            clearButton.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BAD, 0.7f));
            LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            cbLp.setMargins(UiFactory.dp(8), 0, 0, 0);
            clearButton.setLayoutParams(cbLp);
            // Clearing happens only after the dialog is confirmed.
            clearButton.setOnClickListener(view -> showClearDialog());
            row.addView(clearButton);
            content.addView(row);
        }


        // 底部文案
        {
            TextView hint = UiFactory.createText(activity,
                    "用不了的时候点「复制授权信息」发过来即可定位 —— 里面含密钥、设备码、当前状态、具体原因和上次联网时间。",
                    11f, UiFactory.TEXT_SECONDARY);
            hint.setLineSpacing(0f, 1.3f);
            LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hLp.setMargins(0, UiFactory.dp(10), 0, 0);
            hint.setLayoutParams(hLp);
            content.addView(hint);
        }

        // ===================== 扫码支付全屏页 =====================
        paymentPanel = new FrameLayout(activity);
        paymentPanel.setBackgroundColor(UiFactory.BG_DARKEST);
        paymentPanel.setVisibility(View.GONE);
        LinearLayout payContent = UiFactory.createVerticalLayout(activity);
        payContent.setPadding(UiFactory.dp(16), UiFactory.dp(14), UiFactory.dp(16), UiFactory.dp(16));
        paymentPanel.addView(payContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        {
            LinearLayout row = UiFactory.createRow(activity);
            paymentTitle = UiFactory.createText(activity, "扫码支付", 19, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(paymentTitle);
            row.addView(paymentTitle, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView closeBtn = UiFactory.createText(activity, "关闭", 12.5f, UiFactory.TEXT_PRIMARY);
            closeBtn.setGravity(Gravity.CENTER);
            closeBtn.setPadding(UiFactory.dp(14), UiFactory.dp(5), UiFactory.dp(14), UiFactory.dp(5));
            closeBtn.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.8f));
            // Closing through hidePayment also cancels pending polls and forgets the order number.
            closeBtn.setOnClickListener(v -> hidePayment());
            row.addView(closeBtn);
            payContent.addView(row);
        }
        payContent.addView(UiFactory.createVerticalSpacer(activity, 14));

        {
            LinearLayout card = UiFactory.createCard(activity);

            amountText = UiFactory.createText(activity, "", 26, UiFactory.ACCENT);
            UiFactory.boldify(amountText);
            amountText.setGravity(Gravity.CENTER);
            card.addView(amountText);

            // 扫码内容二维码
            qrImage = new ImageView(activity);
            qrImage.setAdjustViewBounds(true);
            qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qrImage.setBackgroundColor(0xFFFFFFFF);
            LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(
                    UiFactory.dp(240), UiFactory.dp(240));
            qrLp.gravity = Gravity.CENTER_HORIZONTAL;
            qrLp.setMargins(0, UiFactory.dp(14), 0, 0);
            qrImage.setLayoutParams(qrLp);
            card.addView(qrImage);

            orderNoText = UiFactory.createText(activity, "", 12.5f, UiFactory.TEXT_PRIMARY);
            orderNoText.setGravity(Gravity.CENTER);
            // Selectable so the order number can be long-pressed and copied for the payment note.
            orderNoText.setTextIsSelectable(true);
            LinearLayout.LayoutParams orderNoParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            orderNoParams.setMargins(0, UiFactory.dp(12), 0, 0);
            orderNoText.setLayoutParams(orderNoParams);
            card.addView(orderNoText);

            statusText = UiFactory.createText(activity, "", 13, UiFactory.TEXT_SECONDARY);
            statusText.setGravity(Gravity.CENTER);
            statusText.setLineSpacing(0f, 1.3f);
            LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            stLp.setMargins(0, UiFactory.dp(14), 0, 0);
            statusText.setLayoutParams(stLp);
            card.addView(statusText);

            paidButton = UiFactory.createText(activity, "我已完成支付", 14, 0xFFFFFFFF);
            UiFactory.boldify(paidButton);
            paidButton.setGravity(Gravity.CENTER);
            paidButton.setPadding(0, UiFactory.dp(12), 0, UiFactory.dp(12));
            paidButton.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999));
            // confirmPaid ignores the tap while polling or when no order is loaded.
            paidButton.setOnClickListener(view -> confirmPaid());
            LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pbLp.setMargins(0, UiFactory.dp(12), 0, 0);
            paidButton.setLayoutParams(pbLp);
            card.addView(paidButton);

            payContent.addView(card);
        }

        payHint = UiFactory.createText(activity, "", 11.5f, UiFactory.TEXT_SECONDARY);
        payHint.setLineSpacing(0f, 1.3f);
        LinearLayout.LayoutParams phLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        phLp.setMargins(0, UiFactory.dp(12), 0, 0);
        payHint.setLayoutParams(phLp);
        payContent.addView(payHint);

        // Added after the main scroll page so it draws above it; showOrder also calls bringToFront
        // so it sits above the recovery page.
        rootLayer.addView(paymentPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ===================== 找回 / 转移全屏页 =====================
        recoveryPanel = new FrameLayout(activity);
        recoveryPanel.setBackgroundColor(UiFactory.BG_DARKEST);
        recoveryPanel.setVisibility(View.GONE);
        {
            ScrollView sv = new ScrollView(activity);
            sv.setFillViewport(true);
            // Only the container is created here; its children come from refreshRecovery.
            recoveryContent = UiFactory.createVerticalLayout(activity);
            recoveryContent.setPadding(UiFactory.dp(16), UiFactory.dp(14), UiFactory.dp(16), UiFactory.dp(16));
            sv.addView(recoveryContent);
            recoveryPanel.addView(sv, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        rootLayer.addView(recoveryPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Fills the plan chips now so the buy card is not empty before the pay config arrives.
        refreshPlans();
    }

    /**
     * Small grey or coloured note with the page's 1.3 line spacing, used for the status lines
     * under each recovery section.
     */
    private TextView smallNote(Context context, String message, int color) {
        TextView text = UiFactory.createText(context, message, 11.5f, color);
        text.setLineSpacing(0f, 1.3f);
        return text;
    }

    /**
     * Linear search over PLANS; an id that is not listed comes back unchanged, for example "q6"
     * returns "q6".
     */
    private String planLabel(String plan) {
        for (String[] row : PLANS) {
            if (row[0].equals(plan)) return row[1];
        }
        return plan;
    }

    /** 查询一次订单状态；订单已过期就不再查。 */
    final void pollOrder() {
        // Nothing to query when no order is loaded, for example after hidePayment has set orderNo
        // to null.
        if (orderNo == null || orderNo.isEmpty()) return;
        // An expireAt of zero means no order time is known, so only a positive, passed deadline
        // stops the query here.
        if (expireAt > 0 && System.currentTimeMillis() > expireAt) {
            statusText.setText("订单已超时。请关闭后重新下单（不会重复扣款）。");
            statusText.setTextColor(UiFactory.BAD);
            return;
        }
        // Each result either stops polling or calls scheduleNextPoll, so the poll chain lives only
        // as long as these callbacks keep rescheduling.
        ActivationHelper.checkOrder(activity, orderNo, new PaymentStatusListener(this));
    }

    /** 记下这次开始查询的时间，并立即查一次。 */
    final void restartPolling() {
        // Resetting lastPollAt starts a new fast window, so both a new order and a paid submission
        // get two minutes of 3-second polls.
        if (orderNo != null && !orderNo.isEmpty()) {
            lastPollAt = System.currentTimeMillis();
            pollOrder();
        }
    }

    /** 恢复「我已完成支付」按钮。 */
    final void resetPayButton() {
        // Also clears polling, so confirmPaid accepts the next tap on a freshly loaded order or
        // after a failed submission.
        polling = false;
        paidButton.setEnabled(true);
        paidButton.setText("我已完成支付");
        paidButton.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999));
    }

    /**
     * 安排下一次查询：开始查询后的 2 分钟内每 3 秒一次，之后每 15 秒一次；
     * 间隔不超过订单剩余时间，订单过期后不再查询。
     */
    final void scheduleNextPoll() {
        // Both values read the clock separately; the few milliseconds between the two reads do not
        // matter at these intervals.
        long remain = expireAt - System.currentTimeMillis();
        // For example, 30 seconds after lastPollAt the interval is 3000 ms, and 150 seconds after
        // it the interval is 15000 ms.
        long interval = System.currentTimeMillis() - lastPollAt < 120_000L ? 3000 : 15_000;
        // An expired order ends the chain here with the timeout message instead of posting another
        // poll.
        if (remain <= 0) {
            statusText.setText("订单已超时。请关闭后重新下单（不会重复扣款）。");
            statusText.setTextColor(UiFactory.BAD);
            return;
        }
        // The delay never passes the deadline: with 2000 ms left and a 15000 ms interval, the next
        // poll runs after 2000 ms and then reports the timeout.
        mainHandler.postDelayed(this::pollOrder, Math.min(interval, remain));
    }

    /** 在本机密钥卡片下方显示提示；消息为空时隐藏。 */
    final void showOrderMessage(String message, int color) {
        // A null or empty message hides the line; show2 uses this to clear results left over from
        // an earlier visit.
        if (message == null || message.isEmpty()) {
            orderError.setVisibility(View.GONE);
            return;
        }
        orderError.setText(message);
        orderError.setTextColor(color);
        orderError.setVisibility(View.VISIBLE);
    }


    /** 把订单载入扫码支付页：二维码 + 金额 + 订单号，并开始查询支付结果。 */
    final void showOrder(JSONObject order) {
        // Missing order numbers become an empty string, which hides the number text and makes
        // pollOrder and confirmPaid do nothing.
        orderNo = order.optString(LicenseProtocol.ORDER_NO, "");
        // The server's plan id wins; the locally selected plan is used only when the order has
        // none.
        String planId = order.optString(LicenseProtocol.PLAN_ID, selectedPlan);
        int price = order.optInt(LicenseProtocol.PRICE, 0);
        order.optString(LicenseProtocol.PAY_SUBJECT, "");
        String payType = order.optString(LicenseProtocol.PAY_TYPE, "");

        // Only the MINT pay type counts as a real payment; every other type gets the
        // simulated-payment title, with the server's plan name or planLabel as the suffix.
        paymentTitle.setText(LicenseProtocol.MINT.equals(payType)
                ? "扫码支付 · " + order.optString(LicenseProtocol.PLAN_NAME, planLabel(planId))
                : "模拟支付 · " + order.optString(LicenseProtocol.PLAN_NAME, planLabel(planId)));
        // The server's price text is preferred; otherwise the price in cents is formatted, for
        // example 15800 gives "¥158.00" and a missing price gives "¥0.00".
        amountText.setText(order.optString(LicenseProtocol.PRICE_TEXT, "¥" + formatPrice(String.valueOf(price))));
        String no = orderNo != null ? orderNo : "";
        // An empty number hides the line altogether instead of showing a bare label.
        orderNoText.setText(no.isEmpty() ? "" : ("订单号 " + no + "\n（长按可复制）"));
        orderNoText.setVisibility(no.isEmpty() ? View.GONE : View.VISIBLE);

        // 收款码图片（base64）
        String codeB64 = order.optString(LicenseProtocol.QR_IMAGE, "");
        Bitmap qr = null;
        // Invalid base64 makes Base64.decode throw, which is caught; bytes that are not an image
        // make decodeByteArray return null. Either way qr stays null.
        if (!codeB64.isEmpty()) {
            try {
                byte[] png = Base64.decode(codeB64, Base64.DEFAULT);
                qr = BitmapFactory.decodeByteArray(png, 0, png.length);
            } catch (Throwable t) {
                Log.w("SentinelLicUi", "二维码解码失败：" + t);
            }
        }
        // Setting null clears the previous order's image, so an old code is never shown next to a
        // new order.
        qrImage.setImageBitmap(qr);
        qrImage.setVisibility(qr != null ? View.VISIBLE : View.GONE);

        String qrUrl = order.optString(LicenseProtocol.PAY_URL, "");
        String mark = order.optString(LicenseProtocol.PAYEE, "");
        String hint = order.optString(LicenseProtocol.PAY_HINT, "");
        // Three cases: no decoded image falls back to the pay URL, a MINT order gets the real-pay
        // instructions, and anything else gets the local test notice.
        if (qr == null) {
            // 码图没解码出来 —— 给链接兜底
            payHint.setText("二维码没显示出来。可以把这个链接复制到浏览器打开支付：\n" + qrUrl);
            // Without an image the paid button is hidden, so only polling can pick up the payment.
            paidButton.setVisibility(View.GONE);
        } else if (LicenseProtocol.MINT.equals(payType)) {
            // 真收款码 —— 引导用户扫码付款，付完点确认
            StringBuilder desc = new StringBuilder();
            desc.append("请用微信或支付宝扫这个码付款");
            if (!mark.isEmpty()) desc.append("（收款方：").append(mark).append("）");
            desc.append("。\n\n");
            // The price here comes only from the server's price text; unlike the amount line, it
            // has no formatted fallback.
            desc.append("金额 ").append(order.optString(LicenseProtocol.PRICE_TEXT, "")).append("，");
            desc.append("付款时请把订单号写在备注里，");
            desc.append("这样能更快确认到账。\n\n");
            desc.append("付完点下面的「我已完成支付」，我们核对到账后会把密钥发到这台手机 —— ");
            desc.append("通常几分钟内，晚上可能要等到第二天。\n");
            if (!hint.isEmpty()) {
                desc.append("\n").append(hint).append("\n");
            }
            payHint.setText(desc.toString());
            paidButton.setVisibility(View.VISIBLE);
        } else {
            // In test mode the paid button is hidden too, so the order completes only when polling
            // sees a changed status.
            payHint.setText("【本机调试】服务端当前没有配置收款码，这个码指向一张内部支付页，点一下就当成收到回调 —— 它不会真的收到钱。\n\n" + qrUrl);
            paidButton.setVisibility(View.GONE);
        }

        // EXPIRE_AT is in seconds: 1000 becomes 1,000,000 ms, while 0 or a missing value gives now
        // plus 1,800,000 ms (30 minutes).
        long sec = order.optLong(LicenseProtocol.EXPIRE_AT, 0);
        expireAt = sec > 0 ? sec * 1000L : System.currentTimeMillis() + 30 * 60 * 1000L;
        // 记下这张待确认的订单
        ActivationHelper.savePendingOrder(activity, orderNo, sec);

        // Restores the paid button and clears polling before the new order starts, since it may
        // follow an earlier one in the same session.
        resetPayButton();
        statusText.setText("等待支付…");
        statusText.setTextColor(UiFactory.TEXT_SECONDARY);
        paymentPanel.setVisibility(View.VISIBLE);
        // Brings the panel above the recovery page if both are visible.
        paymentPanel.bringToFront();
        // Starts a fast polling window and queries once right away.
        restartPolling();
    }

    /** 显示找回/转移页：手机号预先填上次保存的那个。 */
    final void openTransfer() {
        // The saved phone replaces whatever was typed into the query or recovery fields on the
        // last visit.
        phone = ActivationHelper.getSavedPhone(activity);
        // The page is rebuilt before it becomes visible, so it never shows stale sections (for
        // example the new-device section after the key is gone).
        refreshRecovery();
        recoveryPanel.setVisibility(View.VISIBLE);
        recoveryPanel.bringToFront();
    }

    /** 状态标题颜色 */
    private static int statusColor(int state) {
        // States 1, 2–6 and anything else map to good, bad, warning or the plain text colour; the
        // grouping is the only thing encoded here.
        switch (state) {
            case 1: return UiFactory.GOOD;
            case 2:
            case 4:
            case 6: return UiFactory.BAD;
            case 3:
            case 5: return UiFactory.WARN;
            default: return UiFactory.TEXT_PRIMARY;
        }
    }

    /** 按支付开关刷新购买按钮：开启=正常可点；调试=可点、标注「本机调试」；关闭=灰显、提示联系客服。 */
    final void updateBuyButton() {
        // Any mode other than OFF or TEST, including an unknown or empty one, gets the normal buy
        // button.
        String mode = ActivationHelper.getPayMode();
        // Off mode only greys the button and changes its label; taps still reach createOrder,
        // which shows the matching message.
        if (LicenseProtocol.OFF.equals(mode)) {
            qrButton.setText("暂未开放购买，请联系客服");
            qrButton.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.8f));
            qrButton.setTextColor(UiFactory.TEXT_SECONDARY);
        } else if (LicenseProtocol.TEST.equals(mode)) {
            qrButton.setText("生成支付二维码（本机调试，不会真收到钱）");
            qrButton.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999));
            qrButton.setTextColor(0xFFFFFFFF);
        } else {
            qrButton.setText("生成支付二维码");
            qrButton.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999));
            qrButton.setTextColor(0xFFFFFFFF);
        }
    }

    /** 给内容块加上外边距的小助手 */
    private void addWithTopMargin(LinearLayout parent, View view, int topDp) {
        // Full-width, wrap-height params with only a top margin, so stacked controls in a card are
        // spaced evenly.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, UiFactory.dp(topDp), 0, 0);
        parent.addView(view, lp);
    }

    /**
     * Rebuilds every chip from PLANS and highlights the one whose id equals selectedPlan, for
     * example "1 个月  ¥68.00" for the first row.
     */
    final void refreshPlans() {
        planList.removeAllViews();
        for (String[] p : PLANS) {
            String id = p[0];
            View chip = UiFactory.createTextPill(activity,
                    p[1] + "  ¥" + formatPrice(p[2]), id.equals(selectedPlan), 12.5f);
            // Each chip captures its own id; tapping it stores the id and rebuilds the list, so
            // the highlight moves without any other state.
            chip.setOnClickListener(v -> {
                selectedPlan = id;
                refreshPlans();
            });
            planList.addView(chip, UiFactory.createMarginParams());
        }
    }

    /** 重绘找回/转移整页。 */
    final void refreshRecovery() {
        // Local copy so the section builders and listeners below use the same activity reference.
        final MainActivity activity = this.activity;
        // Everything is rebuilt from fields; each input is refilled from its draft field, which is
        // written only when that section's button is pressed.
        recoveryContent.removeAllViews();

        // 顶部条：标题 + 关闭
        {
            LinearLayout row = UiFactory.createRow(activity);
            TextView title = UiFactory.createText(activity, "找回 / 转移授权", 19, UiFactory.TEXT_PRIMARY);
            UiFactory.boldify(title);
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView closeBtn = UiFactory.createText(activity, "关闭", 12.5f, UiFactory.TEXT_PRIMARY);
            closeBtn.setGravity(Gravity.CENTER);
            closeBtn.setPadding(UiFactory.dp(14), UiFactory.dp(5), UiFactory.dp(14), UiFactory.dp(5));
            closeBtn.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.8f));
            closeBtn.setOnClickListener(v -> hideRecovery());
            row.addView(closeBtn);
            recoveryContent.addView(row);
        }
        {
            // 说明手机号和配对码各自的作用
            TextView reassure = UiFactory.createText(activity,
                    "手机号是「名字」，用来找到你名下有哪些授权；真正证明你是主人的是旧手机上的 6 位配对码。所以别人知道你的手机号也没用 —— 他拿不出那台旧手机上的码。",
                    11.5f, UiFactory.TEXT_SECONDARY);
            reassure.setLineSpacing(0f, 1.3f);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.setMargins(0, UiFactory.dp(12), 0, 0);
            reassure.setLayoutParams(rp);
            recoveryContent.addView(reassure);
        }

        // Section order is fixed: generating a code (only while a key exists), redeeming a code,
        // activating with a key, finding by order number, then the phone query.
        addNewDeviceSection(activity);
        addTransferCodeSection(activity);
        addActivateSection(activity);
        addFindBySection(activity);
        addRecoverySection(activity);

        recoveryContent.addView(UiFactory.createVerticalSpacer(activity, 14));
        {
            TextView tip = UiFactory.createText(activity,
                    "三条路都走不通时，点上一页的「复制授权信息」发过来，客服在后台可以直接解绑再让你重新激活。",
                    11.0f, UiFactory.TEXT_SECONDARY);
            tip.setLineSpacing(0f, 1.3f);
            recoveryContent.addView(tip);
        }
    }

    /** 按手机号查询名下的授权（只列出，不显示完整密钥） */
    private void addRecoverySection(Context context) {
        // Lists the licenses registered to a phone number, showing masked keys only.
        recoveryContent.addView(UiFactory.createSectionTitle(context, "看看这个手机号名下有哪些授权"));
        LinearLayout card = UiFactory.createCard(context);
        EditText phoneEdit = UiFactory.createInput(context, "手机号", InputType.TYPE_CLASS_PHONE);
        phoneEdit.setTextSize(13);
        // The phone field is shared with the order-number section, since both read from and write
        // to phone.
        phoneEdit.setText(phone);
        addWithTopMargin(card, phoneEdit, 0);

        TextView queryBtn = UiFactory.createText(context, "查询", 13.5f, UiFactory.TEXT_PRIMARY);
        queryBtn.setGravity(Gravity.CENTER);
        queryBtn.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
        queryBtn.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.6f));
        // queryPhone reads this section's field, not the one in the order-number section.
        queryBtn.setOnClickListener(v -> queryPhone(phoneEdit));
        addWithTopMargin(card, queryBtn, 8);

        // Progress or error text sits directly under the button, in grey whatever its content.
        if (!queryMsg.isEmpty()) card.addView(smallNote(context, queryMsg, UiFactory.TEXT_SECONDARY));
        // Rows are drawn only for a non-empty array; an empty result clears queryMsg and adds
        // nothing below the button.
        if (queryResults != null && queryResults.length() > 0) {
            for (int i = 0; i < queryResults.length(); i++) {
                JSONObject item = queryResults.optJSONObject(i);
                // Entries that are not JSON objects are skipped without a placeholder.
                if (item == null) continue;
                LinearLayout row = UiFactory.createVerticalLayout(context);
                row.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.5f));
                int inset = UiFactory.dp(9);
                row.setPadding(inset, inset, inset, inset);
                TextView key = UiFactory.createText(context, item.optString(LicenseProtocol.MASKED_KEY),
                        13.5f, UiFactory.TEXT_PRIMARY);
                key.setTypeface(Typeface.MONOSPACE);
                row.addView(key);
                // Seconds since the epoch; the local name hides the field of the same name. For
                // example 0 or 4294967295 both read as "永久", while any other value goes through
                // formatDate.
                long expireAt = item.optLong(LicenseProtocol.VALID_UNTIL, 0);
                String left = item.optString(LicenseProtocol.REMAIN_TEXT, "");
                // 0 或超出 32 位秒数表示永久
                TextView validity = UiFactory.createText(context,
                        item.optString(LicenseProtocol.PLAN_NAME) + " · 有效至 "
                                + (expireAt != 0 && expireAt < 4294967295L ? formatDate(expireAt) : "永久")
                                + (left.isEmpty() ? "" : "（剩 " + left + "）"),
                        11.5f, UiFactory.TEXT_SECONDARY);
                validity.setLineSpacing(0f, 1.3f);
                row.addView(validity);
                row.addView(UiFactory.createText(context,
                        "当前绑在：" + item.optString(LicenseProtocol.BOUND_DEVICE),
                        11.5f, UiFactory.TEXT_SECONDARY));
                addWithTopMargin(card, row, 6);
            }
            // The explanation is added only under a non-empty list.
            card.addView(smallNote(context,
                    "这里只显示授权，不显示完整密钥 —— 手机号谁都有可能知道，不能凭它把授权取走。要转移请用上面的配对码。",
                    UiFactory.TEXT_SECONDARY));
        }
        recoveryContent.addView(card);
    }

    /** 旧设备已经解绑 → 直接用密钥激活本机。 */
    private void addActivateSection(Context context) {
        // Activates this phone with a key typed by hand, for when the old device has already
        // released it.
        recoveryContent.addView(UiFactory.createSectionTitle(context, "旧设备已经解绑，用密钥激活"));
        LinearLayout card = UiFactory.createCard(context);
        card.addView(UiFactory.createNoteCard(context,
                "先在旧手机的「授权」页点「解绑本机」，再把它的密钥填到这里。密钥在旧手机「本机密钥」那一行，形如 NWO2-XXXX-XXXX-XXXX-XXXX。",
                UiFactory.TEXT_SECONDARY));
        // Suggestions are turned off so the keyboard does not alter the key as it is typed.
        EditText keyEdit = UiFactory.createInput(context,
                "NWO2-XXXX-XXXX-XXXX-XXXX", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyEdit.setSingleLine(true);
        keyEdit.setTextSize(15);
        keyEdit.setTypeface(Typeface.MONOSPACE);
        // Refilled from activationCode, which activateKey stores on every submit attempt, even an
        // empty one.
        keyEdit.setText(activationCode);
        addWithTopMargin(card, keyEdit, 10);

        TextView submitBtn = UiFactory.createText(context,
                "用它激活这台手机", 14.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(submitBtn);
        submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setPadding(0, UiFactory.dp(11), 0, UiFactory.dp(11));
        submitBtn.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.ACCENT, 0.8f));
        // activateKey reads and trims this field.
        submitBtn.setOnClickListener(v -> activateKey(keyEdit));
        addWithTopMargin(card, submitBtn, 10);

        if (!activationMsg.isEmpty()) card.addView(smallNote(context, activationMsg, activationMsgColor));
        recoveryContent.addView(card);
    }

    /** 旧手机已经不在：订单号 + 下单时的手机号找回 */
    private void addFindBySection(Context context) {
        // Recovers a license with the order number plus the phone number used for that order.
        recoveryContent.addView(UiFactory.createSectionTitle(context, "旧手机已经不在，用订单号找回"));
        LinearLayout card = UiFactory.createCard(context);
        card.addView(UiFactory.createNoteCard(context,
                "订单号在付款备注里，形如 NW20260920123456ABCDEF 的一长串；手机号要填下单时填的那一个 —— 两个都对得上才放行。",
                UiFactory.TEXT_SECONDARY));
        EditText orderEdit = UiFactory.createInput(context,
                "订单号", InputType.TYPE_CLASS_TEXT);
        orderEdit.setSingleLine(true);
        orderEdit.setTextSize(15);
        // Refilled from orderInput, which findLicense stores before checking it.
        orderEdit.setText(orderInput);
        addWithTopMargin(card, orderEdit, 10);

        EditText phoneEdit = UiFactory.createInput(context,
                "下单时填的手机号", InputType.TYPE_CLASS_PHONE);
        phoneEdit.setTextSize(13);
        phoneEdit.setText(phone);
        addWithTopMargin(card, phoneEdit, 8);

        TextView submitBtn = UiFactory.createText(context,
                "用它找回", 14.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(submitBtn);
        submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setPadding(0, UiFactory.dp(11), 0, UiFactory.dp(11));
        submitBtn.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.ACCENT, 0.8f));
        // findLicense reads both fields and stores them as drafts before any check.
        submitBtn.setOnClickListener(v -> findLicense(orderEdit, phoneEdit));
        addWithTopMargin(card, submitBtn, 10);

        if (!transferMsg.isEmpty()) card.addView(smallNote(context, transferMsg, transferMsgColor));
        recoveryContent.addView(card);
    }

    /** 输入旧手机生成的配对码，把授权转到本机 */
    private void addTransferCodeSection(Context context) {
        recoveryContent.addView(UiFactory.createSectionTitle(context, "用旧手机的配对码转过来"));
        LinearLayout card = UiFactory.createCard(context);
        card.addView(UiFactory.createNoteCard(context,
                "在旧手机上打开「授权」页 → 点「打开找回 / 转移」→ 生成配对码，会显示 6 位数字。",
                UiFactory.TEXT_SECONDARY));
        // The number keyboard only suggests digits; verifyPairCode still strips any non-digit
        // characters itself.
        EditText codeEdit = UiFactory.createInput(context,
                "6 位数字", InputType.TYPE_CLASS_NUMBER);
        codeEdit.setTextSize(16);
        // Refilled from pairCode, which holds the digits from the last submit attempt.
        codeEdit.setText(pairCode);
        addWithTopMargin(card, codeEdit, 10);

        TextView submitBtn = UiFactory.createText(context,
                "转到这台手机", 14.0f, 0xFFFFFFFF);
        UiFactory.boldify(submitBtn);
        submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setPadding(0, UiFactory.dp(12), 0, UiFactory.dp(12));
        submitBtn.setBackground(UiFactory.solidRound(UiFactory.ACCENT, 999));
        // verifyPairCode checks the length locally before anything is sent.
        submitBtn.setOnClickListener(v -> verifyPairCode(codeEdit));
        addWithTopMargin(card, submitBtn, 10);

        if (!pairStatus.isEmpty()) card.addView(smallNote(context, pairStatus, pairStatusColor));
        recoveryContent.addView(card);
    }

    /** 本机有密钥才显示：生成配对码转给新手机。 */
    private void addNewDeviceSection(Context context) {
        // An empty local key leaves this whole section out, since there would be nothing to
        // transfer.
        if (LicenseManager.getLicenseKey(activity).isEmpty()) return;
        recoveryContent.addView(UiFactory.createSectionTitle(context, "把这台手机的授权转到新手机"));
        LinearLayout card = UiFactory.createCard(context);
        // A generated code is shown large and selectable in place of the instruction note.
        if (newPairCode != null) {
            TextView codeText = UiFactory.createText(context, newPairCode,
                    32.0f, UiFactory.ACCENT);
            UiFactory.boldify(codeText);
            codeText.setGravity(Gravity.CENTER);
            codeText.setTextIsSelectable(true);
            card.addView(codeText);
            card.addView(smallNote(context,
                    "在新手机上打开这一页，把它填进「配对码」那一栏。10 分钟内有效，用过或过期后需要重新生成。",
                    UiFactory.GOOD));
        } else {
            card.addView(UiFactory.createNoteCard(context,
                    "换手机时：先在这台旧手机上生成一个 6 位配对码，再到新手机上把它输进去，授权就转过来了。",
                    UiFactory.TEXT_SECONDARY));
        }
        // The label switches to "regenerate" once a code is on screen; both labels call
        // generatePairCode.
        TextView newPairBtn = UiFactory.createText(context,
                newPairCode != null ? "重新生成配对码" : "生成配对码", 14.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(newPairBtn);
        newPairBtn.setGravity(Gravity.CENTER);
        newPairBtn.setPadding(0, UiFactory.dp(11), 0, UiFactory.dp(11));
        newPairBtn.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.ACCENT, 0.8f));
        newPairBtn.setOnClickListener(v -> generatePairCode());
        addWithTopMargin(card, newPairBtn, 10);
        // Generation progress or error appears under the button in pairMsgColor.
        if (!pairMsg.isEmpty()) card.addView(smallNote(context, pairMsg, pairMsgColor));
        recoveryContent.addView(card);
    }

    /** 提交「已完成支付」，等待核对到账。 */
    private void submitPaid() {
        // Disabled before the async call so a second tap cannot submit twice while the request is
        // out.
        paidButton.setEnabled(false);
        paidButton.setText("提交中…");
        // Submits the current order number with an empty string as the second value.
        ActivationHelper.submitPaid(activity, orderNo, "", new PaymentSubmitCallback(this));
    }

    /** 关闭支付页并停止查询。 */
    final void hidePayment() {
        // Passing null removes every pending callback and message on the handler, which ends the
        // delayed poll chain.
        mainHandler.removeCallbacksAndMessages(null);
        // With orderNo null, any later pollOrder returns at once and confirmPaid does nothing.
        orderNo = null;
        polling = false;
        paymentPanel.setVisibility(View.GONE);
    }

    /**
     * Drops the shown pair code and query results; the drafts and the other message fields stay
     * for the next visit.
     */
    final void hideRecovery() {
        recoveryPanel.setVisibility(View.GONE);
        newPairCode = null;
        queryResults = null;
    }

    /** 清除本机授权（二次确认）：只清本机，密钥仍绑在这台设备上。 */
    final void showClearDialog() {
        // Confirmation dialog; only the positive button reaches activity.doClearLicense, and
        // cancel just closes it.
        new AlertDialog.Builder(activity)
                .setTitle("清除本机授权")
                .setMessage("清除后「双网对比」「网络测试」「AI 诊断」会立刻锁上。\n\n"
                        + "注意：这只会清本机，不会把密钥从云端释放 —— 密钥仍绑在这台设备上。\n\n"
                        + "清除后本机没有手输密钥的入口，要恢复使用需要重新走一次「购买授权」。")
                .setPositiveButton("确认清除", (d, w) -> activity.doClearLicense())
                .setNegativeButton("取消", null)
                .show();
    }

    /** 解绑本机（二次确认）：本机失去授权，密钥在云端被释放。 */
    final void showUnbindDialog() {
        // Confirmation dialog; only the positive button calls unbindDevice.
        new AlertDialog.Builder(activity)
                .setTitle("解绑本机")
                .setMessage("解绑后本机立刻失去授权，密钥在云端被释放（不再占用任何设备）。\n\n"
                        + "要注意：本机没有手输密钥的入口，解绑后没法自己激活回来 —— 要恢复使用，需要重新走一次「购买授权」。\n\n"
                        + "只想让本机停用、保留密钥的绑定关系，请用「清除本机授权」。")
                .setPositiveButton("确认解绑", (d, w) -> unbindDevice())
                .setNegativeButton("取消", null)
                .show();
    }

    /** 复制到剪贴板并提示。 */
    final void copyToClipboard(String label, String text) {
        // A null clipboard service returns without any toast; any exception while copying shows
        // the failure toast instead.
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) return;
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(activity, "已复制" + label, Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(activity, "复制失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The pay mode is checked again here because the buy button stays clickable in off mode.
     */
    final void createOrder() {
        if (LicenseProtocol.OFF.equals(ActivationHelper.getPayMode())) {
            showOrderMessage("当前未开放购买，请联系客服。", UiFactory.WARN);
            return;
        }
        // The progress line stays until showOrder opens the payment page or an error message
        // replaces it.
        showOrderMessage("正在创建订单…", UiFactory.ACCENT);
        ActivationHelper.createOrder(activity, selectedPlan, new PaymentCloseCallback(this));
    }

    final void confirmPaid() {
        // No submission while one has already succeeded or when no order is loaded.
        if (polling || orderNo == null || orderNo.isEmpty()) return;
        submitPaid();
    }

    /**
     * The trimmed phone is stored for both phone fields, and old results are cleared and the page
     * redrawn before the request; an empty phone is sent as is.
     */
    final void queryPhone(EditText phoneEdit) {
        phone = phoneEdit.getText().toString().trim();
        queryMsg = "正在查询…"; queryResults = null; refreshRecovery();
        ActivationHelper.queryByPhone(activity, phone, new LicenseQueryCallback(this));
    }

    /**
     * Shows the progress text in the accent colour first; success clears the text and shows the
     * code, failure shows the error in red.
     */
    final void generatePairCode() {
        pairMsg = "正在生成…"; pairMsgColor = UiFactory.ACCENT;
        refreshRecovery();
        ActivationHelper.generatePairCode(activity, new PairCallback(this));
    }

    final void verifyPairCode(EditText codeEdit) {
        // Every non-digit is stripped first: "123 456" becomes "123456" and passes, while "12-34"
        // becomes "1234" and fails the length check.
        String code = codeEdit.getText().toString().replaceAll("\\D", "");
        pairCode = code;
        // Bad input stops here with a warning and no network call; the digits are still kept as
        // the draft.
        if (code.length() != 6) {
            pairStatus = "配对码是 6 位数字，请核对旧机上显示的那一串。";
            pairStatusColor = UiFactory.WARN; refreshRecovery(); return;
        }
        pairStatus = "正在验证…";
        pairStatusColor = UiFactory.ACCENT; refreshRecovery();
        ActivationHelper.redeemPairCode(activity, code, (ok, msg, data) -> {
                    if (ok) {
                        pairStatus = "授权转移成功";
                        pairStatusColor = UiFactory.GOOD;
                        refreshRecovery();
                        // The page is redrawn with the success text first, then the activity takes
                        // over recovery.
                        activity.doRecover();
                    } else {
                        pairStatus = msg;
                        pairStatusColor = UiFactory.BAD;
                        refreshRecovery();
                    }
                });
    }

    /**
     * Only emptiness is checked locally; the key format is left to the server.
     */
    final void activateKey(EditText keyEdit) {
        String code = keyEdit.getText().toString().trim();
        activationCode = code;
        if (code.isEmpty()) {
            activationMsg = "请先填入密钥。";
            activationMsgColor = UiFactory.WARN; refreshRecovery(); return;
        }
        activationMsg = "正在激活…"; activationMsgColor = UiFactory.ACCENT; refreshRecovery();
        ActivationHelper.activate(activity, code, new ActivationResultListener(this));
    }

    /**
     * Both drafts are saved before validation, so a redraw after a failed check keeps what was
     * typed.
     */
    final void findLicense(EditText orderEdit, EditText phoneEdit) {
        orderInput = orderEdit.getText().toString().trim();
        phone = phoneEdit.getText().toString().trim();
        if (orderInput.isEmpty() || phone.isEmpty()) {
            transferMsg = "订单号和手机号都要填。";
            transferMsgColor = UiFactory.WARN; refreshRecovery(); return;
        }
        transferMsg = "正在核对…"; transferMsgColor = UiFactory.ACCENT; refreshRecovery();
        ActivationHelper.recoverByOrder(activity, orderInput, phone, new VerifyResultListener(this));
    }

    /** 立即联网认证；本机还没有密钥时只提示怎么获取。 */
    final void authenticate() {
        // Without a key only a guidance message is shown and nothing is sent.
        if (!LicenseManager.hasLicenseKey()) {
            showOrderMessage("本机还没有密钥 —— 先用下面的「购买授权」下单付款，管理员确认到账后密钥会自动发到这台手机并激活，不需要手动输。如果已经付过款，连上网稍等一会儿，本机会自己领回来。",
                    UiFactory.WARN);
            return;
        }
        showOrderMessage("正在联网认证…", UiFactory.ACCENT);
        ActivationHelper.authenticate(activity, new AuthCallback(this));
    }

    /** 解绑本机：在云端释放密钥的设备绑定。 */
    final void unbindDevice() {
        // After a successful unbind, refresh re-reads the license state so the key-only buttons
        // hide if the key is gone.
        showOrderMessage("正在解绑…", UiFactory.ACCENT);
        ActivationHelper.unbind(activity, new UnbindCallback(this));
    }

    /**
     * Seconds are turned into milliseconds for Date; the pattern is fixed with Locale.US but the
     * device time zone is used, so 86400 reads "1970-01-02" only in UTC.
     */
    private String formatDate(long epochSec) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epochSec * 1000L));
    }

    /** 收起软键盘。 */
    static void hideKeyboard(Context context, View view) {
        // Any failure while hiding the keyboard is swallowed, and a missing input service is
        // skipped.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }

    /** 分 → 元（两位小数）；不是整数就原样返回 */
    private static String formatPrice(String cents) {
        // For example "6800" gives "68.00"; "abc" or a number too large for an int throws, and the
        // input is returned unchanged.
        try {
            return String.format(Locale.US, "%.2f", Integer.parseInt(cents) / 100.0);
        } catch (Throwable t) {
            return cents;
        }
    }

    /** 刷新本机授权状态视图 */
    public void refresh() {
        // Re-reads everything from LicenseManager and ActivationHelper, so it can be called after
        // any change to the license.
        int state = LicenseManager.getState();
        pairStatusView.setText(LicenseManager.getStatusLabel());
        pairStatusView.setTextColor(statusColor(state));

        amountHint.setText(LicenseManager.describeState());
        // 有密钥时显示密钥，否则显示「尚未激活」
        boolean hasKey = LicenseManager.hasLicenseKey();
        // The key itself is shown in full here, unlike the masked keys in the phone query.
        planTitle.setText(hasKey
                ? LicenseManager.getLicenseKey(activity)
                : "尚未激活");
        planTitle.setTextColor(hasKey ? UiFactory.ACCENT : UiFactory.TEXT_SECONDARY);

        planDesc.setText(ActivationHelper.describeDevice(activity));
        // Activate, unbind and clear need a key, so all three hide together when there is none.
        activateButton.setVisibility(hasKey ? View.VISIBLE : View.GONE);
        unbindButton.setVisibility(hasKey ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(hasKey ? View.VISIBLE : View.GONE);
    }

    /**
     * The activity attaches this layer to its own layout; visibility is then controlled by show2
     * and hide.
     */
    public View getRootView() {
        return rootLayer;
    }

    /**
     * Refreshes the status, clears the old result line and prefills the phone before showing; the
     * pay config is fetched afterwards.
     */
    public void show2() {
        refresh();
        showOrderMessage(null, 0);
        phoneInput.setText(ActivationHelper.getSavedPhone(activity));
        rootLayer.setVisibility(View.VISIBLE);
        rootLayer.bringToFront();
        // 拉取支付配置，回来后刷新购买按钮和价格表
        ActivationHelper.fetchPayConfig(activity, new ShowCallback(this));
    }

    /**
     * Closes the payment page first so polling stops, then the recovery page, then the tab itself.
     */
    public void hide() {
        hidePayment();
        hideRecovery();
        rootLayer.setVisibility(View.GONE);
    }

    /**
     * True only while the main layer is visible; the two panels do not affect it.
     */
    public boolean isShowing() {
        return rootLayer.getVisibility() == View.VISIBLE;
    }

}
