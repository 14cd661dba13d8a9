/*
 * Holds one geodetic position as latitude b, longitude l and ellipsoidal height h in plain mutable
 * fields; the no-argument constructor leaves all three at zero for the setters to fill.
 */
package com.garrivik.coordinate;

/**
 * 大地坐标：纬度B、经度L、大地高H
 */
public class DDZB {
    private double b;
    private double l;
    private double h;

    public DDZB() {
    }

    public DDZB(double b, double l, double h) {
        this.b = b;
        this.l = l;
        this.h = h;
    }

    public double getB() {
        return b;
    }

    public void setB(double b) {
        this.b = b;
    }

    public double getL() {
        return l;
    }

    public void setL(double l) {
        this.l = l;
    }

    public double getH() {
        return h;
    }

    public void setH(double h) {
        this.h = h;
    }
}
