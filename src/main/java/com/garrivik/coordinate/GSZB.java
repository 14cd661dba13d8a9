/*
 * Mutable holder for one Gauss projection plane point, x northing and y easting, both zero until
 * set.
 */
package com.garrivik.coordinate;

/**
 * 高斯投影平面坐标 x（北）、y（东）
 */
public class GSZB {
    private double x;
    private double y;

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
}
