/*
 * Click handler that flips an EditText between masked and visible password input and updates a
 * label's text and color to match.
 */
package com.seltera.sentinel;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** 密码框显隐切换：点一下在明文与遮盖之间切换。 */
class PasswordVisibilityToggle implements View.OnClickListener {

    final ParamEditorPage owner;
    final EditText input;
    final TextView toggleLabel;
    /**
     * Starts false, so the first click switches the input to visible text.
     */
    private boolean passwordVisible;

    PasswordVisibilityToggle(ParamEditorPage owner, EditText input, TextView toggleLabel) {
        this.owner = owner;
        this.input = input;
        this.toggleLabel = toggleLabel;
    }

    @Override
    public void onClick(View v) {
        passwordVisible = !passwordVisible;
        // The variation is combined with TYPE_CLASS_TEXT, because a variation on its own carries
        // no input class.
        input.setInputType((passwordVisible
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD)
                | InputType.TYPE_CLASS_TEXT);
        // Resetting the input type can move the cursor, so it is put back at the end of the text.
        input.setSelection(input.getText().length());
        toggleLabel.setText(passwordVisible ? "隐藏" : "显示");
        // Warning color while the text is visible, secondary text color while it is masked.
        toggleLabel.setTextColor(passwordVisible
                ? UiFactory.WARN
                : UiFactory.TEXT_SECONDARY);
    }
}
