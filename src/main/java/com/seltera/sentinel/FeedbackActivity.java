/*
 * Presents a feedback form where the user writes a description of up to 2000 characters, attaches
 * up to three gallery images, and sends both. A picked image comes back through onActivityResult
 * and is handed to UriLoadTask on a new thread. loadImageItem turns an image uri into a
 * NamedBytes: it decodes with subsampling, turns the picture upright from EXIF, scales it to at
 * most 1080 px and re-encodes it as JPEG under a byte cap. The shared images list feeds
 * refreshImageList and submit; submit packs each image as base64 JSON and passes it with the text
 * to ActivationHelper.submitFeedback. The submitting flag blocks repeat sends, and showSuccess
 * later swaps the form for a summary screen.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
    /**
     * Cap on attached images; refreshImageList hides the pick button once the list holds this
     * many.
     */
    private static final int MAX_IMAGES = 3;
    /**
     * Longest side, in pixels, that loadImageItem allows after scaling.
     */
    private static final int MAX_IMAGE_DIMENSION = 1080;
    /**
     * Enforced on the input by a LengthFilter, so typing or pasting stops at this many characters.
     */
    private static final int MAX_TEXT_LENGTH = 2000;
    /**
     * Byte ceiling for one encoded JPEG, 380 × 1024; the quality loop in loadImageItem stops at
     * the first encoding within it.
     */
    private static final int MAX_UPLOAD_BYTES = 389120;
    /**
     * Request code for both picker intents; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_PICK_IMAGE = 2001;
    private LinearLayout rootLayout;
    private EditText contentInput;
    TextView countHint;
    private LinearLayout imageListLayout;
    private TextView pickButton;
    TextView statusText;
    TextView submitButton;
    /**
     * Holds NamedBytes items in the order they were added; refreshImageList and submit both read
     * it, and row removal deletes by position.
     */
    final List images = new ArrayList();
    /**
     * Set by submit just before the upload starts, so further taps on the submit button return
     * early.
     */
    boolean submitting = false;

    /**
     * Builds the header row used by both the form and the success screen; back and close both just
     * finish the activity.
     */
    private View buildTopBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(0);
        bar.setGravity(16);
        bar.setPadding(UiFactory.dp(12.0f), UiFactory.dp(8.0f), UiFactory.dp(12.0f), UiFactory.dp(6.0f));
        TextView back = UiFactory.createText(this, "← 返回", 12.5f, UiFactory.ACCENT);
        back.setPadding(UiFactory.dp(4.0f), UiFactory.dp(6.0f), UiFactory.dp(10.0f), UiFactory.dp(6.0f));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
        });
        bar.addView(back);
        TextView title = UiFactory.createText(this, "问题反馈", 13.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView close = UiFactory.createText(this, "关闭", 12.5f, UiFactory.TEXT_SECONDARY);
        close.setPadding(UiFactory.dp(10.0f), UiFactory.dp(6.0f), UiFactory.dp(4.0f), UiFactory.dp(6.0f));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
        });
        bar.addView(close);
        return bar;
    }

    /**
     * Colours the window background and the system bars from UiFactory and matches the bar icon style
     * to the theme; any exception is swallowed so the screen still opens.
     */
    static void applyWindowStyle(Activity activity) {
        try {
            Window win = activity.getWindow();
            win.setBackgroundDrawable(new ColorDrawable(UiFactory.BG_DARKEST));
            win.setStatusBarColor(UiFactory.CARD_BACKGROUND);
            win.setNavigationBarColor(UiFactory.CARD_BACKGROUND);
            View decor = win.getDecorView();
            int flags = decor.getSystemUiVisibility();
            boolean light = !ThemeManager.isDarkTheme();
            // Light status and navigation bars only when the light theme is active
            decor.setSystemUiVisibility(light ? flags | 16 | 8192 : (-8209) & flags & (-17));
        } catch (Throwable th) {
        }
    }

    /**
     * Installs BottomInsetPaddingListener on the decor view, passing the content view. It then
     * requests insets at once, so the listener runs for the current layout and not only on the
     * next inset change; errors are ignored.
     */
    private void applyWindowInsets() {
        try {
            final View content = findViewById(android.R.id.content);
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new BottomInsetPaddingListener(this, content));
            getWindow().getDecorView().requestApplyInsets();
        } catch (Throwable th) {
        }
    }

    /**
     * Builds the form and stores rootLayout, contentInput, countHint, imageListLayout, pickButton,
     * submitButton and statusText in fields that later methods read, so it must run before any of
     * them is used.
     */
    private View buildContentView() {
        this.rootLayout = new LinearLayout(this);
        this.rootLayout.setOrientation(1);
        this.rootLayout.setBackgroundColor(UiFactory.BG_DARKEST);
        this.rootLayout.addView(buildTopBar());
        ScrollView scroll = UiFactory.createScroll(this);
        LinearLayout layout = UiFactory.createVerticalLayout(this);
        int pad = UiFactory.dp(14.0f);
        layout.setPadding(pad, UiFactory.dp(4.0f), pad, UiFactory.dp(20.0f));
        scroll.addView(layout);
        // A height of zero with weight 1 lets the scroll area take all the height left under the
        // top bar.
        this.rootLayout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        layout.addView(UiFactory.createSectionTitle(this, "问题描述"));
        this.contentInput = UiFactory.createInput(this, "把你遇到的情况写下来：在哪个页面、做了什么、看到的和预期的差在哪。写得越具体越好复现。", 131073);
        this.contentInput.setSingleLine(false);
        this.contentInput.setMinLines(6);
        this.contentInput.setMaxLines(12);
        this.contentInput.setGravity(8388659);
        this.contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_TEXT_LENGTH)});
        layout.addView(this.contentInput, new LinearLayout.LayoutParams(-1, -2));
        this.countHint = UiFactory.createText(this, "", 10.5f, UiFactory.TEXT_SECONDARY);
        this.countHint.setGravity(8388613);
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(-1, -2);
        countLp.topMargin = UiFactory.dp(3.0f);
        layout.addView(this.countHint, countLp);
        this.contentInput.addTextChangedListener(new CountTextWatcher(this));
        // Starting hint that matches MAX_TEXT_LENGTH, shown before any text change reaches the
        // watcher.
        this.countHint.setText("还可以写 2000 字");
        LinearLayout imgHeader = UiFactory.createRow(this);
        imgHeader.addView(UiFactory.createText(this, "截图（最多 3 张，可不加）", 12.0f, UiFactory.TEXT_SECONDARY));
        imgHeader.setLayoutParams(buildMarginParams(UiFactory.dp(14.0f)));
        layout.addView(imgHeader);
        this.imageListLayout = UiFactory.createVerticalLayout(this);
        layout.addView(this.imageListLayout);
        this.pickButton = UiFactory.createText(this, "＋ 从相册选一张", 13.0f, UiFactory.ACCENT);
        this.pickButton.setGravity(17);
        this.pickButton.setPadding(0, UiFactory.dp(11.0f), 0, UiFactory.dp(11.0f));
        this.pickButton.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 8.0f, UiFactory.BORDER_COLOR, 0.5f));
        this.pickButton.setOnClickListener(new FeedbackSubmitListener(this));
        LinearLayout.LayoutParams pickLp = new LinearLayout.LayoutParams(-1, -2);
        pickLp.topMargin = UiFactory.dp(8.0f);
        layout.addView(this.pickButton, pickLp);
        layout.addView(UiFactory.createNoteCard(this, "选图走系统选图器，不需要任何存储权限；会先压缩再上传，所以原图多大都不会传失败。", UiFactory.TEXT_SECONDARY));
        layout.addView(UiFactory.createVerticalSpacer(this, 8.0f));
        this.submitButton = UiFactory.createButton(this, "提交", 0);
        this.submitButton.setOnClickListener(new FeedbackClickListener(this));
        layout.addView(this.submitButton, new LinearLayout.LayoutParams(-1, -2));
        this.statusText = UiFactory.createText(this, "", 11.5f, UiFactory.TEXT_SECONDARY);
        this.statusText.setLineSpacing(0.0f, 1.35f);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(-1, -2);
        statusLp.topMargin = UiFactory.dp(8.0f);
        layout.addView(this.statusText, statusLp);
        layout.addView(UiFactory.createNoteCard(this, "提交后我们会看到：你写的这一段、你选的截图，以及这台机器的机型 / 系统版本 / App 版本 / 设备码。没有别的数据会被上传。\n提交不需要授权 —— 还在试用期也能提。", UiFactory.TEXT_SECONDARY));
        return this.rootLayout;
    }

    /**
     * Tries ACTION_PICK against the MediaStore image collection first. If that throws, it falls
     * back to GET_CONTENT limited to openable images, and shows a toast only when both fail. Both
     * paths use REQUEST_PICK_IMAGE, so onActivityResult handles either one.
     */
    final void pickImage() {
        try {
            Intent pick = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        } catch (Throwable th) {
            try {
                Intent get = new Intent("android.intent.action.GET_CONTENT");
                get.setType("image/*");
                get.addCategory("android.intent.category.OPENABLE");
                startActivityForResult(get, REQUEST_PICK_IMAGE);
            } catch (Throwable th2) {
                showToast("本机没有可用的选图器");
            }
        }
    }

    /**
     * Opens the uri three times, for bounds, pixels and EXIF, because each read consumes its
     * stream. Returns null when the bounds can't be read or the bitmap doesn't decode; other I/O
     * errors propagate to the caller.
     */
    static NamedBytes loadImageItem(Context ctx, Uri uri) throws Exception {
        String name = queryDisplayName(ctx, uri);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream is = ctx.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(is, null, bounds);
            closeQuietly(is);
            // A non-positive size means the stream didn't decode as an image, so the method falls
            // through to return null.
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                // Subsampling at decode time keeps memory low for large photos; the exact 1080
                // limit is applied later by scaling.
                decodeOpts.inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, MAX_IMAGE_DIMENSION);
                InputStream is2 = ctx.getContentResolver().openInputStream(uri);
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(is2, null, decodeOpts);
                    closeQuietly(is2);
                    if (bitmap == null) {
                        return null;
                    }
                    // Rotation from the EXIF orientation tag; unreadable EXIF means no rotation
                    int degrees = 0;
                    try {
                        InputStream exifIs = ctx.getContentResolver().openInputStream(uri);
                        try {
                            ExifInterface exif = new ExifInterface(exifIs);
                            int orientation = exif.getAttributeInt("Orientation", 1);
                            if (orientation == 6) {
                                degrees = 90;
                            } else if (orientation == 3) {
                                degrees = 180;
                            } else if (orientation == 8) {
                                degrees = 270;
                            }
                            closeQuietly(exifIs);
                        } catch (Throwable th) {
                            closeQuietly(exifIs);
                            throw th;
                        }
                    } catch (Throwable th2) {
                    }
                    if (degrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // createBitmap may hand back the same object when nothing changes, so the
                        // source is recycled only when a new bitmap came back.
                        if (rotated != bitmap) {
                            bitmap.recycle();
                            bitmap = rotated;
                        }
                    }
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    int longest = Math.max(w, h);
                    // Example: a 1440×1920 decode gives a ratio of 1080/1920 = 0.5625 and an
                    // 810×1080 result; Math.max(1, …) stops a very thin image from rounding to
                    // zero pixels.
                    if (longest > MAX_IMAGE_DIMENSION) {
                        float ratio = 1080.0f / longest;
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
                        if (scaled != bitmap) {
                            bitmap.recycle();
                            bitmap = scaled;
                        }
                    }
                    // Lower the JPEG quality step by step until the result fits the upload limit
                    byte[] encoded = null;
                    int[] qualities = {72, 62, 52, 42};
                    // If even quality 42 is over MAX_UPLOAD_BYTES, the loop ends with that last
                    // encoding in encoded, and it is returned anyway.
                    for (int q : qualities) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, q, out);
                        encoded = out.toByteArray();
                        if (encoded.length <= MAX_UPLOAD_BYTES) {
                            break;
                        }
                    }
                    // Only the JPEG bytes are kept, so the bitmap is released here;
                    // refreshImageList decodes its thumbnails from those bytes.
                    bitmap.recycle();
                    NamedBytes item = new NamedBytes();
                    item.data = encoded;
                    item.name = name;
                    return item;
                } finally {
                    // Closing again in finally covers exceptions thrown mid-decode; closeQuietly
                    // absorbs the second close of a stream that was already closed.
                    closeQuietly(is2);
                }
            }
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Accepts null and swallows any close error, so the repeated calls from the normal path and
     * the finally blocks never throw.
     */
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Throwable th) {
            }
        }
    }

    // Largest power of two that keeps the decoded image at least twice the target size
    private static int calculateSampleSize(int width, int height, int maxDimension) {
        int longest = Math.max(width, height);
        int size = 1;
        // With maxDimension 1080, a 4000 px side stays at size 1 because 4000/2 = 2000 is below
        // 2160. An 8000 px side gets size 2 (8000/2 = 4000 passes, 8000/4 = 2000 doesn't), so it
        // decodes to 4000 px before the later scale.
        while (longest / (size * 2) >= maxDimension * 2) {
            size *= 2;
        }
        return size;
    }

    /**
     * Returns the provider's display name, trimmed. When that is missing or blank, or the query
     * throws, it falls back to the uri's last path segment and then to a fixed label. The cursor
     * is closed in finally on every path.
     */
    private static String queryDisplayName(Context ctx, Uri uri) {
        Cursor cursor = null;
        try {
            try {
                cursor = ctx.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int col = cursor.getColumnIndex("_display_name");
                    if (col >= 0 && !cursor.isNull(col)) {
                        String value = cursor.getString(col);
                        if (value != null && !value.trim().isEmpty()) {
                            return value.trim();
                        }
                    }
                }
                String last = uri.getLastPathSegment();
                if (last != null) {
                    return last;
                }
                return "截图";
            } catch (Throwable th4) {
                String last2 = uri.getLastPathSegment();
                if (last2 != null) {
                    return last2;
                }
                return "截图";
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable th5) {
                }
            }
        }
    }

    /**
     * Handles only REQUEST_PICK_IMAGE results and hands the chosen uri to background processing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE) {
            // -1 is RESULT_OK; a cancelled picker or a result without a uri is ignored silently.
            if (resultCode != -1 || data == null || data.getData() == null) {
                return;
            }
            final Uri uri = data.getData();
            this.statusText.setText("正在处理这张图…");
            // Image processing runs on a new thread rather than the UI thread, and the status text
            // tells the user it is in progress.
            new Thread(new UriLoadTask(this, uri)).start();
        }
    }

    /**
     * Rebuilds every row from images on each call instead of updating in place, so each row's
     * position always equals its list index.
     */
    final void refreshImageList() {
        this.imageListLayout.removeAllViews();
        for (int i = 0; i < this.images.size(); i++) {
            final int index = i;
            NamedBytes item = (NamedBytes) this.images.get(i);
            LinearLayout row = UiFactory.createRow(this);
            row.setBackground(UiFactory.solidRound(UiFactory.PANEL_COLOR, 8.0f));
            int p = UiFactory.dp(8.0f);
            row.setPadding(p, p, p, p);
            ImageView thumb = new ImageView(this);
            // Thumbnails are decoded from the stored JPEG bytes; a null decode just leaves the
            // ImageView empty.
            Bitmap bmp = BitmapFactory.decodeByteArray(item.data, 0, item.data.length);
            if (bmp != null) {
                thumb.setImageBitmap(bmp);
            }
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(thumb, new LinearLayout.LayoutParams(UiFactory.dp(46.0f), UiFactory.dp(46.0f)));
            LinearLayout info = UiFactory.createVerticalLayout(this);
            LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
            infoLp.leftMargin = UiFactory.dp(9.0f);
            info.addView(UiFactory.createText(this, "第 " + (i + 1) + " 张 · " + formatSize(item.data.length), 12.0f, UiFactory.TEXT_PRIMARY));
            TextView nameView = UiFactory.createText(this, item.name, 10.0f, UiFactory.TEXT_SECONDARY);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            info.addView(nameView);
            row.addView(info, infoLp);
            TextView remove = UiFactory.createText(this, "删除", 12.0f, UiFactory.BAD);
            remove.setPadding(UiFactory.dp(8.0f), UiFactory.dp(4.0f), UiFactory.dp(4.0f), UiFactory.dp(4.0f));
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index was captured when the row was built. The bounds check guards
                    // against a click that lands after the list has shrunk, and the rebuild
                    // afterwards renumbers the remaining rows.
                    if (index < FeedbackActivity.this.images.size()) {
                        FeedbackActivity.this.images.remove(index);
                        FeedbackActivity.this.refreshImageList();
                    }
                }
            });
            row.addView(remove);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.topMargin = UiFactory.dp(8.0f);
            this.imageListLayout.addView(row, rowLp);
        }
        // 8 is View.GONE and 0 is View.VISIBLE: the pick button disappears once three images are
        // attached and comes back when one is removed.
        this.pickButton.setVisibility(this.images.size() >= 3 ? 8 : 0);
    }

    /**
     * Sums the stored JPEG sizes; for example, 300000 + 120000 bytes gives 420000, which formats
     * as "410 KB".
     */
    private String totalSizeText() {
        int total = 0;
        Iterator it = this.images.iterator();
        while (it.hasNext()) {
            NamedBytes item = (NamedBytes) it.next();
            total += item.data.length;
        }
        return formatSize(total);
    }

    /**
     * Integer division truncates, so 1023 shows as "1023 B" and 1536 as "1 KB".
     */
    private static String formatSize(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        return (bytes / 1024) + " KB";
    }

    /**
     * Needs non-empty trimmed text or at least one image; otherwise it only shows a toast.
     */
    final void submit() {
        if (this.submitting) {
            return;
        }
        String content = this.contentInput.getText().toString().trim();
        if (content.isEmpty() && this.images.isEmpty()) {
            showToast("写点内容，或者加一张截图再提交");
            return;
        }
        // Each image becomes a JSON object holding a MIME type, its name and its base64 bytes.
        // Flag 2 is Base64.NO_WRAP, so the string has no line breaks. If packing throws, the
        // method returns before setting submitting, and the user can try again.
        JSONArray arr = new JSONArray();
        try {
            for (NamedBytes item : (List<NamedBytes>) this.images) {
                JSONObject o = new JSONObject();
                o.put(SealedStrings.keyMimeType, "image/jpeg");
                o.put(SealedStrings.keyName, item.name);
                o.put(SealedStrings.keyData, Base64.encodeToString(item.data, 2));
                arr.put(o);
            }
        } catch (Throwable th) {
            showToast("打包截图失败：" + th.getMessage());
            return;
        }
        // The flag and the disabled button are set only after packing has succeeded, right before
        // the network call.
        this.submitting = true;
        this.submitButton.setEnabled(false);
        this.submitButton.setText("正在上传…");
        this.statusText.setText(this.images.isEmpty() ? "正在提交…" : "正在提交 " + this.images.size() + " 张截图（" + totalSizeText() + "），网络慢时要等一会儿…");
        // The result arrives through FeedbackSubmitCallback; nothing in this method resets
        // submitting or re-enables the button.
        ActivationHelper.submitFeedback(this, content, arr, new FeedbackSubmitCallback(this));
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the uploaded and dropped counts and a truncation flag from the response, treating a
     * null response as zero counts and not truncated. It then replaces rootLayout's children with
     * a fresh top bar and a scrollable summary.
     */
    final void showSuccess(JSONObject data) {
        int uploaded = data == null ? 0 : data.optInt(SealedStrings.keyUploadedCount, 0);
        int failed = data == null ? 0 : data.optInt(SealedStrings.keyDroppedCount, 0);
        boolean truncated = data != null && data.optBoolean(SealedStrings.keyTruncated, false);
        LinearLayout layout = UiFactory.createVerticalLayout(this);
        int pad = UiFactory.dp(14.0f);
        layout.setPadding(pad, UiFactory.dp(18.0f), pad, pad);
        TextView t = UiFactory.createText(this, "已提交", 18.0f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(t);
        layout.addView(t);
        TextView d = UiFactory.createText(this, "我们会尽快看。急事可以直接在「本页说明 → 联系与反馈」里找我。", 13.0f, UiFactory.TEXT_SECONDARY);
        d.setLineSpacing(0.0f, 1.5f);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(-1, -2);
        dLp.topMargin = UiFactory.dp(8.0f);
        layout.addView(d, dLp);
        ViewGroup card = UiFactory.createCard(this);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
        cardLp.topMargin = UiFactory.dp(14.0f);
        card.addView(UiFactory.createKeyValueRow(this, "截图", uploaded + " 张已上传"));
        card.addView(UiFactory.createKeyValueRow(this, "设备", Build.MODEL + " · Android " + Build.VERSION.RELEASE));
        card.addView(UiFactory.createKeyValueRow(this, "版本", "网优大师 v" + ContactHelper.getVersionName(this)));
        layout.addView(card, cardLp);
        // The warning appears only when the response reports at least one dropped image.
        if (failed > 0) {
            TextView warn = UiFactory.createText(this, "有 " + failed + " 张截图没能一起传上去（超过张数或大小上限）。如果那张是关键，单独再提一次就好。", 12.5f, UiFactory.WARN);
            warn.setLineSpacing(0.0f, 1.4f);
            LinearLayout.LayoutParams wLp = new LinearLayout.LayoutParams(-1, -2);
            wLp.topMargin = UiFactory.dp(10.0f);
            layout.addView(warn, wLp);
        }
        if (truncated) {
            TextView trunc = UiFactory.createText(this, "正文超过了 2000 字，后面那段没传上来。", 12.5f, UiFactory.WARN);
            LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(-1, -2);
            tLp.topMargin = UiFactory.dp(10.0f);
            layout.addView(trunc, tLp);
        }
        TextView ok = UiFactory.createButton(this, "好，关掉", 0);
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(-1, -2);
        okLp.topMargin = UiFactory.dp(18.0f);
        ok.setOnClickListener(new FeedbackCloseListener2(this));
        layout.addView(ok, okLp);
        ScrollView scroll = UiFactory.createScroll(this);
        scroll.addView(layout);
        // Clearing the root also removes the old top bar, which is why buildTopBar is called again
        // before the summary is added.
        this.rootLayout.removeAllViews();
        this.rootLayout.addView(buildTopBar());
        this.rootLayout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
    }

    private static LinearLayout.LayoutParams buildMarginParams(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * Order matters here. UiFactory.initDensity is called before any view is built with UiFactory.dp
     * sizes, and ThemeManager.loadTheme runs before applyWindowStyle checks isDarkTheme.
     * applyWindowInsets looks up the content view, so it comes after setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.initDensity(this);
        ThemeManager.loadTheme(this);
        setContentView(buildContentView());
        applyWindowInsets();
        applyWindowStyle(this);
    }
}
