/*
 * Per-file click listener for a drawer panel. Each instance is bound to one File and toggles that
 * file's selection on every click.
 */
package com.seltera.sentinel;

import android.view.View;

import java.io.File;

class FileClickListener implements View.OnClickListener {
    final DrawerPanel owner;

    final File file;

    FileClickListener(DrawerPanel owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        owner.toggleSelection(file);
    }
}
