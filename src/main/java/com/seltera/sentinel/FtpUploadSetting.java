/*
 * Upload variant of FtpConfigPanel. It passes its title, "ftp.up.path" and path hint texts to the
 * parent and reports the type id ftp_up.
 */
package com.seltera.sentinel;

import android.content.Context;

public class FtpUploadSetting extends FtpConfigPanel {
    public FtpUploadSetting(Context ctx) {
        super(ctx, "FTP 上传", "ftp.up.path",
                "远端目录 / 文件名", "如 /upload/20260918.bin");
    }

    @Override public String getTitle() {
        return "ftp_up";
    }
}
