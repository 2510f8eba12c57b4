/*
 * Turns a coordinate into a text address through the AMap geocoder SDK, in two ways.
 * resolveAddress blocks the caller: it sets up the shared GeocodeSearch in initSearch on first
 * use, then geocode sends an async query and waits on a latch that the listener releases, and the
 * result for the last coordinate is cached. refreshShortAddress instead starts a daemon worker,
 * guarded by LOCK and inFlight, and the stored strings are read back through getShortAddress and
 * getFullAddress. formatAddress, cityDistrict and their helpers build display strings from a
 * RegeocodeAddress, and cleanText normalises each field first.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.util.Log;

import com.amap.api.maps.MapsInitializer;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.amap.api.services.geocoder.StreetNumber;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// 用高德 SDK 的逆地理编码把定位坐标换成文字地址，带结果缓存和后台短地址刷新。
public final class AddressResolver {

    private static final String LOG_TAG = "SentinelAddr";

    // 逆地理编码的搜索半径（米）。
    private static final float SEARCH_RADIUS1 = 200f;
    // 等待取址回调的最长时间。
    private static final long  TIMEOUT_MS   = 4000;

    /**
     * Set to true before the SDK calls are tried, so the privacy and initialize sequence runs at
     * most once per process even when it throws; only geocodeSearch creation is retried on later
     * calls.
     */
    private static boolean   sdkInitialized = false;
    /**
     * Holds the first failure text from setup; resolveAddress puts it into its error message when
     * initSearch returns false.
     */
    private static String    initError      = "";
    private static GeocodeSearch geocodeSearch = null;

    /**
     * Last coordinate sent through geocode; the NaN start values never compare equal, so the first
     * call always queries.
     */
    private static double cachedLat = Double.NaN, cachedLng = Double.NaN;
    private static String cachedAddress = "";
    private static String cachedError   = "";
    private static String cachedExtra   = "";

    // 后台短地址刷新：上次发起的坐标、结果和进行中标记。
    private static double shortLat = Double.NaN, shortLng = Double.NaN;
    /**
     * Read under LOCK by getShortAddress and getFullAddress.
     */
    static String shortAddress = "";
    static String fullAddress  = "";
    static final Object LOCK   = new Object();
    /**
     * Guarded by LOCK; while it is true, refreshShortAddress returns without starting another
     * worker.
     */
    static boolean inFlight = false;

    private AddressResolver() {}

    // 同步等待取址结果（最多 4 秒），把地址和错误写进报告。
    public static void applyLocation(Context ctx, DiagSession session, ScanReport2 report) {
        // Returns without touching the report if either argument is null; otherwise it blocks for
        // up to TIMEOUT_MS inside resolveAddress.
        if (session == null || report == null) return;
        ReportText r = resolveAddress(ctx,
                session.positionStats.minSample,
                session.positionStats.maxSample);
        report.plmn = r.summary;
        report.tac  = r.title;
    }

    /**
     * Both getters read under LOCK, the same monitor that guards inFlight.
     */
    public static String getShortAddress() { synchronized (LOCK) { return shortAddress; } }

    public static String getFullAddress() { synchronized (LOCK) { return fullAddress; } }

    /**
     * Joins city and district, using the province when the cleaned city is empty; e.g. province
     * "P", city "", district "D" gives "PD".
     */
    static String cityDistrict(RegeocodeAddress ra) {
        String prov  = cleanText(ra.getProvince());
        String city  = cleanText(ra.getCity());
        String dist  = cleanText(ra.getDistrict());
        String cityCell = city.isEmpty() ? prov : city;
        return (cityCell + dist).trim();
    }

    /**
     * The prefix is province, city and district with repeats dropped, followed by the first
     * non-empty of street plus number, township, the SDK's formatted address with brackets
     * stripped (returned alone, without the prefix), and neighbourhood or building. Example: "X市",
     * "X市", "Y区" with street "Z路" and number "8号" gives "X市Y区Z路8号". Returns "" when every source
     * is empty.
     */
    static String formatAddress(RegeocodeAddress ra) {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, ra.getProvince());
        appendPart(sb, ra.getCity());
        appendPart(sb, ra.getDistrict());
        String st = streetOrRoad(ra);
        if (!st.isEmpty()) return sb.toString() + st;                 // 有具体门牌/道路，直接用
        String township = cleanText(ra.getTownship());                // 有镇/村
        if (!township.isEmpty()) return sb.toString() + township;
        String formatted = stripBrackets(ra.getFormatAddress());      // 高德给的完整地址，去掉括号里的内容
        if (!formatted.isEmpty()) return formatted;
        String hood = neighborhoodOrBuilding(ra);                     // 小区/单位/楼牌兜底
        if (!hood.isEmpty()) return sb.toString() + hood;
        return "";
    }

    // 追加一段地址，和已有结尾重复时跳过。
    private static void appendPart(StringBuilder sb, String part) {
        String clean = cleanText(part);
        if (clean.isEmpty()) return;
        // Only a suffix match is checked, so a city equal to the province is appended once, but a
        // repeat that is not at the very end is kept.
        if (sb.length() > 0 && sb.toString().endsWith(clean)) return;
        sb.append(clean);
    }

    /**
     * Drops everything inside ASCII or full-width round and square brackets and counts depth so
     * nested pairs work; e.g. "A路(近B(东))1号" becomes "A路1号". A stray closing bracket is ignored,
     * and an unclosed opening one drops the rest of the string.
     */
    private static String stripBrackets(String s) {
        String t = cleanText(s);
        if (t.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '(' || c == '\uFF08' || c == '[' || c == '\u3010') {            // ( （ [ 【
                depth++;
            } else if (c == ')' || c == '\uFF09' || c == ']' || c == '\u3011') {    // ) ） ] 】
                if (depth > 0) depth--;
            } else if (depth == 0) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /**
     * A street name wins and gets its house number appended, which may be empty; otherwise the
     * first road with a non-empty cleaned name is used.
     */
    private static String streetOrRoad(RegeocodeAddress ra) {
        StreetNumber sn = ra.getStreetNumber();
        if (sn != null) {
            String street = cleanText(sn.getStreet());
            if (!street.isEmpty()) return street + cleanText(sn.getNumber());
        }
        List<RegeocodeRoad> roads = ra.getRoads();
        if (roads != null && !roads.isEmpty()) {
            for (int i = 0; i < roads.size(); i++) {
                String road = cleanText(roads.get(i).getName());
                if (!road.isEmpty()) return road;
            }
        }
        return "";
    }

    // 小区/单位/楼牌号，都空就返回空串。
    private static String neighborhoodOrBuilding(RegeocodeAddress ra) {
        String n = cleanText(ra.getNeighborhood());
        if (!n.isEmpty()) return n;
        return cleanText(ra.getBuilding());
    }

    // 高德的无数据字段有时回 "[]" 或 "null" 字面，统一按空处理。
    static String cleanText(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.equals("[]") || t.equals("null")) return "";
        return t;
    }

    /**
     * Uses the shared geocodeSearch, so initSearch must have succeeded first. The listener is
     * replaced on every call, so only the waiter for the latest query is attached. An error in
     * cb[1] takes precedence over any address, and an empty address is turned into an error.
     */
    private static ReportText geocode(Context ctx, double lat, double lng) {
        ReportText out = new ReportText();
        final String[] cb = new String[3]; // 地址、错误、附加信息
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            geocodeSearch.setOnGeocodeSearchListener(new ReverseGeocodeWaiter(cb, latch));

            RegeocodeQuery query = new RegeocodeQuery(
                    new LatLonPoint(lat, lng), SEARCH_RADIUS1, "gps");
            geocodeSearch.getFromLocationAsyn(query); // 异步，结果由监听器填进 cb 后放开 latch
        } catch (Throwable e) {
            out.title = "发起取址请求失败：" + e;
            // Nothing waits on the latch after this early return, so releasing it has no other
            // effect.
            latch.countDown();
            return out;
        }

        // gone is false both on timeout and on interrupt; on interrupt the thread's flag is set
        // again so callers can still see it.
        boolean gone;
        try { gone = latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); gone = false; }
        // The message shows 4000 / 1000 = 4 seconds.
        if (!gone) { out.title = "取址超时（" + (TIMEOUT_MS / 1000) + " 秒内没有回应，多半是网络不通）"; return out; }

        if (cb[1] != null) { out.title = cb[1]; return out; }
        out.summary  = cb[0] != null ? cb[0] : "";
        out.detail    = cb[2] != null ? cb[2] : "";
        if (out.summary.isEmpty()) out.title = "高德没有给出这个坐标的地址";
        return out;
    }

    /**
     * Synchronized on the class so concurrent first calls create one GeocodeSearch. It always uses
     * the application context, so the static field holds no Activity. It returns false only when
     * GeocodeSearch construction throws; an earlier initialize failure is logged and recorded but
     * does not stop the attempt.
     */
    private static synchronized boolean initSearch(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (!sdkInitialized) {
            sdkInitialized = true;
            try {
                // The privacy show and agree calls come before initialize and before GeocodeSearch
                // is constructed.
                MapsInitializer.updatePrivacyShow(app, true, true);
                MapsInitializer.updatePrivacyAgree(app, true);
                MapsInitializer.initialize(app);
            } catch (Throwable t) {
                initError = "高德 SDK 初始化失败：" + t;
                android.util.Log.w(LOG_TAG, initError, t);
            }
        }
        if (geocodeSearch != null) return true;
        try {
            geocodeSearch = new GeocodeSearch(app);
            return true;
        } catch (Throwable t) {
            // An earlier SDK error is kept if present, so the first cause is the one reported.
            if (initError.isEmpty()) initError = "取址引擎创建失败：" + t;
            android.util.Log.w(LOG_TAG, "GeocodeSearch 创建失败", t);
            return false;
        }
    }

    // 同步取址；同一坐标已有结果或错误时直接返回缓存。
    public static ReportText resolveAddress(Context ctx, double lat, double lng) {
        // A cache hit needs an exact double match on both coordinates and a stored address or
        // error; e.g. a timeout at (30.5, 114.3) is returned again for that point without a new
        // query. Any miss replaces the single cache entry with the new result, errors included.
        ReportText out = new ReportText();
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            out.title = "这次采集没有有效定位，给不出地址";
            return out;
        }
        if (lat == cachedLat && lng == cachedLng
                && (!cachedAddress.isEmpty() || !cachedError.isEmpty())) {
            out.summary = cachedAddress; out.title = cachedError; out.detail = cachedExtra;
            return out;
        }
        // An init failure returns before the cache is written, so the next call tries again.
        if (!initSearch(ctx)) {
            out.title = "取址模块没起来（" + initError + "）";
            return out;
        }
        ReportText out2 = geocode(ctx, lat, lng);
        cachedLat = lat; cachedLng = lng;
        cachedAddress = out2.summary; cachedError = out2.title; cachedExtra = out2.detail;
        return out2;
    }

    // 在后台线程取址；坐标没变或已有请求在跑时不重复发起。
    public static void refreshShortAddress(final Context ctx, final double lat, final double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) return;
        if (lat == shortLat && lng == shortLng) return;
        // inFlight is tested and set in one synchronized block so two callers cannot both start a
        // worker.
        synchronized (LOCK) {
            if (inFlight) return;
            inFlight = true;
        }
        // The coordinates are recorded as soon as a worker starts, so a repeat of the same point
        // is skipped before its result arrives.
        shortLat = lat; shortLng = lng;
        final Context app = ctx.getApplicationContext();
        Thread worker = new Thread(new ReverseGeocodeTask(app, lat, lng), "addr-short");
        worker.setDaemon(true); // 守护线程，不阻止进程退出。
        worker.start();
    }

    /**
     * Maps AMap result codes to user-facing text; 1102 and 1802 share a message, and any unlisted
     * code is shown with its number.
     */
    static String errorMessage(int code) {
        if (code == 1002) return "高德 Key 无效或已过期";
        if (code == 1003) return "这把 Key 没有开通搜索服务";
        if (code == 1004) return "当日取址额度已用完";
        if (code == 1005) return "请求过于频繁，被高德限流";
        if (code == 1008) return "签名或包名与高德控制台登记的不符";
        if (code == 1009) return "这把 Key 的平台与搜索服务不匹配";
        if (code == 1102) return "连高德超时";
        if (code == 1802) return "连高德超时";
        if (code == 1806) return "网络不通";
        return "高德返回错误码 " + code;
    }
}
