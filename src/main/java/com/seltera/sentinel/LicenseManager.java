/*
 * Turns a locally stored, server-signed credential into one of seven license states that drive all
 * the status text, banners and shared license summaries. init loads the credential, key,
 * server-time anchor, offline window, revocation record and time watermark from SharedPreferences
 * and backup files, then refreshState computes the state. refreshState checks, in order, the
 * installed package's signing certificate, whether a credential exists, a one-time parse (Base32
 * decode, length, version, ECDSA verification, key binding), revocation, system-clock rollback
 * against the watermark, expiry and the online deadline. applyServerResponse and markRevoked
 * change the inputs, persist them and refresh again. All state lives in static fields; the
 * mutators are synchronized and the getters read the cached fields without refreshing.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 本地授权管理器。
 *
 * ═══════ 凭据格式 v2（Base32）═══════
 *
 *   NWO2 前缀可有可无，正文里的空格/连字符/短横线会被忽略。
 *
 *   凭据内容 = 字节头(17) + 签名(68~74)，整体 base32 编码：
 *     [0]     版本+套餐：高 4 位固定 2，低 4 位 套餐码
 *     [1..4]  到期 unix 秒  big-endian，0xFFFFFFFF = 永久
 *     [5..8]  授权截止 unix 秒（联网窗口），0 或 0xFFFFFFFF = 无
 *     [9..14] 设备绑定（定长 6 字节）：全 0 = 不绑定；否则是 key 派生字节，
 *             换别的密钥就对不上
 *     [15..16] 本地不读
 *     [17..]  ECDSA 签名（SHA256withECDSA，68~74 字节）
 *
 *   NWO1 开头的旧版离线长码已停用，直接报错。
 */
public final class LicenseManager {
    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private LicenseManager() {}

    // 永久版的套餐码
    private static final int PLAN_LIFETIME = 0x6;
    // 试用版的套餐码
    private static final int PLAN_TRIAL = 0x1;
    // 没有有效凭据时的套餐码
    private static final int PLAN_DEFAULT = 5;

    /**
     * These preference key strings are what existing installs have on disk, so renaming any of
     * them makes loadState read the default instead of the stored value.
     */
    private static final String SERVER_TIME_PREF_KEY = "oksrv";    // 上次联网时服务器时间(ms)
    private static final String ELAPSED_AT_SYNC_PREF_KEY = "okela"; // 那次联网时，本机真实时钟读数
    private static final String OFFLINE_WINDOW_PREF_KEY = "netwin"; // 服务端说的离线窗口(秒)
    private static final String WATERMARK_FILE_NAME = "w.dat";     // 时间水位线备份
    private static final String USER_FILE_NAME = "user.dat";       // 凭据备份

    // 最近一次看到的最大可信时间(ms)。用来发现「系统时间被往回调」：用户调回真时间后这个值够大，能立刻看出骗局。
    private static long lastTrustedTime;
    // 上次返回的状态，用来判断状态是否刚发生变化
    private static int lastReportedState = Integer.MIN_VALUE;

    // 官方安装包签名证书的 SHA-256（大写十六进制），本机算出的不一样就拒绝授权
    private static final String EXPECTED_SIGNING_HASH =
            "55D6D9FB8450E72A064F0109D041D571EAE7ABDFBEB04BD54E04B219F435855B";
    // 验证凭据签名用的 EC 公钥（X.509 / Base64）
    private static final String PUBLIC_KEY_BASE64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEJ5fOuOfecGAAGziQdDYiLJQhxIbOwmOBmGOD" +
            "r9oal0YOeTeeDjxDcHnTokMNZgONQouErVQT4aXbW0UBfbMsSw==";
    /**
     * The V2 prefix must be removed before decoding, because N, W, O and 2 are all accepted Base32
     * characters and would otherwise be decoded as data and shift every header byte.
     */
    private static final String PREFIX_V2 = "NWO2";
    private static final String PREFIX_V1 = "NWO1";

    // 系统时间比水位线早出这个范围以内，不算被调早
    private static final long CLOCK_SKEW_TOLERANCE_MS = 5 * 60 * 1000L;

    /**
     * The watermark and revocation record also live in this preference file, under the literal
     * keys "wm" and "revoked" used further down.
     */
    private static final String PREFS_NAME = "lic";
    private static final String PREF_CREDENTIAL = "cred";
    private static final String PREF_LICENSE_KEY = "key";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The state codes are what getState returns and what refreshAndCheckChanged compares against
     * lastReportedState.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_EXPIRED = 2;
    public static final int STATE_CLOCK_TAMPERED = 3;
    public static final int STATE_BAD_SIGNATURE = 4;
    public static final int STATE_NEED_ONLINE = 5;
    public static final int STATE_REVOKED = 6;

    // ═══════════════════ 状态 ═══════════════════
    private static String credential;
    /**
     * Two rules compare against it: its derived bytes must match a credential's non-zero bind
     * bytes, and a revocation only applies while it equals revokedKey.
     */
    private static String licenseKey;      // 服务端下发的密钥，用来校对凭据 bind
    /**
     * Set before loadState runs, so the load happens at most once per process even if it throws.
     */
    private static boolean initialized;

    // 服务端撤销记录：绑定到当时那把 key，换新 key 或收到新凭据就不再生效
    private static String revokedKey;
    /**
     * Only the three SealedStrings values accepted by markRevoked are ever stored here, and the
     * label and message methods branch on them.
     */
    private static String revokedReason;

    // 解析结果缓存（解析一次，结果存进这里）
    private static int planType = PLAN_DEFAULT; // 凭据里编码的套餐码（低 4 位）
    /**
     * Kept in milliseconds: the credential carries Unix seconds and parseCredential multiplies by
     * 1000.
     */
    private static long expiresAt;         // 0 = 永久
    private static long authDeadline;      // 下次必须联网的时刻（授权截止）；0 = 无限制
    /**
     * Set only by applyServerResponse, from a seconds field multiplied by 1000, and persisted so
     * currentServerTime can use it after a restart.
     */
    private static long serverTimeMillis; // 上次联网拿到的服务器时间(ms)，0 = 从没有
    private static long elapsedAtSync;    // 那次联网时，本机真实时钟读数
    /**
     * Updated only when applyServerResponse can derive a window between 1 second and 400 days;
     * otherwise the previous value stays.
     */
    private static int offlineWindowSeconds; // 服务端说的离线窗口(秒)，0 = 显示时按 24 小时
    private static boolean signatureValid;
    /**
     * Parsing is expensive (signature verification), so it runs once per credential;
     * applyServerResponse and clearLicense reset this flag so the next refresh parses again.
     */
    private static boolean credentialParsed;
    private static String parseError;
    /**
     * Only refreshState, clearLicense and init's load path assign this; the public getters just
     * read it.
     */
    private static int state = STATE_NONE;
    private static String statusMessage = "";

    // ═══════════════════ 初始化 ═══════════════════

    public static synchronized void init(Context ctx) {
        // A second call does nothing, so later state changes must come from refreshState through
        // the other public methods.
        if (initialized) return;
        initialized = true;
        loadState(ctx);
        // Seeding the last reported state with the freshly loaded one means the first
        // refreshAndCheckChanged only returns true for a real change after startup.
        lastReportedState = state;
    }

    private static void loadState(Context ctx) {
        // Preferences are the primary store; the backup file is read unconditionally but only
        // fills in when preferences have no credential.
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        credential = prefs.getString(PREF_CREDENTIAL, null);
        licenseKey = prefs.getString(PREF_LICENSE_KEY, null);
        String backup = readCredentialFile(ctx);
        if (credential == null) credential = backup;
        // Taking the larger of the two copies means clearing only one store cannot lower the
        // watermark; for example prefs 0 and file 1,700,000,000,000 gives 1,700,000,000,000.
        lastTrustedTime = Math.max(prefs.getLong("wm", 0L), readWatermarkFile(ctx));
        serverTimeMillis = prefs.getLong(SERVER_TIME_PREF_KEY, 0L);
        elapsedAtSync = prefs.getLong(ELAPSED_AT_SYNC_PREF_KEY, 0L);
        offlineWindowSeconds = prefs.getInt(OFFLINE_WINDOW_PREF_KEY, 0);
        // 撤销记录格式：key|原因
        String revoked = prefs.getString("revoked", null);
        if (revoked != null) {
            // indexOf finds the first '|', so the key part cannot contain one but the reason may.
            int sep = revoked.indexOf('|');
            // Both sides must be non-empty: "abc|", "|x" or a value without '|' leave revokedKey
            // and revokedReason null, so no revocation applies.
            if (sep > 0 && sep < revoked.length() - 1) {
                revokedKey = revoked.substring(0, sep);
                revokedReason = revoked.substring(sep + 1);
            }
        }
        // Computes the initial state from everything loaded above, including the
        // signing-certificate check.
        refreshState(ctx);
    }

    // ═══════════════════ 对外查询 ═══════════════════

    public static boolean isTrial() { return planType == PLAN_TRIAL; }

    /**
     * Returns the cached state; callers that need a current answer should go through
     * refreshAndCheckChanged first.
     */
    public static int getState() { return state; }

    public static boolean isActive() { return state == STATE_ACTIVE; }

    /**
     * An empty string counts the same as no key.
     */
    public static boolean hasLicenseKey() { return licenseKey != null && !licenseKey.isEmpty(); }

    public static long getExpiresAt() { return expiresAt; }

    /** 距离下次必须联网还剩多少毫秒；没有截止时返回 Long.MAX_VALUE */
    public static long getTimeUntilAuthDeadline() {
        // Long.MAX_VALUE is the "no deadline" marker that getAuthCountdownText and getBannerText
        // test for; otherwise the result goes negative once the deadline has passed.
        if (authDeadline <= 0L) return Long.MAX_VALUE;
        return authDeadline - currentTrustedTime();
    }

    public static String getExpiryText() {
        if (expiresAt == 0L) return "永久";
        long remaining = expiresAt - currentTrustedTime();
        // Example: 2 days 3 hours remaining is 3,060 minutes, above 2,880, so formatDuration gives
        // "2 天" and the text is "2 天后".
        return remaining <= 0L ? "已到期" : formatDuration(remaining) + "后";
    }

    public static String getAuthCountdownText() {
        long remaining = getTimeUntilAuthDeadline();
        // The sentinel must be tested before formatting, since formatDuration(Long.MAX_VALUE)
        // would print a huge day count; an em dash is shown instead.
        if (remaining == Long.MAX_VALUE) return "\u2014";
        return remaining <= 0L ? "已到时间" : formatDuration(remaining);
    }

    public static String getStatusLabel() {
        switch (state) {
            case STATE_ACTIVE:
                return isTrial() ? "试用中" : "已授权";
            case STATE_EXPIRED:
                return "已到期";
            case STATE_CLOCK_TAMPERED:
                return "系统时间异常";
            case STATE_BAD_SIGNATURE:
                return "非官方安装包";
            case STATE_NEED_ONLINE:
                return "需要联网认证";
            case STATE_REVOKED:
                // A revocation whose reason equals SealedStrings.decodedString69 is labelled as
                // expired rather than as stopped.
                return !SealedStrings.decodedString69.equals(revokedReason) ? "授权已停用" : "已到期";
            default:
                return "未授权";
        }
    }

    public static String describeState() {
        switch (state) {
            case STATE_ACTIVE: {
                StringBuilder sb = new StringBuilder();
                // Permanent credentials show the plan name only; dated ones add the expiry date
                // and remaining time from the trusted clock.
                if (expiresAt == 0L) {
                    sb.append(getPlanName());
                    sb.append(" · 永久有效");
                } else {
                    sb.append(getPlanName());
                    sb.append(" · 有效至 ");
                    sb.append(formatDate(expiresAt));
                    sb.append("（");
                    sb.append(formatRemaining(expiresAt - currentTrustedTime()));
                    sb.append("）");
                }
                // The online-deadline line appears only when the credential carried a deadline; a
                // zero or negative remainder shows the "connecting" text instead of a duration.
                if (authDeadline > 0L) {
                    long untilAuth = getTimeUntilAuthDeadline();
                    sb.append("\n下次必须联网认证：");
                    sb.append(formatDate(authDeadline));
                    sb.append(untilAuth > 0L ? "（还有 " + formatDuration(untilAuth) + "）"
                            : "（已到时间，正在联网…）");
                }
                return sb.toString();
            }
            case STATE_EXPIRED:
                // The overdue duration is based on the trusted clock, which was past expiresAt
                // when refreshState last set this state.
                return getPlanName() + " 已于 " + formatDate(expiresAt) + " 到期（过期 "
                        + formatDuration(currentTrustedTime() - expiresAt)
                        + "）\n续期或换新密钥后即可继续使用。";
            case STATE_CLOCK_TAMPERED:
                return "检测到系统时间被调早，授权暂停。请把系统时间调回正确值 —— 调回后会自动恢复，不需要重新激活。";
            case STATE_BAD_SIGNATURE:
                return "本安装包的签名与官方不一致，说明它被改动过（或不是从官方渠道安装的）。"
                        + "授权功能在这种情况下不生效。请安装官方原包。";
            case STATE_NEED_ONLINE:
                return "已超过 " + getOfflineWindowText()
                        + "未联网认证，功能已暂停。\n授权本身仍在有效期内（"
                        + (expiresAt == 0L ? "永久" : formatRemaining(expiresAt - currentTrustedTime()))
                        + "）。连上网络就会自动恢复，你什么都不用做。";
            case STATE_REVOKED:
                // Revocation text is chosen by reason: decodedString69 reads as expired,
                // decodedString68 as moved to another device, anything else as a generic stop.
                if (SealedStrings.decodedString69.equals(revokedReason)) {
                    return getPlanName() + " 已于 " + formatDate(expiresAt)
                            + " 到期（云端已确认）。\n续期或换新密钥后即可继续使用。";
                }
                if (SealedStrings.decodedString68.equals(revokedReason)) {
                    return "这个密钥已在另一台设备上激活，本机授权已暂停（云端已确认）。\n"
                            + "如果这是误操作，联系客服在后台解绑后，本机会在下次联网时自动恢复 —— "
                            + "不用重装，也不用输入任何东西。\n"
                            + "如果确实换了手机，新手机需要重新走一次「购买授权」。";
                }
                return "这个授权已被停用（云端已确认）。\n"
                        + "停用是可逆的：如果是误操作，联系客服恢复后本机会自动解开，不需要重新购买。";
            default:
                // With no parsed credential, the text depends only on whether a key is already
                // stored.
                return hasLicenseKey()
                        ? "密钥已在本机，但还没有成功联网认证过。连上网络就会自动激活。"
                        : "在下面的「购买授权」里下单付款，管理员确认到账后会自动激活，不需要手动输入密钥 —— "
                        + "解锁「双网对比」「网络测试」「AI 诊断」三个菜单。「概览」及其子页不受限制，可先体验。";
        }
    }

    /** 顶部提示条文字；不需要提示时返回 null */
    public static String getBannerText() {
        switch (state) {
            case STATE_ACTIVE: {
                // A permanent license uses Long.MAX_VALUE so it never satisfies the expiry
                // thresholds below.
                long untilExpiry = expiresAt == 0L ? Long.MAX_VALUE : expiresAt - currentTrustedTime();
                long untilAuth = getTimeUntilAuthDeadline();
                // The online prompt wins only when the deadline comes before expiry and is within
                // 6 hours. Example: deadline in 5 hours and expiry in 10 days shows the online
                // prompt; deadline in 5 hours but expiry in 2 hours falls through to the expiry
                // banner.
                if (untilAuth < untilExpiry && untilAuth < 6 * 3600 * 1000L) {
                    return untilAuth <= 0L ? "正在联网认证…"
                            : "还有 " + formatDuration(untilAuth) + " 需要联网认证 · 点这里立即认证";
                }
                // The expiry warning starts 3 days (259,200,000 ms) before expiry; null means no
                // banner.
                if (untilExpiry <= 3 * 86400 * 1000L) {
                    return "授权" + getExpiryText() + "到期 · 点这里查看或续期";
                }
                return null;
            }
            case STATE_EXPIRED:
                return "授权已到期 · 点这里续期";
            case STATE_CLOCK_TAMPERED:
                return "系统时间异常，授权已暂停 · 点这里查看";
            case STATE_BAD_SIGNATURE:
                return "非官方安装包，授权不可用 · 点这里查看";
            case STATE_NEED_ONLINE:
                return "超过 " + getOfflineWindowText() + "未联网，功能已暂停（授权未过期）· 点这里认证";
            case STATE_REVOKED:
                return !SealedStrings.decodedString69.equals(revokedReason) ? "授权已被停用 · 点这里查看"
                        : "授权已到期 · 点这里续期";
            default:
                return "未授权 · 当前只开放「概览」。点这里去激活";
        }
    }

    private static String getPlanName() {
        // Codes not listed here, including PLAN_DEFAULT, fall to the generic label.
        switch (planType) {
            case PLAN_TRIAL:
                return "1 天试用";
            case 2:
                return "1 个月版";
            case 3:
                return "3 个月版";
            case 4:
                return "12 个月版";
            case PLAN_LIFETIME:
                return "永久版";
            case 7:
                return "24 个月版";
            default:
                return "已授权";
        }
    }

    private static String getRevokedMessage() {
        // The result becomes statusMessage when refreshState enters the revoked state; unknown
        // reasons get the generic sentence.
        if (SealedStrings.decodedString70.equals(revokedReason)) return "这个授权已被停用";
        if (SealedStrings.decodedString69.equals(revokedReason)) return "这个授权已经到期";
        if (SealedStrings.decodedString68.equals(revokedReason)) return "这个密钥已迁移到另一台设备";
        return "这个授权已不可用";
    }

    // ═══════════════════ Base32 编码（凭据与设备码共用） ═══════════════════
    private static final String BASE32_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** 剥掉空格/连字符/短横线，只留正文 */
    private static String stripSeparators(String s) {
        // Null becomes empty, which decodes to zero bytes and then fails the length check in
        // parseCredential.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Skips any whitespace, ASCII hyphen, en dash and em dash, so grouped or line-wrapped
            // credentials decode the same as a continuous string.
            if (Character.isWhitespace(c) || c == '-' || c == '\u2013' || c == '\u2014') continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Emits bits most-significant first in 5-bit groups without '=' padding. Example: 6 bytes are
     * 48 bits, giving 9 full characters plus 3 leftover bits padded with two zero bits, so 10
     * characters.
     */
    private static String encodeBase32(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            // The int buffer overflows harmlessly: fewer than 5 unread bits remain before each
            // shift, and only the low bits are ever masked out.
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(BASE32_ALPHABET.charAt((buffer >> bits) & 31));
            }
        }
        if (bits > 0) {
            sb.append(BASE32_ALPHABET.charAt((buffer << (5 - bits)) & 31));
        }
        return sb.toString();
    }

    private static byte[] decodeBase32(String s) {
        // 抄错容错：O->0，I/L->1
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            char u = Character.toUpperCase(c);
            if (u == 'O') u = '0';
            else if (u == 'I' || u == 'L') u = '1';
            if (BASE32_ALPHABET.indexOf(u) < 0) {
                throw new IllegalArgumentException("凭据里有不认识的字符「" + c + "」，请重新联网获取");
            }
            sb.append(u);
        }
        String t = sb.toString();
        // Output length is floor(chars × 5 / 8), so trailing padding bits are dropped; for example
        // 140 characters give 700 bits and 87 bytes.
        byte[] output = new byte[t.length() * 5 / 8];
        int buffer = 0, bits = 0, idx = 0;
        for (char c : t.toCharArray()) {
            buffer = (buffer << 5) | BASE32_ALPHABET.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                // The index guard keeps a partial final group from writing past the computed
                // length.
                if (idx < output.length) output[idx++] = (byte) ((buffer >> bits) & 0xFF);
            }
        }
        return output;
    }

    private static long readUint32(byte[] data, int offset) {
        // Big-endian and widened to long so that 0xFFFFFFFF stays 4,294,967,295 instead of
        // becoming -1.
        return (((long) (data[offset] & 0xFF)) << 24)
                | (((long) (data[offset + 1] & 0xFF)) << 16)
                | (((long) (data[offset + 2] & 0xFF)) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static void parseCredential(Context ctx, String cred) {
        parseError = null;
        cred = cred.trim();
        String validationCred = cred;
        // The V2 prefix is optional and matched in any case; text without either prefix is decoded
        // as it stands.
        if (startsWithIgnoreCase(cred, PREFIX_V2)) {
            validationCred = cred.trim().substring(PREFIX_V2.length());
        } else if (startsWithIgnoreCase(cred, PREFIX_V1)) {
            // V1 credentials are rejected before decoding, so they never reach the length or
            // signature checks.
            parseError = "本机存的是旧版离线长码（" + PREFIX_V1 + " 开头），已经停用 —— 服务端不再"
                    + "签发这种码，签出来也激活不了。在授权页的「购买授权」里重新下单即可，密钥"
                    + "会由服务端自动下发到本机，不需要输入。";
            return;
        }
        byte[] raw;
        try {
            String stripped = stripSeparators(validationCred);
            raw = decodeBase32(stripped);
        } catch (IllegalArgumentException e) {
            parseError = e.getMessage();
            return;
        }
        // Raw length must be 85 to 91 bytes (17-byte header plus 68–74 signature bytes). Example:
        // 140 characters decode to 87 bytes, leaving a 70-byte signature, which passes.
        int headerLen = 17;
        int sigLen = raw.length - headerLen;
        if (sigLen < 68 || sigLen > 74) {
            parseError = "凭据长度不对（" + raw.length + " 字节），多半是服务器返回时被截断了，"
                    + "请点「立即联网认证」重新获取";
            return;
        }
        byte[] header = Arrays.copyOfRange(raw, 0, headerLen);
        byte[] signature = Arrays.copyOfRange(raw, headerLen, raw.length);

        // Example: a first byte of 0x26 gives version 2 and plan 6, the lifetime plan; any version
        // nibble other than 2 is rejected.
        int versionPlan = header[0] & 0xFF;
        int v = (versionPlan >> 4) & 0xF;
        int plan = versionPlan & 0xF;
        if (v != 2) {
            parseError = "凭据版本不认识（v" + v + "），请升级 App";
            return;
        }
        // The signature covers all 17 header bytes, so plan, dates and bind bytes cannot be
        // altered without failing here.
        if (!verifySignature(header, signature)) {
            parseError = "凭据校验不通过（不是本服务签发的，或传输中被改过）";
            return;
        }
        // Bytes 9 to 14 form the 6-byte binding; all zeros means the credential is not tied to any
        // key.
        byte[] bindBytes = Arrays.copyOfRange(header, 9, 15);
        if (!isAllZero(bindBytes)) {
            // A bound credential needs a stored key whose normalized SHA-256 prefix equals the
            // bind bytes; without a key it always fails.
            String currentKey = hasLicenseKey() ? licenseKey : "";
            if (currentKey.isEmpty() || !java.util.Arrays.equals(
                    bindBytes, deriveKeyBytes(currentKey))) {
                parseError = "凭据与本机密钥对不上（key=" + (currentKey.isEmpty() ? "无" : currentKey)
                        + "），请点「立即联网认证」重新获取";
                return;
            }
        }
        // 凭据通过签名才走到这里，篡改过的 plan 在 verifySignature 之前就返回了
        planType = plan;
        long exp = readUint32(header, 1);
        // Example: an all-ones expiry becomes 0, meaning permanent; 1,800,000,000 becomes
        // 1,800,000,000,000 ms.
        expiresAt = exp == UINT32_NONE_VALUE ? 0L : exp * 1000L;
        long deadline = readUint32(header, 5);
        // Both 0 and all-ones mean no deadline, stored as 0.
        authDeadline = (deadline == 0 || deadline == UINT32_NONE_VALUE) ? 0L : deadline * 1000L;
    }

    private static boolean verifySignature(byte[] header, byte[] signature) {
        try {
            // The public key is decoded and rebuilt on every call; this runs once per credential
            // because parsing is cached.
            byte[] keyBytes = Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(header);
            // Java's SHA256withECDSA expects a DER-encoded signature, which is why the accepted
            // signature length varies.
            return verifier.verify(signature);
        } catch (Throwable e) {
            Log.w("SentinelLic", "验签异常：" + e);
            return false;
        }
    }

    private static boolean isAllZero(byte[] data) {
        // An empty array counts as all zero.
        for (byte b : data) if (b != 0) return false;
        return true;
    }

    /** key 派生绑定字节：normalizeKey → SHA-256 → 前 6 字节 */
    private static byte[] deriveKeyBytes(String key) {
        // Normalizing first makes different spellings of the same key (lower case, separators, O
        // for 0) produce the same binding bytes.
        byte[] hash = sha256(normalizeKey(key).getBytes(UTF8));
        return Arrays.copyOf(hash, 6);
    }

    // ═══════════════════ 状态刷新 ═══════════════════

    private static void refreshState(Context ctx) {
        // Checks run in a fixed order and each failure returns early, so a bad package signature
        // hides every other state and revocation is reported before clock or expiry problems.
        signatureValid = signatureMatches(ctx);
        if (!signatureValid) {
            state = STATE_BAD_SIGNATURE;
            // Cached credential values are cleared so the getters show nothing while the package
            // signature fails.
            planType = PLAN_DEFAULT;
            expiresAt = 0L;
            authDeadline = 0L;
            statusMessage = "包签名不符";
            return;
        }
        if (credential == null || credential.trim().isEmpty()) {
            // A stored key without a credential means activation has not completed, so the user is
            // asked to go online rather than shown as unlicensed.
            state = hasLicenseKey() ? STATE_NEED_ONLINE : STATE_NONE;
            expiresAt = 0L;
            authDeadline = 0L;
            planType = PLAN_DEFAULT;
            statusMessage = hasLicenseKey() ? "还没有成功联网认证过" : "";
            return;
        }

        // The flag is set before parsing so a failed parse is not retried on every refresh; its
        // parseError persists until a new credential arrives.
        if (!credentialParsed) {
            credentialParsed = true;
            parseCredential(ctx, credential);
        }

        if (parseError != null) {
            state = STATE_NONE;
            expiresAt = 0L;
            authDeadline = 0L;
            statusMessage = parseError;
            return;
        }

        // 被服务端撤销（且撤销时记录绑定的就是当前这把 key）→ 不自动恢复
        if (revokedKey != null && revokedKey.length() > 0 && revokedKey.equals(licenseKey)) {
            state = STATE_REVOKED;
            statusMessage = getRevokedMessage();
            return;
        }

        long nowLocal = System.currentTimeMillis();
        // 时钟回拨检测：当前时间比历史最大可信时间还早超过容忍 → 判定为往回调
        if (nowLocal + CLOCK_SKEW_TOLERANCE_MS < lastTrustedTime) {
            state = STATE_CLOCK_TAMPERED;
            statusMessage = "系统时间被调早";
            return;
        }
        // The watermark only moves forward, and only when the system clock is ahead of it.
        if (nowLocal > lastTrustedTime) {
            // 本机时间与推算的服务器时间相差超过 1 小时，就不推进水位线
            long serverNow = currentServerTime();
            // When no server time is available (serverNow is 0) the watermark always advances;
            // otherwise a gap of more than one hour holds it back.
            boolean tampered = serverNow > 0 && Math.abs(nowLocal - serverNow) > 60 * 60 * 1000L;
            if (!tampered) {
                lastTrustedTime = nowLocal;
                // Written to both preferences and the file so loadState can take the larger of the
                // two later.
                writeWatermarkFile(ctx, nowLocal);
            }
        }

        // Expiry and deadline are judged on the server-derived clock when one exists, so moving
        // the system clock forward or back does not change them.
        long nowMillis = currentTrustedTime();
        // 到期检测：expiresAt=0 为永久，不会触发
        if (expiresAt != 0 && nowMillis > expiresAt) {
            state = STATE_EXPIRED;
            statusMessage = "已过有效期";
            return;
        }
        // Checked after expiry, so an expired credential reports expired even when the online
        // deadline has also passed.
        if (authDeadline > 0 && nowMillis > authDeadline) {
            state = STATE_NEED_ONLINE;
            statusMessage = "已超过 " + getOfflineWindowText() + "未联网认证";
            return;
        }
        state = STATE_ACTIVE;
        statusMessage = "";
    }

    // ═══════════════════ 服务器时间 ═══════════════════
    //
    //   参考时间 = 上次联网拿到的服务器时间 + 自那次以来的真实流逝。
    //   真实流逝用 elapsedRealtime() 算（开机起算的单调钟，改系统时间不影响它）。
    //   没有可用的服务器时间时（没联过网或重启过），退回到系统时间与水位线中较大的那个。

    private static long currentTrustedTime() {
        long sync = currentServerTime();
        // Without server time the result never goes below the watermark, so moving the system
        // clock back cannot make remaining time grow past what was already seen.
        return sync > 0 ? sync : Math.max(System.currentTimeMillis(), lastTrustedTime);
    }

    private static long currentServerTime() {
        // Either anchor missing means no server time has been recorded, for example after
        // clearLicense.
        if (serverTimeMillis <= 0 || elapsedAtSync <= 0) return 0;
        long now = SystemClock.elapsedRealtime();
        // A monotonic reading below the stored one means that clock restarted since the sync, so
        // the anchor is unusable.
        if (now < elapsedAtSync) return 0;
        // Example: server time 1,000,000 ms recorded at elapsed 50,000 ms; with elapsed now 80,000
        // ms the result is 1,030,000 ms.
        return serverTimeMillis + (now - elapsedAtSync);
    }

    /** 把离线窗口秒数转成人话，显示在状态里让用户知道「最迟多久必须联网」 */
    public static String getOfflineWindowText() {
        // Uses the largest whole unit. Example: 172,800 s gives "2 天"; 5,400 s is not whole hours
        // but is whole minutes, giving "90 分钟".
        long sec = offlineWindowSeconds > 0 ? offlineWindowSeconds : 24 * 3600L;
        if (sec % 86400 == 0) return (sec / 86400) + " 天";
        if (sec % 3600 == 0) return (sec / 3600) + " 小时";
        if (sec % 60 == 0) return (sec / 60) + " 分钟";
        return sec + " 秒";
    }

    /**
     * The all-ones 32-bit value the header uses for "none" in the expiry and deadline fields; as a
     * compile-time constant it can be declared after its use.
     */
    private static final long UINT32_NONE_VALUE = 0xFFFFFFFFL;

    // ═══════════════════ 安装包签名校验 ═══════════════════

    private static boolean signatureMatches(Context ctx) {
        String hash = computeSigningHash(ctx);
        // An empty hash means the certificate could not be read and never matches.
        return !hash.isEmpty() && EXPECTED_SIGNING_HASH.equals(hash);
    }

    private static String computeSigningHash(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Signature[] signatures;
            // API 28 and later read SigningInfo, using the content signers when several signers
            // exist and the certificate history otherwise; older versions use the deprecated
            // signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = info.signingInfo;
                if (si == null) return "";
                signatures = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length == 0) return "";
            // Only the first certificate is hashed, and the hex is upper-cased to match the stored
            // constant.
            return toHex(sha256(signatures[0].toByteArray())).toUpperCase(Locale.US);
        } catch (Throwable t) {
            return "";
        }
    }

    // ═══════════════════ 联网响应应用 ═══════════════════

    public static long getServerTime() { return serverTimeMillis; }

    public static long getAuthDeadline() { return authDeadline; }

    /**
     * 把服务器返回的授权写入本机并立即刷新状态。
     *
     * 服务器返回凭据和密钥：存本机，以后启动都用本地这份。
     */
    public static synchronized void applyServerResponse(Context ctx, JSONObject data) {
        // A null or not-ok response, or one without a credential, changes nothing.
        if (data == null) return;
        if (!data.optBoolean(SealedStrings.responseOkField, false)) return;
        String cred = data.optString(SealedStrings.credentialField, "");
        if (cred.isEmpty()) return;
        String key = data.optString(SealedStrings.licenseKeyField, "");
        // The key is taken from the primary field, then the alternate one; an empty key keeps the
        // stored key so a bound credential can still match it.
        if (key.isEmpty()) key = data.optString(SealedStrings.licenseKeyAltField, "");
        if (!key.isEmpty()) licenseKey = key;

        // 这个响应是服务器此刻签发的，正好用来刷新「服务器时间」
        long respServerMillis = data.optLong(SealedStrings.serverTimeField, 0) * 1000L;
        if (respServerMillis > 0) {
            serverTimeMillis = respServerMillis;
            elapsedAtSync = SystemClock.elapsedRealtime();
        }

        credential = cred;
        // A new credential must be parsed afresh, and receiving one always lifts any revocation.
        credentialParsed = false;
        parseError = null;
        clearRevokedRecord(ctx);
        // Saved before refreshing so the new credential is on disk even if the refresh fails; the
        // second save below stores the window that depends on the parsed deadline.
        saveCredentials(ctx);
        refreshState(ctx);

        // 服务器给了授权截止：窗口 = 截止 - 服务器此刻时间，用于显示最迟多久必须联网
        if (serverTimeMillis > 0 && authDeadline > serverTimeMillis) {
            long windowSec = (authDeadline - serverTimeMillis) / 1000L;
            // Values above 400 days are ignored and the previous window stays.
            if (windowSec > 0 && windowSec <= 400L * 86400) {
                offlineWindowSeconds = (int) windowSec;
            }
        }
        saveCredentials(ctx);
    }

    /** 记录服务器返回的停用原因（只认三种），绑定到当前密钥；收到新凭据时清除 */
    public static synchronized void markRevoked(Context ctx, String reason) {
        // Unknown reasons are ignored, so only the three SealedStrings values can create a
        // revocation.
        if (!SealedStrings.decodedString70.equals(reason) && !SealedStrings.decodedString69.equals(reason)
                && !SealedStrings.decodedString68.equals(reason)) return;
        // A revocation must be tied to a key; without one there is nothing to record.
        if (licenseKey == null || licenseKey.isEmpty()) return;
        // Repeating the same reason for the same key skips the preference write and refresh.
        if (reason.equals(revokedReason) && licenseKey.equals(revokedKey)) return;
        revokedKey = licenseKey;
        revokedReason = reason;
        // Stored as "key|reason", the format loadState splits on the first '|'.
        ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("revoked", revokedKey + "|" + reason).apply();
        refreshState(ctx);
    }

    private static synchronized void clearRevokedRecord(Context ctx) {
        // Skips the preference write when there is no record.
        if (revokedKey == null && revokedReason == null) return;
        revokedKey = null;
        revokedReason = null;
        ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove("revoked").apply();
    }

    // ═══════════════════ 清除授权 ═══════════════════

    public static synchronized void clearLicense(Context ctx) {
        // The watermark in memory, preferences and its file is not touched here, so clock-rollback
        // detection still works after clearing.
        credential = null;
        licenseKey = null;
        credentialParsed = false;
        parseError = null;
        planType = PLAN_DEFAULT;
        expiresAt = 0L;
        authDeadline = 0L;
        serverTimeMillis = 0L;
        elapsedAtSync = 0L;
        offlineWindowSeconds = 0;
        state = STATE_NONE;
        statusMessage = "";
        revokedKey = null;
        revokedReason = null;
        ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_CREDENTIAL)
                .remove(PREF_LICENSE_KEY)
                .remove(SERVER_TIME_PREF_KEY)
                .remove(ELAPSED_AT_SYNC_PREF_KEY)
                .remove(OFFLINE_WINDOW_PREF_KEY)
                .remove("revoked")
                .apply();
        // 删除本地备份文件，这样就没有存货可恢复，只能重新向服务器认证
        try {
            // Without deleting the backup file, loadState would restore the old credential from it
            // on the next start.
            new File(ctx.getFilesDir(), USER_FILE_NAME).delete();
        } catch (Throwable ignored) {}
    }

    /** 刷新状态，并在状态有变化时返回 true */
    public static synchronized boolean refreshAndCheckChanged(Context ctx) {
        // Initializes lazily so callers need not call init first.
        if (!initialized) init(ctx);
        refreshState(ctx);
        // Only reports a change relative to the last reported state, so repeated refreshes in the
        // same state return false.
        if (state == lastReportedState) return false;
        lastReportedState = state;
        return true;
    }

    public static String getStatusMessage() { return statusMessage; }

    // ═══════════════════ 本地持久化 ═══════════════════

    private static void saveCredentials(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences.Editor editor = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Null values are skipped, so a stored credential or key is left in preferences rather
        // than removed.
        if (credential != null) editor.putString(PREF_CREDENTIAL, credential);
        if (licenseKey != null) editor.putString(PREF_LICENSE_KEY, licenseKey);
        editor.putLong(SERVER_TIME_PREF_KEY, serverTimeMillis);
        editor.putLong(ELAPSED_AT_SYNC_PREF_KEY, elapsedAtSync);
        editor.putInt(OFFLINE_WINDOW_PREF_KEY, offlineWindowSeconds);
        editor.apply();
        // 凭据另存一份到 filesDir，SharedPreferences 里没有时从这里恢复
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), USER_FILE_NAME))) {
            out.write((credential == null ? "" : credential).getBytes(UTF8));
        } catch (Throwable t) {
            Log.w("SentinelLic", "写备份凭据失败：" + t);
        }
    }

    private static String readCredentialFile(Context ctx) {
        File file = new File(ctx.getApplicationContext().getFilesDir(), USER_FILE_NAME);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads at most 4,096 bytes with a single read call, then trims.
            byte[] buffer = new byte[(int) Math.min(file.length(), 4096)];
            int len = in.read(buffer);
            if (len <= 0) return null;
            String value = new String(buffer, 0, len, UTF8).trim();
            return value.isEmpty() ? null : value;
        } catch (Throwable t) {
            return null;
        }
    }

    private static long readWatermarkFile(Context ctx) {
        File file = new File(ctx.getApplicationContext().getFilesDir(), WATERMARK_FILE_NAME);
        if (!file.exists()) return 0L;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8];
            // Anything other than exactly 8 bytes read counts as no watermark.
            if (in.read(buffer) != 8) return 0L;
            long value = 0;
            for (int i = 0; i < 8; i++) value = (value << 8) | (buffer[i] & 0xFF);
            // A negative stored value is clamped to 0.
            return Math.max(value, 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    private static void writeWatermarkFile(Context ctx, long value) {
        Context app = ctx.getApplicationContext();
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("wm", value).apply();
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), WATERMARK_FILE_NAME))) {
            byte[] buffer = new byte[8];
            long tmp = value;
            // Writes the value big-endian, the same order readWatermarkFile reassembles.
            for (int i = 7; i >= 0; i--) {
                buffer[i] = (byte) (tmp & 0xFF);
                tmp >>= 8;
            }
            out.write(buffer);
        } catch (Throwable t) {
            Log.w("SentinelLic", "写水位线备份失败：" + t);
        }
    }

    private static String normalizeKey(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        // Keeps only letters and digits, upper-cased, so separators and case do not matter.
        for (char c : raw.toCharArray()) if (Character.isLetterOrDigit(c)) sb.append(Character.toUpperCase(c));
        // 去掉左端版本前缀 NWO2 / 抄错容错 NW02，只在长度超过 16 时才剥
        String core = sb.toString();
        // The prefix is stripped only when more than 16 characters remain, so a bare 16-character
        // key that starts with the same letters keeps them.
        if (core.length() > 16) {
            String[] legacyPrefixes = {"NWO2", "NW02"};
            for (String prefix : legacyPrefixes) {
                if (core.startsWith(prefix)) {
                    core = core.substring(prefix.length());
                    break;
                }
            }
        }
        // Example: "nwo2-abcd-efgh-ijkl-mnop" becomes "ABCDEFGHIJKLMNOP", then "ABCDEFGH1JK1MN0P",
        // and finally "NWO2-ABCD-EFGH-1JK1-MN0P".
        core = core.replace('I', '1').replace('L', '1').replace('O', '0');
        if (core.length() > 16) core = core.substring(0, 16);
        // Keys shorter than 16 characters are returned bare, without the prefix or grouping.
        if (core.length() != 16) return core;
        StringBuilder out = new StringBuilder("NWO2");
        for (int i = 0; i < 16; i += 4) out.append('-').append(core, i, i + 4);
        return out.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(data);
        } catch (Throwable t) {
            // On failure the result is 32 zero bytes, so callers always receive a 32-byte array.
            return new byte[32];
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Lower-case hex; computeSigningHash upper-cases it before comparing.
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    private static boolean startsWithIgnoreCase(String value, String prefix) {
        // False for null or when the value is shorter than the prefix.
        return value != null && value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    private static String formatRemaining(long ms) {
        if (ms <= 0) return "已用完";
        return "剩 " + formatDuration(ms);
    }

    private static String formatDuration(long ms) {
        // Example: 90 minutes gives "1 小时 30 分"; 49 hours is 2,940 minutes, above 2,880, giving "2
        // 天".
        if (ms <= 0) return "0 分钟";
        long totalMinutes = ms / 60000L;
        if (totalMinutes > 2880) return (totalMinutes / 1440) + " 天";
        if (totalMinutes >= 60) return (totalMinutes / 60) + " 小时 " + (totalMinutes % 60) + " 分";
        return totalMinutes + " 分钟";
    }

    private static String formatDate(long unixMs) {
        // A new formatter is created on each call and formats in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(unixMs));
    }

    public static String getLicenseKey(Context ctx) {
        // Triggers a load if no key is in memory; init does nothing when it has already run.
        if (licenseKey == null) init(ctx);
        return licenseKey == null ? "" : licenseKey;
    }

    /** 给客户看的授权信息一段话：密钥 / 设备码 / 状态 / 说明 / 环境信息 */
    public static String describeLicense(Context ctx) {
        // The text includes the full license key and the device code, and flattens describeState
        // onto one line.
        return "【网优大师 授权信息】\n"
                + "密钥：" + (hasLicenseKey() ? licenseKey : "（无）") + "\n"
                + "设备码：" + getDeviceCode(ctx) + "\n"
                + "状态：" + getStatusLabel() + "\n"
                + "说明：" + describeState().replace("\n", " ") + "\n"
                + "云端：" + ActivationHelper.getCloudStatus(ctx) + "\n"
                + "服务器：" + ActivationHelper.getServerAddress(ctx) + "\n"
                + "App 版本：" + ContactHelper.getVersionName(ctx) + "\n"
                + "机型：" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n"
                + "手机号：" + (ActivationHelper.getPhoneNumber(ctx).isEmpty() ? "（未填）" : ActivationHelper.getPhoneNumber(ctx)) + "\n"
                + "时间：" + formatDate(System.currentTimeMillis());
    }

    /** 设备码：设备指纹的 Base32 形式 */
    public static String getDeviceCode(Context ctx) { return encodeBase32(computeDeviceFingerprint(ctx)); }

    /** 设备指纹字节: SHA-256(SSAID | manufacturer | model | brand | signingHash) 前 6 字节 */
    public static byte[] computeDeviceFingerprint(Context ctx) {
        String ssaid = null;
        try {
            ssaid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {}
        // A null or blank ID, or the one specific value listed, is replaced by the fixed
        // "no-ssaid" text so devices in that case all share that part of the input.
        String ssaid2 = (ssaid == null || ssaid.trim().isEmpty() || "9774d56d682e549c".equals(ssaid)) ? "no-ssaid" : ssaid;
        // The signing hash is part of the input, so the same device gives a different code under a
        // package signed with another certificate.
        String source = ssaid2 + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BRAND + "|" + computeSigningHash(ctx);
        byte[] full = sha256(source.getBytes(UTF8));
        // Six bytes encode to a 10-character Base32 device code.
        return Arrays.copyOf(full, 6);
    }

}
