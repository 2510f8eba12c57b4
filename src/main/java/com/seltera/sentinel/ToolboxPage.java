/*
 * Builds the toolbox screen: a section title, a fixed note card, then one tappable card per
 * ToolboxMenu entry. Each card shows the entry's key as a bold title with an "打开 ›" hint on the
 * right. It also shows the entry's label underneath when UiFactory.showExtras is on. A tap goes to
 * IndexClickListener3 with the same index the card was built from. onRefresh does nothing, and
 * isEnabled always returns false.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

// 工具箱页：每件小工具一张可点的卡片，标题加一行副标题。
public class ToolboxPage extends FormPage {

    public ToolboxPage(Context activity) {
        super(activity);

        content.addView(UiFactory.createSectionTitle(activity, "工具箱"));
        content.addView(UiFactory.createNoteCard(activity,
            "现场速查用：拿起手机就要一个数，不采数据、不落盘、也不产生报告。"
                + "需要采一段数据再给结论的东西，都在各自的诊断页里。",
            UiFactory.TEXT_SECONDARY), LayoutParamsFactory.createFullWidthParams());

        // 列表从 ToolboxMenu 来。
        for (int index = 0; index < ToolboxMenu.getItemCount(); index = index + 1)
        {
            // Cards come after the title and note, so their screen order matches ToolboxMenu
            // indices 0 through getItemCount() minus one.
            content.addView(buildToolItem(index));
        }
    }

    private LinearLayout buildToolItem(int number)
    {
        MenuEntry item = ToolboxMenu.getItem(number);

        LinearLayout card = UiFactory.createCard(context);

        // 上行：工具名占满剩余宽度，"打开 ›"钉在右边。
        LinearLayout head = UiFactory.createRow(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = UiFactory.createText(context, item.key, 15, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        // Width 0 with weight 1 gives the title all the width left after the "打开 ›" text, so a
        // long name wraps inside its share instead of pushing the hint off the row.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        head.addView(title, titleParams);
        head.addView(UiFactory.createText(context, "打开 ›", 12, UiFactory.ACCENT));
        card.addView(head);

        // 副标题只在 showExtras 打开时显示。
        if (UiFactory.showExtras)
        {
            TextView sub = UiFactory.createText(context, item.label, 11, UiFactory.TEXT_SECONDARY);
            // Adds 1.5 dp of extra spacing between wrapped subtitle lines.
            sub.setLineSpacing(UiFactory.dp(1.5f), 1.0f);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subParams.setMargins(0, UiFactory.dp(6), 0, 0);
            card.addView(sub, subParams);
        }

        // 整张卡片都能点，别要求用户精确点标题那一行。
        card.setOnClickListener(new IndexClickListener3(this, number));
        return card;
    }

    @Override
    public void onRefresh()
    {
        return;
    }

    @Override
    public boolean isEnabled()
    {
        return false;
    }
}
