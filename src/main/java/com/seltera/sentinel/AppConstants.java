/*
 * Where the updater finds the site's version file. The address is a setting: the system property
 * "sentinel.site" (or an assignment before the check) points it at a server; by default it is this
 * machine.
 */
package com.seltera.sentinel;

final class AppConstants {
    private AppConstants() {}

    static String SITE_BASE_URL = System.getProperty("sentinel.site", "http://127.0.0.1:8771");
    static String VERSION_INFO_PATH = "/version.json";
}
