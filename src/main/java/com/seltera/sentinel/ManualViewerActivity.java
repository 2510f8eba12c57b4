/*
 * Operation manual viewer. The manual ships as the asset manual.pdf; OpenManualTask copies it to
 * the cache (prepareManualFile) and opens it with PdfRenderer on a background thread, then pages
 * are rendered one at a time into a ZoomImageView: swipe, the 上一页/下一页 buttons or the page
 * jump dialog change the page, and 导出 copies the PDF to the download folder. Errors are shown in
 * place of the page.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ManualViewerActivity extends Activity {
    private static final String MANUAL_ASSET = "manual.pdf";

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 后台打开失败时的原因，TextForwardTask 显示它 */
    volatile String errorMessage;
    ParcelFileDescriptor pdfFileDescriptor;
    PdfRenderer pdfRenderer;
    int pageCount;
    int currentPage;
    View progressView;
    TextView messageView;
    private ZoomImageView pageView;
    private TextView pageLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.initDensity(this);
        ThemeManager.loadTheme(this);
        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);

        LinearLayout bar = UiFactory.createRow(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UiFactory.dp(12), UiFactory.dp(8), UiFactory.dp(12), UiFactory.dp(6));
        TextView back = UiFactory.createText(this, "← 返回", 12.5f, UiFactory.ACCENT);
        back.setPadding(UiFactory.dp(4), UiFactory.dp(6), UiFactory.dp(10), UiFactory.dp(6));
        back.setOnClickListener(new ManualCloseListener(this));
        bar.addView(back);
        TextView title = UiFactory.createText(this, "操作手册", 13, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView jump = UiFactory.createText(this, "跳页", 12.5f, UiFactory.ACCENT);
        jump.setPadding(UiFactory.dp(10), UiFactory.dp(6), UiFactory.dp(10), UiFactory.dp(6));
        jump.setOnClickListener(new ManualViewerClickListener2(this));
        bar.addView(jump);
        TextView export = UiFactory.createText(this, "导出", 12.5f, UiFactory.ACCENT);
        export.setPadding(UiFactory.dp(10), UiFactory.dp(6), UiFactory.dp(4), UiFactory.dp(6));
        export.setOnClickListener(new ManualViewerClickListener(this));
        bar.addView(export);
        root.addView(bar);

        FrameLayout body = new FrameLayout(this);
        pageView = new ZoomImageView(this);
        pageView.setBackgroundColor(Color.WHITE);
        pageView.setListener(new PageStepListener(this));
        body.addView(pageView, new FrameLayout.LayoutParams(-1, -1));
        messageView = UiFactory.createText(this, "正在打开手册…", 13, UiFactory.TEXT_SECONDARY);
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackgroundColor(UiFactory.BG_DARKEST);
        progressView = messageView;
        body.addView(messageView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout nav = UiFactory.createRow(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(UiFactory.dp(12), UiFactory.dp(6), UiFactory.dp(12), UiFactory.dp(8));
        TextView prev = UiFactory.createButton(this, "上一页", 1);
        prev.setOnClickListener(new RunnableClickListener2(this, new PageBackTask(this)));
        nav.addView(prev, new LinearLayout.LayoutParams(0, -2, 1f));
        pageLabel = UiFactory.createText(this, "", 12.5f, UiFactory.TEXT_PRIMARY);
        pageLabel.setGravity(Gravity.CENTER);
        nav.addView(pageLabel, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView next = UiFactory.createButton(this, "下一页", 1);
        next.setOnClickListener(new RunnableClickListener2(this, new NextPageTask(this)));
        nav.addView(next, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(nav);

        setContentView(root);
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, root));
        new Thread(new OpenManualTask(this)).start();
    }

    /** 把随包的手册复制到缓存目录（PdfRenderer 要能随机读的文件）；失败时返回 null 并记下原因 */
    File prepareManualFile() {
        File file = new File(getCacheDir(), MANUAL_ASSET);
        try (InputStream in = getAssets().open(MANUAL_ASSET); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return file;
        } catch (Throwable t) {
            errorMessage = "找不到手册文件：" + t.getMessage();
            return null;
        }
    }

    /** 翻到第 index 页（从 0 起），超出范围时停在首页或末页 */
    void showPage(int index, boolean animate) {
        if (pdfRenderer == null || pageCount <= 0) return;
        updateProgress(Math.max(0, Math.min(pageCount - 1, index)), animate);
    }

    /** 渲染第 index 页并更新页码 */
    void updateProgress(int index, boolean animate) {
        if (pdfRenderer == null || pageCount <= 0) return;
        try (PdfRenderer.Page page = pdfRenderer.openPage(index)) {
            int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageView.setBitmap(bitmap);
            messageView.setVisibility(View.GONE);
            currentPage = index;
            pageLabel.setText((index + 1) + " / " + pageCount);
            if (animate) {
                pageView.setAlpha(0.3f);
                pageView.animate().alpha(1f).setDuration(150).start();
            }
        } catch (Throwable t) {
            messageView.setText("这一页显示不出来：" + t);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /** 把手册复制到下载目录 */
    void exportManual() {
        File dir = FileStore.getDefaultDownloadDir();
        if (!dir.isDirectory()) dir.mkdirs();
        File dst = new File(dir, "网优大师操作手册.pdf");
        try (InputStream in = getAssets().open(MANUAL_ASSET); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            Toast.makeText(this, "已导出到 " + FileStore.getDisplayPath(dst), Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(this, "导出失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void showJumpDialog() {
        if (pageCount <= 0) return;
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("1 ~ " + pageCount);
        new AlertDialog.Builder(this)
                .setTitle("跳到第几页")
                .setView(input)
                .setPositiveButton("跳转", new PageJumpListener(this, input))
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (pdfRenderer != null) pdfRenderer.close();
            if (pdfFileDescriptor != null) pdfFileDescriptor.close();
        } catch (Throwable ignored) {
        }
    }
}
