/*
 * FTP download settings panel: it passes its title, preference key, field label and hint to
 * FtpConfigPanel, and reports "ftp_down" as its key.
 */
package com.seltera.sentinel;

import android.content.Context;

public class FtpDownloadConfig extends FtpConfigPanel {
  public FtpDownloadConfig(Context context) {
    super(context, "FTP 下载", "ftp.down.path", "远端文件路径", "如 /download/test100m.bin");
  }
  @Override public String getTitle() { return "ftp_down"; }
}
