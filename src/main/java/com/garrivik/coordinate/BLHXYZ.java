/*
 * Converts between geodetic and Cartesian coordinates on an ellipsoid through shared public
 * fields. For the forward direction, call get_aA, get_BLH, js_cs1, then js_XYZ. For the reverse
 * direction, call get_aA, get_XYZ, get_B, then js_LH, because each step reads fields that the
 * previous one wrote.
 */
package com.garrivik.coordinate;

/**
 * 大地坐标 B、L、H（度、度、米）与空间直角坐标 X、Y、Z（米）的互相转换
 */
public class BLHXYZ {
    public double B, L, H;
    public double X, Y, Z;

    /** 长半轴 */
    private double a;
    /** 第一偏心率的平方 */
    private double e2;
    /** 卯酉圈曲率半径 */
    private double N;

    /**
     * @param a 椭球长半轴
     * @param A 扁率分母
     */
    public void get_aA(double a, double A) {
        this.a = a;
        double f = 1 / A;
        // Computes e² = 2f − f². For A = 298.257223563, f ≈ 0.0033528 and e² ≈ 0.0066944.
        this.e2 = 2 * f - f * f;
    }

    public void get_BLH(double B, double L, double H) {
        this.B = B;
        this.L = L;
        this.H = H;
    }

    public void get_XYZ(double X, double Y, double Z) {
        this.X = X;
        this.Y = Y;
        this.Z = Z;
    }

    /**
     * 由 B 求卯酉圈曲率半径
     */
    public void js_cs1() {
        double sinB = Math.sin(Math.toRadians(B));
        N = a / Math.sqrt(1 - e2 * sinB * sinB);
    }

    /**
     * 大地坐标转空间直角坐标，须先调用 js_cs1
     */
    public void js_XYZ() {
        double b = Math.toRadians(B), l = Math.toRadians(L);
        X = (N + H) * Math.cos(b) * Math.cos(l);
        Y = (N + H) * Math.cos(b) * Math.sin(l);
        Z = (N * (1 - e2) + H) * Math.sin(b);
    }

    /**
     * 由 X、Y、Z 迭代求纬度 B（度）
     */
    public double get_B() {
        double p = Math.sqrt(X * X + Y * Y);
        // The starting guess treats the point as lying on the surface, tan b = Z / (p(1 − e²)),
        // which is already close for points near the ground.
        double b = Math.atan2(Z, p * (1 - e2));
        for (int i = 0; i < 20; i++) {
            double sinB = Math.sin(b);
            N = a / Math.sqrt(1 - e2 * sinB * sinB);
            double next = Math.atan2(Z + N * e2 * sinB, p);
            // Stops once a pass moves the latitude by less than 1e-14 rad, or after 20 passes.
            boolean done = Math.abs(next - b) < 1e-14;
            b = next;
            if (done) {
                break;
            }
        }
        B = Math.toDegrees(b);
        return B;
    }

    /**
     * 求经度 L（度）与大地高 H，须先调用 get_B
     */
    public void js_LH() {
        double b = Math.toRadians(B);
        double sinB = Math.sin(b);
        L = Math.toDegrees(Math.atan2(Y, X));
        // This height formula divides by neither cos B nor sin B, so it holds at the poles and at
        // the equator alike.
        H = Math.sqrt(X * X + Y * Y) * Math.cos(b) + Z * sinB - a * Math.sqrt(1 - e2 * sinB * sinB);
    }
}
