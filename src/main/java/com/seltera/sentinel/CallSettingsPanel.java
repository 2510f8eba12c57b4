/*
 * Builds the call settings page from ParamEditorPage helpers. It adds a phone number field under
 * call.num, then count, gap and hold fields under call.times, call.gap and call.hold with defaults
 * 1, 5 and 10. A cost warning note follows, and buildStatusView() runs only after every section
 * exists.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.text.InputType;
import android.widget.LinearLayout;

/**
 * 拨打电话的参数设置页：拨打目标与拨号节奏。
 */
public class CallSettingsPanel extends ParamEditorPage {

    public CallSettingsPanel(Context context) {
        super(context, "拨打电话");

        // 区块1：拨打目标
        LinearLayout s1 = addSection2("拨打目标");
        addInputField(s1, "电话号码", "call.num", "如 10010 / 10086 / 10000", "", InputType.TYPE_CLASS_PHONE);

        // 区块2：拨号节奏
        LinearLayout s2 = addSection2("拨号节奏");
        addInputField(s2, "拨打次数", "call.times", "1", "1", InputType.TYPE_CLASS_NUMBER);
        addInputField(s2, "呼叫间隔（秒）", "call.gap", "两次拨号之间等多久", "5", InputType.TYPE_CLASS_NUMBER);
        addInputField(s2, "呼叫保持时间（秒）", "call.hold", "接通后保持多久再挂断", "10", InputType.TYPE_CLASS_NUMBER);

        addNote("批量拨号会产生真实通话与话费，对方也会看到来电显示。先用运营商自助号（10010 / 10086 / 10000）验证，别拿客户号码试。");

        buildStatusView();
    }

    /**
     * Returns the key "call", not the visible heading given to the superclass constructor.
     */
    @Override
    public String getTitle() { return "call"; }
}
