/*
 * Static helpers for device orientation. They convert radians to degrees, map bearings to eight
 * compass names and formatted strings, build a 3x3 rotation matrix from gravity and magnetic
 * vectors or from a quaternion, read azimuth, pitch and roll back out of such a matrix, and give
 * the shortest signed turn between two bearings. Every bearing result passes through
 * normalizeDegrees, so all outputs share the [0,360) range. Matrices are flat float[9] arrays with
 * rows at R[0..2], R[3..5] and R[6..8], written into buffers the caller supplies.
 */
package com.seltera.sentinel;

import java.util.Locale;

/**
 * 角度换算纯静态工具：弧度/度换算、方位名、罗盘矩阵与欧拉角。
 */
public final class AngleUtil {

    private AngleUtil() {}

    private static final double RAD_TO_DEG = 57.29577951308232;

    // 弧度 → 度(规整到 [0,360))
    public static double radToDegrees(double rad) {
        // Example: π/2 gives 90.0, and -π/2 gives -90, which normalizeDegrees turns into 270.
        double d = rad * RAD_TO_DEG;
        return normalizeDegrees(d);
    }

    // 罗盘字：N=0/E=90/S=180/W=270。度 → 8 方位中文
    private static final String[] compassNames = { "正北", "东北", "正东", "东南", "正南", "西南", "正西", "西北" };

    // 度 → 中文方位(8 方位)
    public static String compassPoint(double deg) {
        if (Double.isNaN(deg)) return "—";
        double d = normalizeDegrees(deg);
        // Adding 22.5 centres each 45-degree sector on its name. For example, 10° gives
        // floor(32.5/45)=0 (正北), and 350° gives floor(372.5/45)=8, which %8 wraps back to 0.
        int idx = (int)Math.floor((d + 22.5) / 45.0) % 8;
        return compassNames[idx];
    }

    // 度数格式化 "123.4°"
    public static String formatBearing(double deg) {
        if (Double.isNaN(deg)) return "—";
        return String.format(Locale.US, "%.1f°", normalizeDegrees(deg));
    }

    // 带符号度差 "+12.3°"
    public static String formatSignedDelta(double delta) {
        if (Double.isNaN(delta)) return "—";
        return String.format(Locale.US, "%+.1f°", delta);
    }

    // 度数规整到 [0,360)
    public static double normalizeDegrees(double deg) {
        // Java % keeps the sign of the dividend, so -30 stays -30 and is lifted to 330. The >=360
        // check catches a tiny negative remainder whose sum with 360 rounds up to exactly 360.0.
        double r = deg % 360.0;
        if (r < 0) r += 360.0;
        if (r >= 360) r -= 360.0;
        return r;
    }

    // ===== 旋转矩阵 / 欧拉角 =====

    public static void rotationMatrixToEuler(float[] R, float[] outAngles) {
        // Null or short arrays leave outAngles untouched. The asin argument is clamped to [-1,1]
        // so that rounding just past 1 cannot produce NaN.
        if (R == null || R.length < 9 || outAngles == null || outAngles.length < 3) return;
        // Android East-North-Up: azimuth=atan2(R[1],R[4]), pitch=-asin(R[7]), roll=atan2(-R[6],R[8])
        outAngles[0] = (float)Math.atan2(R[1], R[4]);
        outAngles[1] = (float)Math.asin(Math.max(-1.0, Math.min(1.0, -R[7])));
        outAngles[2] = (float)Math.atan2(-R[6], R[8]);
    }

    /**
     * Returns false and leaves outR unwritten when an array is short, when gravity's squared
     * length is under the threshold, or when the cross product H is shorter than 0.1, for example
     * when the field is almost parallel to gravity. Otherwise the rows are H, M = A × H and A,
     * each of unit length.
     */
    public static boolean computeRotationMatrix(float[] gravity, float[] geomagnetic, float[] outR) {
        if (gravity == null || gravity.length < 3 || geomagnetic == null || geomagnetic.length < 3 || outR == null || outR.length < 9) return false;
        float Ax = gravity[0], Ay = gravity[1], Az = gravity[2];
        float normsq = Ax * Ax + Ay * Ay + Az * Az;
        if (normsq < 0.96236104f) return false; // 阈值
        float Ex = geomagnetic[0], Ey = geomagnetic[1], Ez = geomagnetic[2];
        // E × A → H
        float Hx = Ey * Az - Ez * Ay;
        float Hy = Ez * Ax - Ex * Az;
        float Hz = Ex * Ay - Ey * Ax;
        float normH = (float)Math.sqrt(Hx * Hx + Hy * Hy + Hz * Hz);
        if (normH < 0.1f) return false;
        float invH = 1.0f / normH;
        Hx *= invH; Hy *= invH; Hz *= invH;
        // A is normalised only after the H check. H was built from the raw A, which only scales
        // it, and H is then normalised itself, so its direction is unaffected.
        float invA = 1.0f / (float)Math.sqrt(normsq);
        float Ax_ = Ax * invA, Ay_ = Ay * invA, Az_ = Az * invA;
        // M = [H, A × H, A]
        float Mx = Ay_ * Hz - Az_ * Hy;
        float My = Az_ * Hx - Ax_ * Hz;
        float Mz = Ax_ * Hy - Ay_ * Hx;
        outR[0] = Hx; outR[1] = Hy; outR[2] = Hz;
        outR[3] = Mx; outR[4] = My; outR[5] = Mz;
        outR[6] = Ax_; outR[7] = Ay_; outR[8] = Az_;
        return true;
    }

    /**
     * Q is read as x, y, z, w with the scalar last, and R gets the standard unit-quaternion
     * matrix. A non-unit Q yields a scaled, non-orthonormal R. Example: Q = (0,0,0,1) gives the
     * identity. Short arrays leave R untouched.
     */
    public static void quaternionToRotationMatrix(float[] Q, float[] R) {
        if (Q == null || Q.length < 4 || R == null || R.length < 9) return;
        float x = Q[0], y = Q[1], z = Q[2], w = Q[3];
        float x2 = x * 2f, x2x = x * x2, y2 = y * 2f, y2y = y * y2, z2 = z * 2f, z2z = z * z2;
        float x2y = x * y2, x2z = x * z2, x2w = x * w * 2f, y2z = y * z2, y2w = y * w * 2f, z2w = z * w * 2f;
        R[0] = 1f - y2y - z2z; R[1] = x2y - z2w; R[2] = x2z + y2w;
        R[3] = x2y + z2w; R[4] = 1f - x2x - z2z; R[5] = y2z - x2w;
        R[6] = x2z - y2w; R[7] = y2z + x2w; R[8] = 1f - x2x - y2y;
    }

    // 短弧差(to − from,规整 (-180,180])
    public static double angleDifference(double from, double to) {
        // Example: from 350 to 10 normalises -340 to 20. From 10 to 350 gives 340, which is
        // reduced to -20. A half turn returns +180 and never -180.
        double d = normalizeDegrees(to - from);
        if (d > 180.0) d -= 360.0;
        return d;
    }
}
