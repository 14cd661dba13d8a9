/*
 * Immutable set of transformation parameters, all fixed by the constructor: plane shifts x0 and
 * y0, height shift z0, rotation t in radians and scale m; toString prints all five.
 */
package com.garrivik.coordinate;

/**
 * 四参数：平移 x0、y0，高程平移 z0，旋转角 t（弧度），尺度 m
 */
public class FourPram {
    private double x0;
    private double y0;
    private double z0;
    private double t;
    private double m;

    public FourPram(double x0, double y0, double z0, double t, double m) {
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        this.t = t;
        this.m = m;
    }

    public double getX0() {
        return x0;
    }

    public double getY0() {
        return y0;
    }

    public double getZ0() {
        return z0;
    }

    public double getT() {
        return t;
    }

    public double getM() {
        return m;
    }

    @Override
    public String toString() {
        return "FourPram{x0=" + x0 + ", y0=" + y0 + ", z0=" + z0 + ", t=" + t + ", m=" + m + "}";
    }
}
