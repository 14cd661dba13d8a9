/*
 * Implements the Gauss–Krüger forward and inverse projections through shared fields that each step
 * fills for the next. Forward order: get_aA, get_BLL0, js_cs1, js_Ci, then js_gszb. Inverse order:
 * get_aA, get_xyL0, jsbf, js_cs2, then fsbl; jsbf runs js_Ci itself. Results land in the public x,
 * y or B, L fields.
 */
package com.garrivik.coordinate;

/**
 * 高斯-克吕格投影：大地坐标 B、L（度）与投影平面坐标 x（北）、y（东，不加 500km）的互相转换
 */
public class BLxy {
    public double B, L;
    public double x, y;

    /** 中央子午线经度（度） */
    private double L0;
    /** 长半轴 */
    private double a;
    /** 第一、第二偏心率的平方 */
    private double e2, ep2;
    /** 子午线弧长系数 */
    private double A0, A2, A4, A6, A8;
    /** 正算：B 处的 tanB、η²、卯酉圈半径、经差（弧度） */
    private double t, n2, N, l;
    /** 反算：底点纬度（弧度）及其 tanBf、ηf²、卯酉圈半径、子午圈半径 */
    private double Bf, tf, nf2, Nf, Mf;

    /**
     * @param a 椭球长半轴
     * @param A 扁率分母
     */
    public void get_aA(double a, double A) {
        this.a = a;
        double f = 1 / A;
        e2 = 2 * f - f * f;
        // Derives the second eccentricity squared from the first as e′² = e² / (1 − e²); for
        // example, 0.0066944 gives about 0.0067395.
        ep2 = e2 / (1 - e2);
    }

    public void get_BLL0(double B, double L, double L0) {
        this.B = B;
        this.L = L;
        this.L0 = L0;
    }

    public void get_xyL0(double x, double y, double L0) {
        this.x = x;
        this.y = y;
        this.L0 = L0;
    }

    /**
     * 正算参数
     */
    public void js_cs1() {
        double b = Math.toRadians(B);
        double cosB = Math.cos(b), sinB = Math.sin(b);
        t = Math.tan(b);
        n2 = ep2 * cosB * cosB;
        N = a / Math.sqrt(1 - e2 * sinB * sinB);
        // Longitude difference from the central meridian. The series below lose accuracy as it
        // grows, so points are expected to lie near L0.
        l = Math.toRadians(L - L0);
    }

    /**
     * 子午线弧长系数
     */
    public void js_Ci() {
        double e4 = e2 * e2, e6 = e4 * e2, e8 = e6 * e2;
        A0 = 1 + 3.0 / 4 * e2 + 45.0 / 64 * e4 + 175.0 / 256 * e6 + 11025.0 / 16384 * e8;
        A2 = 3.0 / 4 * e2 + 15.0 / 16 * e4 + 525.0 / 512 * e6 + 2205.0 / 2048 * e8;
        A4 = 15.0 / 64 * e4 + 105.0 / 256 * e6 + 2205.0 / 4096 * e8;
        A6 = 35.0 / 512 * e6 + 315.0 / 2048 * e8;
        A8 = 315.0 / 16384 * e8;
    }

    /**
     * 赤道至纬度 b（弧度）的子午线弧长
     */
    private double meridianArc(double b) {
        // A series in even multiples of b, scaled by a(1 − e²); at b = 0 every term vanishes and
        // the arc is 0.
        return a * (1 - e2) * (A0 * b - A2 / 2 * Math.sin(2 * b) + A4 / 4 * Math.sin(4 * b)
                - A6 / 6 * Math.sin(6 * b) + A8 / 8 * Math.sin(8 * b));
    }

    /**
     * 正算：求 x、y，须先调用 js_cs1、js_Ci
     */
    public void js_gszb() {
        double cosB = Math.cos(Math.toRadians(B));
        double c2 = cosB * cosB, t2 = t * t, t4 = t2 * t2;
        double l2 = l * l;
        x = meridianArc(Math.toRadians(B))
                + N * t * c2 * l2 / 2
                + N * t * c2 * c2 * (5 - t2 + 9 * n2 + 4 * n2 * n2) * l2 * l2 / 24
                + N * t * c2 * c2 * c2 * (61 - 58 * t2 + t4 + 270 * n2 - 330 * n2 * t2) * l2 * l2 * l2 / 720;
        // y is signed: points west of L0 give a negative l and so a negative y.
        y = N * cosB * l
                + N * cosB * c2 * (1 - t2 + n2) * l2 * l / 6
                + N * cosB * c2 * c2 * (5 - 18 * t2 + t4 + 14 * n2 - 58 * n2 * t2) * l2 * l2 * l / 120;
    }

    /**
     * 反算参数：底点纬度处的 tanBf、ηf²、Nf、Mf
     */
    public void js_cs2() {
        double sinB = Math.sin(Bf), cosB = Math.cos(Bf);
        double w = Math.sqrt(1 - e2 * sinB * sinB);
        tf = Math.tan(Bf);
        nf2 = ep2 * cosB * cosB;
        Nf = a / w;
        Mf = a * (1 - e2) / (w * w * w);
    }

    /**
     * 由 x 迭代求底点纬度（子午线弧长等于 x 的纬度）
     */
    public void jsbf() {
        js_Ci();
        // The first guess keeps only the A0 term of the arc series, which is nearly linear in
        // latitude.
        Bf = x / (a * (1 - e2) * A0);
        for (int i = 0; i < 20; i++) {
            double sinB = Math.sin(Bf);
            double w = Math.sqrt(1 - e2 * sinB * sinB);
            // Newton step: the arc's derivative with respect to latitude is the meridian radius
            // a(1 − e²)/w³, so dividing the remaining arc by it gives the latitude correction.
            double d = (x - meridianArc(Bf)) / (a * (1 - e2) / (w * w * w));
            Bf += d;
            if (Math.abs(d) < 1e-14) {
                break;
            }
        }
    }

    /**
     * 反算：求 B、L，须先调用 jsbf、js_cs2
     */
    public void fsbl() {
        double t2 = tf * tf, t4 = t2 * t2;
        double y2 = y * y;
        // The latitude correction is even in y, so points the same distance east or west of L0 get
        // the same B.
        double b = Bf
                - tf * y2 / (2 * Mf * Nf)
                + tf * (5 + 3 * t2 + nf2 - 9 * nf2 * t2) * y2 * y2 / (24 * Mf * Nf * Nf * Nf)
                - tf * (61 + 90 * t2 + 45 * t4) * y2 * y2 * y2 / (720 * Mf * Math.pow(Nf, 5));
        double cosBf = Math.cos(Bf);
        double dl = y / (Nf * cosBf)
                - (1 + 2 * t2 + nf2) * y2 * y / (6 * Math.pow(Nf, 3) * cosBf)
                + (5 + 28 * t2 + 24 * t4 + 6 * nf2 + 8 * nf2 * t2) * y2 * y2 * y / (120 * Math.pow(Nf, 5) * cosBf);
        B = Math.toDegrees(b);
        // Adds the central meridian back: L0 = 117 with a dl of 0.5° gives L = 117.5.
        L = L0 + Math.toDegrees(dl);
    }
}
