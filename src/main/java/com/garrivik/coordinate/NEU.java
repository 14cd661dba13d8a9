/*
 * Mutable holder for a station-centred north, east, up offset in metres. The three-argument
 * constructor takes east first and then north, unlike the field and toString order, so swapping
 * those arguments swaps the axes.
 */
package com.garrivik.coordinate;

/**
 * 站心坐标（北、东、高），单位：米
 */
public class NEU {
    private double n;
    private double e;
    private double u;

    public NEU() {
    }

    /**
     * 参数顺序：东、北、高
     */
    public NEU(double e, double n, double u) {
        this.e = e;
        this.n = n;
        this.u = u;
    }

    public double getN() {
        return n;
    }

    public void setN(double n) {
        this.n = n;
    }

    public double getE() {
        return e;
    }

    public void setE(double e) {
        this.e = e;
    }

    public double getU() {
        return u;
    }

    public void setU(double u) {
        this.u = u;
    }

    @Override
    public String toString() {
        return "NEU{n=" + n + ", e=" + e + ", u=" + u + "}";
    }
}
