/*
 * Decrypts a bundled asset once, parses it as JSON and spreads its sections into three static maps
 * that every getter reads. Until load has filled them, or after it fails, getNumber gives NaN,
 * getInt and getLong give 0, getArray an empty array and getText an empty string. "threshold"
 * fills numbers under bare keys, "score" is flattened into numbers and arrays under
 * "score."-prefixed dotted keys, and "text", "issue" and "fix" fill texts with their section name
 * as prefix. Keys starting with an underscore are skipped everywhere.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 规则表：从加密资源（assets/sys/tbl0.bin）装载阈值、分值与文案。
 *
 * 加密方式：由密钥碎片派生的 SHA-256 keystream，和原文逐字节 XOR。
 */
public final class RuleTable {

    private static final String logTag = "SentinelTbl";
    private static final String assetPath = "sys/tbl0.bin";

    // 解密密钥的原料碎片
    private static final String[] keyParts = {"<key-part-1>", "<key-part-2>", "<key-part-3>"};
    /**
     * Hashed as a single byte after the fragment count in buildKey, so changing it changes the
     * whole keystream.
     */
    private static final int keyByte = 0x9E;

    /**
     * Set at the start of load, not at the end, so a failed load is not retried: later calls
     * return at once and getLoadStatus keeps the first reason.
     */
    private static volatile boolean loaded = false;
    private static final Map<String, Double> numbers = new HashMap<String, Double>();
    private static final Map<String, double[]> arrays = new HashMap<String, double[]>();
    private static final Map<String, String> texts = new HashMap<String, String>();
    // 最近一次装载的问题描述；空串表示正常。
    private static volatile String loadStatus = "";

    private RuleTable() {}

    /**
     * 装载规则表。幂等——第二次起直接返回。
     *
     * 失败不抛，原因记入 getLoadStatus。
     */
    public static synchronized void load(Context ctx) {
        if (loaded) return;
        loaded = true;
        InputStream is = null;
        try {
            is = ctx.getAssets().open(assetPath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            byte[] cache = new byte[4096];
            int n;
            while ((n = is.read(cache)) > 0) bos.write(cache, 0, n);
            // XOR with the same keystream undoes itself, so one routine serves both directions;
            // the buffer is changed in place and returned.
            byte[] plain = applyKeystream(bos.toByteArray());
            JSONObject root = new JSONObject(new String(plain, "UTF-8"));

            JSONObject th = root.optJSONObject("threshold");
            if (th != null) {
                Iterator<String> it = th.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    if (k.startsWith("_")) continue;
                    // getDouble throws on a non-numeric value, which sends the rest of the load to
                    // the catch and leaves whatever was already put into the maps.
                    numbers.put(k, th.getDouble(k));
                }
            }
            JSONObject sc = root.optJSONObject("score");
            // Nested objects become dotted keys, for example {"a":{"b":2}} here is stored as
            // numbers "score.a.b" = 2.
            if (sc != null) flattenJson("score.", sc);

            JSONObject txt = root.optJSONObject("text");
            if (txt != null) {
                Iterator<String> it = txt.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    if (k.startsWith("_")) continue;
                    // The section prefix lets "text.x", "issue.x" and "fix.x" live side by side in
                    // the one texts map.
                    texts.put("text." + k, txt.getString(k));
                }
            }
            JSONObject issue = root.optJSONObject("issue");
            if (issue != null) {
                Iterator<String> it = issue.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    if (k.startsWith("_")) continue;
                    texts.put("issue." + k, issue.getString(k));
                }
            }
            JSONObject fix = root.optJSONObject("fix");
            if (fix != null) {
                Iterator<String> it = fix.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    if (k.startsWith("_")) continue;
                    texts.put("fix." + k, fix.getString(k));
                }
            }
            // 表读进来了但一个数值都没有，同样记为问题。
            if (numbers.isEmpty()) {
                loadStatus = "规则表里一个数值都没有（资源被替换或生成脚本出错）";
                Log.w(logTag, loadStatus);
            } else {
                Log.i(logTag, "规则表已装载：数值 " + numbers.size() + " 项、文案 " + texts.size() + " 项");
            }
        } catch (Throwable t) {
            // The status becomes the exception's simple class name, plus a separator and the
            // message when there is one, so it is never empty after a failure.
            loadStatus = t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : "：" + t.getMessage());
            Log.w(logTag, "规则表装载失败（判据阈值将取不到值）：" + loadStatus, t);
        } finally {
            if (is != null) try { is.close(); } catch (Throwable ignored) {}
        }
    }

    /** 规则表里是否至少有一个数值。 */
    public static boolean hasNumbers() { return !numbers.isEmpty(); }

    /** 装载结果。空串=正常；否则是一句说人话的原因。 */
    public static String getLoadStatus() { return loadStatus; }

    /** 取一个数值判据。未定义返回 Double.NaN。 */
    public static double getNumber(String key) {
        Double v = numbers.get(key);
        // NaN lets a caller tell a missing key from a stored zero, which getInt and getLong
        // cannot.
        return v == null ? Double.NaN : v;
    }

    /** 取一个整型判据。 */
    public static int getInt(String key) {
        Double v = numbers.get(key);
        // Rounds half up, so 2.5 gives 3 and -2.5 gives -2.
        return v == null ? 0 : (int) Math.round(v);
    }

    /** 取一个长整型判据。 */
    public static long getLong(String key) {
        Double v = numbers.get(key);
        return v == null ? 0L : Math.round(v);
    }

    /** 取一个数值数组。没有返回空数组。 */
    public static double[] getArray(String key) {
        double[] a = arrays.get(key);
        // The stored array itself is returned, so writing into it changes what later callers get.
        return a == null ? new double[0] : a;
    }

    /** 取一段文案。没有返回空串。 */
    public static String getText(String key) {
        String s = texts.get(key);
        return s == null ? "" : s;
    }

    /** 用 {占位} 填充的文案；参数按 键, 值, 键, 值 … 成对给出。 */
    public static String format(String key, Object... kv) {
        String fmt = getText(key);
        // Pairs are applied in order and each replaces every "{key}" occurrence; a trailing
        // unpaired argument is ignored. Text "{n} of {m}" with ("n", 2, "m", 5) gives "2 of 5".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            fmt = fmt.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1]));
        }
        return fmt;
    }

    // 密钥 = SHA-256(各碎片 ‖ 碎片数 ‖ keyByte)
    private static byte[] buildKey() throws Exception {
        java.security.MessageDigest h = java.security.MessageDigest.getInstance("SHA-256");
        // Fragments are fed as ASCII bytes in array order with no separator, then the fragment
        // count as one byte, then keyByte; the 32-byte digest is the key.
        for (int i = 0; i < keyParts.length; i++) h.update(keyParts[i].getBytes("US-ASCII"));
        h.update((byte) keyParts.length);
        h.update((byte) keyByte);
        return h.digest();
    }

    // SHA-256 keystream，按 32 字节分块对逐字节异或
    private static byte[] applyKeystream(byte[] data) throws Exception {
        byte[] key = buildKey();
        java.security.MessageDigest h = java.security.MessageDigest.getInstance("SHA-256");
        // Block off is XORed with SHA-256(key followed by off as 4 big-endian bytes). For 70 input
        // bytes the blocks are 0, 1 and 2, and block 2 covers only the last 6 bytes.
        for (int off = 0; off * 32 < data.length; off++) {
            h.reset();
            h.update(key);
            h.update((byte) (off >>> 24)); h.update((byte) (off >>> 16));
            h.update((byte) (off >>> 8)); h.update((byte) off);
            byte[] ks = h.digest();
            for (int j = 0; j < 32 && off * 32 + j < data.length; j++) {
                data[off * 32 + j] = (byte) (data[off * 32 + j] ^ ks[j]);
            }
        }
        return data;
    }

    // 递归把嵌套的 score 段摊平成点分键
    private static void flattenJson(String prefix, JSONObject obj) throws Exception {
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (k.startsWith("_")) continue;
            Object v = obj.get(k);
            if (v instanceof JSONObject) {
                flattenJson(prefix + k + ".", (JSONObject) v);
            } else if (v instanceof Number) {
                numbers.put(prefix + k, ((Number) v).doubleValue());
            } else if (v instanceof JSONArray) {
                JSONArray arr = (JSONArray) v;
                double[] nums = new double[arr.length()];
                // getDouble throws on a non-numeric element, which propagates to load's catch.
                for (int i = 0; i < arr.length(); i++) nums[i] = arr.getDouble(i);
                arrays.put(prefix + k, nums);
            }
        }
    }
}
