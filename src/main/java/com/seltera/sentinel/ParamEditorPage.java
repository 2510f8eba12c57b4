/*
 * Base for settings pages whose text inputs are kept in ConfigPrefs. The constructor adds a
 * section title; subclasses add cards with addSection2 and inputs with addInputField or
 * addInputWithToggle. Each input is prefilled from ConfigPrefs and gets a TextWatcherAdapter for
 * its key. buildStatusView adds a status line whose text depends on savedAt, and refresh
 * re-renders that line. onShown reloads every input from ConfigPrefs, so pages that share keys
 * (FTP 上传 / FTP 下载) show what the other one stored.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public abstract class ParamEditorPage extends FormPage {

    /**
     * Last text shown, so refreshStatus can skip identical updates.
     */
    private String lastStatus = "";

    private TextView statusView;

    /**
     * Above zero once something has been saved; the status line then shows its age via
     * DisplayFormat.formatAge.
     */
    long savedAt;

    /** Each input with its key and default value, for onShown. */
    private final java.util.Map<EditText, String[]> inputs = new java.util.LinkedHashMap<>();

    protected ParamEditorPage(Context context, String title) {
        super(context);
        this.content.addView(UiFactory.createSectionTitle(context, title));
    }

    private void watchText(EditText editText, String key, String defaultValue) {
        editText.addTextChangedListener(new TextWatcherAdapter(this, key));
        inputs.put(editText, new String[]{key, defaultValue});
    }

    @Override
    public void onShown() {
        for (java.util.Map.Entry<EditText, String[]> e : inputs.entrySet()) {
            String stored = ConfigPrefs.getString2(this.context, e.getValue()[0], e.getValue()[1]);
            if (!stored.equals(e.getKey().getText().toString())) e.getKey().setText(stored);
        }
    }

    /**
     * Scrolls to a y offset equal to the view's height, which reaches the end only when the view
     * starts at the top of the scroll content.
     */
    protected static void scrollToBottom(ScrollView scrollView, View view) {
        scrollView.scrollTo(0, view.getHeight());
    }

    final void refreshStatus() {
        String str;
        // Does nothing until buildStatusView has created the view.
        if (this.statusView == null) {
            return;
        }
        if (this.savedAt > 0) {
            str = "参数已保存到本机 · " + DisplayFormat.formatAge(this.savedAt);
        } else {
            str = "本页改动会立刻保存到本机；上面是上次填的内容";
        }
        // Skips resetting the same text and colour on every refresh; the age text still updates
        // whenever formatAge returns something new.
        if (str.equals(this.lastStatus)) {
            return;
        }
        this.lastStatus = str;
        this.statusView.setText(str);
        this.statusView.setTextColor(this.savedAt > 0 ? UiFactory.GOOD : UiFactory.TEXT_SECONDARY);
    }

    @Override
    public void onRefresh() {
        refreshStatus();
    }

    /**
     * Calls refreshStatus at the end so the line is filled at once, not on the next refresh.
     */
    protected void buildStatusView() {
        this.statusView = UiFactory.createText(this.context, "", 10.5f, UiFactory.TEXT_SECONDARY);
        this.statusView.setPadding(0, UiFactory.dp(2.0f), 0, 0);
        this.statusView.setLineSpacing(UiFactory.dp(1.0f), 1.0f);
        this.content.addView(this.statusView, LayoutParamsFactory.createFullWidthParams());
        refreshStatus();
    }

    protected LinearLayout addSection2(String title) {
        this.content.addView(UiFactory.createSectionTitle(this.context, title));
        LinearLayout card = UiFactory.createCard(this.context);
        this.content.addView(card);
        return card;
    }

    protected EditText addInputField(LinearLayout card, String label, String key, String hint, String defaultValue, int inputType) {
        EditText input = UiFactory.createInput(this.context, hint, inputType);
        // The stored value, or defaultValue when none is stored, is set before the watcher is
        // attached, so this first setText is not seen by it.
        input.setText(ConfigPrefs.getString2(this.context, key, defaultValue));
        watchText(input, key, defaultValue);
        card.addView(UiFactory.createTitledCard(this.context, label, input));
        return input;
    }

    // 密码输入框，标题行带一个"显示"开关。
    protected EditText addInputWithToggle(LinearLayout card, String label, String key, String hint) {
        // Input type 129 is the text class with the password variation, so the text is masked
        // until PasswordVisibilityToggle changes it; the stored default here is empty.
        EditText input = UiFactory.createInput(this.context, hint, 129);
        input.setText(ConfigPrefs.getString2(this.context, key, ""));
        watchText(input, key, "");
        ViewGroup row = UiFactory.createRow(this.context);
        // Zero width with weight 1 lets the label take the free space and pushes the toggle to the
        // end of the row.
        row.addView(UiFactory.createText(this.context, label, 11.0f, UiFactory.TEXT_SECONDARY), new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView toggle = UiFactory.createLabel(this.context, "显示", false);
        toggle.setTextSize(10.0f);
        toggle.setPadding(UiFactory.dp(6.0f), UiFactory.dp(2.0f), UiFactory.dp(6.0f), UiFactory.dp(2.0f));
        row.addView(toggle);
        toggle.setOnClickListener(new PasswordVisibilityToggle(this, input, toggle));
        card.addView(UiFactory.createCardWithContent(this.context, row, input));
        return input;
    }

    protected void addNote(String text) {
        this.content.addView(UiFactory.createNoteCard(this.context, text, UiFactory.WARN), LayoutParamsFactory.createFullWidthParams());
    }
}
