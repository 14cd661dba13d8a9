/*
 * Mutable holder for three coordinates x, y and z, used both as space rectangular coordinates and
 * as plane coordinates with a height; the no-argument constructor leaves them at zero, and
 * toString prints all three.
 */
package com.garrivik.coordinate;

/**
 * 空间直角坐标 X、Y、Z（也用作平面坐标 x、y 与高程 z）
 */
public class KJZJZB {
    private double x;
    private double y;
    private double z;

    public KJZJZB() {
    }

    public KJZJZB(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    public String toString() {
        return "KJZJZB{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
