/*
 * Latest-version information handed down by the licence server with a successful check
 * (ActivationHelper.applyRemoteConfig); UpdateManager prefers it to the site's version file.
 * Empty strings mean nothing was handed down.
 */
package com.seltera.sentinel;

final class RemoteConfig {
    private RemoteConfig() {}

    static volatile String latestVersion = "";
    static volatile String updateUrl = "";
    static volatile String updateNote = "";

    static String getLatestVersion() { return latestVersion; }

    static String getUpdateUrl() { return updateUrl; }

    static String getUpdateNote() { return updateNote; }

    /** 按数字段比较版本号，a 更新时返回正数，例如 1.0.10 比 1.0.9 新 */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p > q ? 1 : -1;
        }
        return 0;
    }
}
