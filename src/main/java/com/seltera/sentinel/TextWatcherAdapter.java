/*
 * Saves one input of a ParamEditorPage to ConfigPrefs under its key on every change, stamps the
 * page's savedAt and re-renders its status line.
 */
package com.seltera.sentinel;

import android.text.Editable;
import android.text.TextWatcher;

class TextWatcherAdapter implements TextWatcher {
    final ParamEditorPage page;
    final String key;

    TextWatcherAdapter(ParamEditorPage page, String key) {
        this.page = page;
        this.key = key;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        ConfigPrefs.putString(page.context, key, s.toString());
        page.savedAt = System.currentTimeMillis();
        page.refreshStatus();
    }
}
