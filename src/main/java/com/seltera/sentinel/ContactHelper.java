/*
 * Builds the contact cards and the version/update dialog, and handles what their taps do. Contact
 * actions try to open an external app through openUri. When that fails, they fall back to copying
 * the number through the clipboard helpers and report each outcome in a toast. Version info is
 * read from the package manager with fixed fallbacks, and every view comes from UiFactory helpers.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class ContactHelper {
    /**
     * These constants are shown in the cards and dialog; the numbers are also written literally
     * inside the URIs and toasts below, so changing one means changing those too.
     */
    public static final String APP_NAME = "\u7f51\u4f18\u5927\u5e08";
    public static final String QQ_NUMBER = "12345678";
    public static final String WECHAT_NUMBER = "13800000000";
    public static final String groupTitle = "\u5f20\u4e09";

    private ContactHelper() { }

    /**
     * Builds a clickable rounded row: a fixed-width label, a column with the bold underlined value
     * over a small hint that takes the remaining width, and a trailing arrow; a click anywhere on
     * the row runs action.
     */
    private static View buildActionRow(Context ctx, String label, String value,
                                       int accent, String hint, Runnable action) {
        LinearLayout wrap = UiFactory.createRow(ctx);
        wrap.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 8f));
        int p = UiFactory.dp(11);
        wrap.setPadding(p, p, p, p);
        wrap.setClickable(true);
        wrap.setFocusable(true);

        TextView lab = UiFactory.createText(ctx, label, 13, UiFactory.TEXT_SECONDARY);
        LinearLayout.LayoutParams labParams = new LinearLayout.LayoutParams(UiFactory.dp(46), -2);
        lab.setLayoutParams(labParams);
        wrap.addView(lab);

        LinearLayout info = UiFactory.createVerticalLayout(ctx);
        TextView val = UiFactory.createText(ctx, value, 15, accent);
        UiFactory.boldify(val);
        val.setPaintFlags(val.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        info.addView(val);
        info.addView(UiFactory.createText(ctx, hint, 10, UiFactory.TEXT_SECONDARY));
        // Width 0 with weight 1 makes the info column fill whatever space the label and arrow
        // leave.
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1f);
        info.setLayoutParams(infoParams);
        wrap.addView(info);

        TextView arrow = UiFactory.createText(ctx, "\u203a", 17, UiFactory.TEXT_SECONDARY);
        wrap.addView(arrow);
        wrap.setOnClickListener(new RunClickListener(action));
        return wrap;
    }

    /**
     * Uses the same label column as the action row, but the value is plain text and the row
     * handles no clicks.
     */
    private static LinearLayout buildInfoRow(Context ctx, String label, String value) {
        LinearLayout r = UiFactory.createRow(ctx);
        TextView lab = UiFactory.createText(ctx, label, 13, UiFactory.TEXT_SECONDARY);
        LinearLayout.LayoutParams labParams = new LinearLayout.LayoutParams(UiFactory.dp(46), -2);
        lab.setLayoutParams(labParams);
        r.addView(lab);
        TextView val = UiFactory.createText(ctx, value, 14, UiFactory.TEXT_PRIMARY);
        r.addView(val);
        return r;
    }

    /**
     * The qq flag picks every piece of the card at once, so both variants share one layout; the
     * click runs a ServiceStartRunnable built with the same flag.
     */
    public static View buildContactCard(Context ctx, boolean qq) {
        String label = qq ? "QQ" : "\u5fae\u4fe1";
        String value = qq ? QQ_NUMBER : WECHAT_NUMBER;
        int accent = qq ? UiFactory.ACCENT : UiFactory.GOOD;
        String hint = qq ? "\u6253\u5f00 QQ \u8d44\u6599\u5361" : "\u590d\u5236\u53f7\u7801\u5e76\u6253\u5f00\u5fae\u4fe1";
        Runnable action = new ServiceStartRunnable(qq, ctx);
        return buildActionRow(ctx, label, value, accent, hint, action);
    }

    /**
     * Copies first, then shows a long toast; the toast still appears if copying failed silently.
     */
    private static void copyAndNotify(Context ctx, String number, String msg) {
        copyToClipboard(ctx, number);
        showToast(ctx, msg);
    }

    /**
     * A missing clipboard service or any thrown error leaves the clipboard unchanged without
     * telling the caller.
     */
    private static void copyToClipboard(Context ctx, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("contact", text));
            }
        } catch (Throwable ignored) {
        }
    }

    static String getDescription(Context ctx) {
        return UpdateManager.getStatusSummary(ctx);
    }

    /**
     * Any failure of the package lookup yields -1, which the update dialog then prints as the
     * build number.
     */
    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * A failed lookup and a null or empty versionName both fall back to the same placeholder, so
     * callers always get a printable string.
     */
    public static String getVersionName(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0);
            String name = info.versionName;
            return name != null && !name.isEmpty() ? name : "\u2014";
        } catch (Throwable e) {
            return "\u2014";
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-Activity context; returning
     * false on any error, including when no app handles the URI, drives the fallback chains below.
     */
    private static boolean openUri(Context ctx, String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Tries three URIs in order and stops at the first whose activity starts, each with its own
     * toast; only when all three fail is the number copied and shown in a toast.
     */
    public static void showQqContact(Context ctx) {
        if (openUri(ctx, "mqq://card/show_pslcard?uin=12345678&card_type=person")) {
            showToast(ctx, "\u5df2\u6253\u5f00 QQ \u8d44\u6599\u5361\uff0c\u70b9\u300c\u52a0\u597d\u53cb\u300d\u5373\u53ef");
            return;
        }
        if (openUri(ctx, "mqqwpa://im/chat?chat_type=wpa&uin=12345678&version=1&src_type=web&web_src=oicqzone.com")) {
            showToast(ctx, "\u5df2\u6253\u5f00 QQ \u4e34\u65f6\u4f1a\u8bdd");
            return;
        }
        if (openUri(ctx, "https://wpa.qq.com/msgrd?v=3&uin=12345678&site=qq&menu=yes")) {
            showToast(ctx, "\u5df2\u7528\u7f51\u9875\u65b9\u5f0f\u6253\u5f00");
            return;
        }
        copyAndNotify(ctx, QQ_NUMBER, "\u672a\u68c0\u6d4b\u5230 QQ\uff0c\u53f7\u7801\u5df2\u590d\u5236\uff1a12345678");
    }

    /**
     * Unlike the qq path, the number is copied before anything is opened, so it is on the
     * clipboard whether or not the app launches; only the toast differs.
     */
    public static void showWechatContact(Context ctx) {
        copyToClipboard(ctx, WECHAT_NUMBER);
        if (openUri(ctx, "weixin://")) {
            showToast(ctx,
                "\u5fae\u4fe1\u53f7\u5df2\u590d\u5236\uff0c\u5728\u5fae\u4fe1\u300c\u6dfb\u52a0\u670b\u53cb\u300d\u91cc\u7c98\u8d34\u641c\u7d22");
        } else {
            showToast(ctx,
                "\u672a\u68c0\u6d4b\u5230\u5fae\u4fe1\uff0c\u5fae\u4fe1\u53f7\u5df2\u590d\u5236\uff1a13800000000");
        }
    }

    /**
     * Builds a card with a title, version line, status summary, check button, note and close
     * button inside a title-less dialog, then sizes the shown window.
     */
    public static void showUpdateDialog(final Context ctx) {
        Dialog sheet = new Dialog(ctx);
        // requestWindowFeature must run before setContentView, or the platform throws.
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = UiFactory.createVerticalLayout(ctx);
        panel.setBackground(UiFactory.solidRound(UiFactory.CARD_BACKGROUND, 16f));
        int p = UiFactory.dp(18);
        panel.setPadding(p, p, p, p);

        TextView ttl = UiFactory.createText(ctx, "\u7f51\u4f18\u5927\u5e08", 19, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(ttl);
        panel.addView(ttl);

        LinearLayout verRow = UiFactory.createRow(ctx);
        // A failed lookup shows the placeholder and -1 in this line.
        verRow.addView(UiFactory.createText(ctx,
            "\u7248\u672c " + getVersionName(ctx) + "\uff08build "
                + getVersionCode(ctx) + "\uff09",
            11, UiFactory.TEXT_SECONDARY));
        LinearLayout.LayoutParams verParams = new LinearLayout.LayoutParams(-1, -2);
        verParams.topMargin = UiFactory.dp(3);
        verParams.bottomMargin = UiFactory.dp(14);
        verRow.setLayoutParams(verParams);
        panel.addView(verRow);

        TextView desc = UiFactory.createText(ctx, getDescription(ctx), 11.5f, UiFactory.TEXT_SECONDARY);
        desc.setLineSpacing(0f, 1.3f);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-1, -2);
        descParams.bottomMargin = UiFactory.dp(8);
        panel.addView(desc, descParams);

        TextView checkBtn = UiFactory.createText(ctx, "\u68c0\u67e5\u66f4\u65b0", 13, UiFactory.TEXT_PRIMARY);
        checkBtn.setGravity(Gravity.CENTER);
        checkBtn.setPadding(0, UiFactory.dp(11), 0, UiFactory.dp(11));
        checkBtn.setBackground(UiFactory.roundedBox(
            UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        checkBtn.setOnClickListener(new CheckButtonClickListener(checkBtn, ctx, desc));
        panel.addView(checkBtn, new LinearLayout.LayoutParams(-1, -2));

        panel.addView(UiFactory.createNoteCard(ctx,
            "\u6709\u65b0\u7248\u672c\u4f1a\u95ee\u4f60\u8981\u4e0d\u8981\u66f4\u65b0\uff1b\u4e5f\u53ef\u4ee5\u5148\u8df3\u8fc7\uff0c\u7ee7\u7eed\u7528\u73b0\u5728\u8fd9\u4e00\u7248\u3002",
            UiFactory.TEXT_SECONDARY));

        panel.addView(UiFactory.createVerticalSpacer(ctx, 12));

        TextView close = UiFactory.createText(ctx, "\u5173\u95ed", 13, UiFactory.TEXT_PRIMARY);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, UiFactory.dp(10), 0, UiFactory.dp(10));
        close.setBackground(UiFactory.roundedBox(
            UiFactory.PANEL_COLOR, 999f, UiFactory.BORDER_COLOR, 0.5f));
        close.setOnClickListener(new DismissClickListener(sheet));
        panel.addView(close, new LinearLayout.LayoutParams(-1, -2));

        sheet.setContentView(panel);
        sheet.show();
        // Window changes come after show(), and getWindow can return null, hence the guard.
        Window win = sheet.getWindow();
        if (win != null) {
            // A transparent window background leaves only the panel's rounded card visible.
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 86% of the screen and UiFactory.dp(340); a 1000 px screen
            // gives 860 px before that cap, and the height wraps the content.
            int screenW = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.86f);
            win.setLayout(Math.min(screenW, UiFactory.dp(340)), -2);
        }
    }
}
