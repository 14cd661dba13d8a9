/*
 * Three-dimensional point whose z is fixed at construction, since no setter exists for it. The
 * array constructor and getPoint both use [x, y, z] order, and getPoint returns a new array on
 * each call, so changing that array leaves the point untouched.
 */
package com.garrivik.coordinate;

/**
 * 三维点 x、y、z
 */
public class Point {
    private double x;
    private double y;
    private double z;

    public Point() {
    }

    /**
     * @param point [x, y, z]
     */
    public Point(double[] point) {
        this(point[0], point[1], point[2]);
    }

    public Point(double x, double y, double z) {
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

    /**
     * @return [x, y, z]
     */
    public double[] getPoint() {
        return new double[]{x, y, z};
    }

    /**
     * 两点间的平面距离
     */
    public double getDistance(Point p) {
        // Horizontal distance only, with z ignored: for example, (0,0,0) to (3,4,9) gives 5.
        return Math.sqrt((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y));
    }

    @Override
    public String toString() {
        return "Point{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
