/*
 * Abstract form page that lays out FTP connection settings in three sections: server,
 * authentication and path. After the fields it adds a note about plaintext storage and builds the
 * status view. Subclasses supply only the title and the key, label and hint of the remote path
 * field.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.text.InputType;
import android.widget.LinearLayout;

public abstract class FtpConfigPanel extends ParamEditorPage {

    protected FtpConfigPanel(Context context, String title, String remData, String remLabel, String remHint) {
        super(context, title);
        // —— 服务器组：地址 + 端口 ——
        LinearLayout server = addSection2("服务器");
        addInputField(server, "FTP 地址", "ftp.host", "如 ftp.example.com 或 192.168.1.10", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The port hint and default value are both 21, and the field uses the number input type.
        addInputField(server, "端口", "ftp.port", "21", "21", InputType.TYPE_CLASS_NUMBER);
        // —— 认证组：用户名 + 密码（用户名留空 → 匿名） ——
        LinearLayout auth = addSection2("认证");
        addInputField(auth, "用户名", "ftp.user", "留空按匿名登录（anonymous）", "", InputType.TYPE_CLASS_TEXT);
        // The password uses the toggle variant, unlike the plain text fields around it.
        addInputWithToggle(auth, "密码", "ftp.pass", "留空表示无密码");
        // —— 路径组：远端路径，标签/键/提示由子类传入 ——
        LinearLayout path = addSection2("路径");
        // The remote path is the only field whose key comes from the subclass, so every subclass
        // uses the same host, port, user and password keys.
        addInputField(path, remLabel, remData, remHint, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addNote("密码以明文存在本机应用私有目录里（别的 App 读不到，但 root 与整机备份能拿走）。本工具的定位就是不托管凭据 —— 别在这里填生产系统的主账号。");
        // Called after every section and the note have been added.
        buildStatusView();
    }
}
