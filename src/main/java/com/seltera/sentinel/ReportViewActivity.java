/*
 * Shows one saved HTML diagnostic report in a WebView placed between a header and a footer. start
 * passes the file's absolute path as an intent extra; onCreate rebuilds the File, adds header, web
 * view and footer in that order, hooks window insets and then loads the file's text. The header
 * and footer buttons get listener objects holding this activity and the File. openInBrowser,
 * shareReport and copyPath are package-visible rather than private so other classes in the package
 * can call them; the first two recheck that the file still exists.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ReportViewActivity extends Activity {

    /**
     * Intent extra key holding the report's absolute path; without it the file is null and the
     * missing-file error appears.
     */
    private static final String EXTRA_PATH = "path";

    private WebView webView;
    /**
     * Package-visible so other classes in the package can reach them; showError hides the footer
     * when there is nothing to export.
     */
    View headerView;
    View footerView;

    /**
     * A null context or file does nothing. Starting an activity from a non-Activity context needs
     * FLAG_ACTIVITY_NEW_TASK, so it is added only then.
     */
    public static void start(Context context, File report) {
        if (context == null || report == null) {
            return;
        }
        Intent intent = new Intent(context, ReportViewActivity.class);
        intent.putExtra(EXTRA_PATH, report.getAbsolutePath());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the UI is built because the header shows the path and the buttons capture
        // this File, which may be null.
        File report = getFileFromIntent(getIntent());
        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);
        setContentView(root);
        headerView = buildHeader(report);
        root.addView(headerView, new LinearLayout.LayoutParams(-1, -2));
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        webView.setBackgroundColor(Color.WHITE);
        // MATCH_PARENT width, zero height and weight 1 let the web view take all space left by the
        // wrap-content header and footer.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                -1, 0, 1);
        root.addView(webView, webParams);
        footerView = buildFooter(report);
        root.addView(footerView, new LinearLayout.LayoutParams(-1, -2));
        applyInsets();
        // Runs last because showError needs webView and footerView to exist in order to hide them.
        loadReport(report);
    }

    /**
     * Insets handling is optional: any failure keeps the default layout. requestApplyInsets asks
     * for a fresh dispatch so the new listener sees the current insets.
     */
    private void applyInsets() {
        final int basePadding = UiFactory.dp(10);
        try {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(
                    new ReportInsetsListener(this, basePadding));
            getWindow().getDecorView().requestApplyInsets();
        } catch (Throwable ignored) {
        }
    }

    private File getFileFromIntent(Intent intent) {
        String path = intent == null ? null
                : intent.getStringExtra(EXTRA_PATH);
        return path == null ? null : new File(path);
    }

    /**
     * A missing file and an unreadable or empty one give different messages; both hide the web
     * view instead of leaving a blank page.
     */
    private void loadReport(File report) {
        if (report == null || !report.isFile()) {
            showError("报告文件不在了。可能是被清理软件删掉、或者外部存储被拔了。");
            return;
        }
        String html = ReportStore.readFileUtf8(report);
        if (html == null || html.isEmpty()) {
            showError("这份报告读不出来（文件可能损坏、或写到一半被中断）："
                    + report.getName());
            return;
        }
        // With a null base URL, relative links in the report do not resolve against the report's
        // folder.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8",
                null);
    }

    /**
     * The header stays visible so the path and the close button remain usable.
     */
    private void showError(String message) {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private View buildHeader(File report) {
        LinearLayout header = UiFactory.createVerticalLayout(this);
        header.setBackgroundColor(UiFactory.CARD_BACKGROUND);
        int padding = UiFactory.dp(10);
        header.setPadding(padding, padding, padding, padding);
        LinearLayout titleRow = UiFactory.createRow(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = UiFactory.createText(this, "诊断报告", 15,
                UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        View close = UiFactory.createButton(this, "关闭", 1);
        close.setOnClickListener(new FinishClickListener3(this));
        titleRow.addView(close);
        header.addView(titleRow);
        LinearLayout pathRow = UiFactory.createRow(this);
        pathRow.setGravity(Gravity.CENTER_VERTICAL);
        pathRow.setPadding(0, UiFactory.dp(4), 0, 0);
        TextView path = UiFactory
                .createText(
                        this,
                        report == null ? "（没有文件）" : report.getAbsolutePath(),
                        10.5f, UiFactory.TEXT_SECONDARY);
        pathRow.addView(path, new LinearLayout.LayoutParams(0, -2, 1));
        View copy = UiFactory.createButton(this, "复制", 1);
        copy.setOnClickListener(new ReportShareClickListener(this, report));
        pathRow.addView(copy);
        header.addView(pathRow);
        return header;
    }

    private View buildFooter(File report) {
        LinearLayout footer = UiFactory.createRow(this);
        footer.setBackgroundColor(UiFactory.CARD_BACKGROUND);
        int padding = UiFactory.dp(10);
        footer.setPadding(padding, padding, padding, padding);
        View export = UiFactory.createButton(this, "导出 / 分享", 0);
        export.setOnClickListener(new ReportExportClickListener(this, report));
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                0, -2, 1);
        leftParams.setMargins(0, 0, UiFactory.dp(8), 0);
        footer.addView(export, leftParams);
        View browser = UiFactory.createButton(this, "浏览器打开", 1);
        browser.setOnClickListener(new ReportFileClickListener(this, report));
        footer.addView(browser, new LinearLayout.LayoutParams(0, -2, 1));
        return footer;
    }

    /**
     * Hands a FileShareProvider URI with a temporary read grant to any text/html viewer; when no
     * app can handle it, falls back to the share chooser, and any other failure becomes a toast.
     */
    final void openInBrowser(File report) {
        if (report == null || !report.isFile()) {
            Toast.makeText(this, "报告文件不在了", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileShareProvider.getUriForFile(report),
                    "text/html");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException noViewer) {
            Toast.makeText(this, "没有可用的浏览器，改为导出后自己打开",
                    Toast.LENGTH_LONG).show();
            shareReport(report);
        } catch (Throwable error) {
            Toast.makeText(this, "打不开：" + error.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    final void shareReport(File report) {
        if (report == null || !report.isFile()) {
            Toast.makeText(this, "没有可导出的文件", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The file goes out as EXTRA_STREAM with its name as subject; the read grant lets the
            // receiving app open the URI.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_SUBJECT, report.getName());
            intent.putExtra(Intent.EXTRA_STREAM, FileShareProvider.getUriForFile(report));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "导出诊断报告");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        } catch (Throwable error) {
            Toast.makeText(this, "导出失败：" + error.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Loading about:blank stops the current page before the view is destroyed; nulling the
        // field keeps showError from touching a destroyed view.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Only a null File is rejected; the path is copied even if the file is gone. getSystemService
     * can return null, hence the explicit check.
     */
    final void copyPath(File report) {
        if (report == null) {
            return;
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null) {
                Toast.makeText(this, "这台机器没有剪贴板服务",
                        Toast.LENGTH_LONG).show();
                return;
            }
            ClipData data = ClipData.newPlainText("报告路径",
                    report.getAbsolutePath());
            clipboard.setPrimaryClip(data);
            Toast.makeText(this, "路径已复制", Toast.LENGTH_SHORT).show();
        } catch (Throwable error) {
            Toast.makeText(this, "复制失败：" + error.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
