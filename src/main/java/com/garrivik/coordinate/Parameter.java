/*
 * Holds the result of a coordinate transformation fit: a scale factor, an x, y, z shift, a
 * rotation matrix, and x, y, z and p residuals. It is a plain mutable bean. getResidual and
 * getReference pack the x, y, z values into fresh three-element arrays for callers that work with
 * vectors.
 */
package com.garrivik.coordinate;

import java.util.Arrays;

/**
 * 坐标转换参数
 */
public class Parameter {
    /**
     * 尺度因子
     */
    private double scaleFactor;

    /**
     * x参数
     */
    private double x;
    /**
     * y参数
     */
    private double y;
    /**
     * z参数
     */
    private double z;

    /**
     * 旋转因子
     */
    private double[][] rotations;

    /**
     * x残差
     */
    private double xResidual;

    /**
     * y残差
     */
    private double yResidual;

    /**
     * z残差
     */
    private double zResidual;

    /**
     * p残差
     */
    private double pResidual;

    /**
     * Builds a new array on each call in x, y, z order; pResidual is left out.
     */
    public double[] getResidual() {
        return new double[] {xResidual,yResidual,zResidual};
    }

    public double getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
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

    /**
     * Returns the stored array itself, so a caller's changes show up in this object, and
     * setRotations likewise keeps the caller's array.
     */
    public double[][] getRotations() {
        return rotations;
    }

    public void setRotations(double[][] rotations) {
        this.rotations = rotations;
    }

    public double getxResidual() {
        return xResidual;
    }

    public void setxResidual(double xResidual) {
        this.xResidual = xResidual;
    }

    public double getyResidual() {
        return yResidual;
    }

    public void setyResidual(double yResidual) {
        this.yResidual = yResidual;
    }

    public double getzResidual() {
        return zResidual;
    }

    public void setzResidual(double zResidual) {
        this.zResidual = zResidual;
    }

    public double getpResidual() {
        return pResidual;
    }

    public void setpResidual(double pResidual) {
        this.pResidual = pResidual;
    }

    /**
     * Packs the shifts into a new array; the scale factor and rotations are not included.
     */
    public double[] getReference() {
        return new double[]{x,y,z};
    }

    @Override
    public String toString() {
        return "Parameter{" +
                "scaleFactor=" + scaleFactor +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", rotations=" + Arrays.toString(rotations) +
                ", xResidual=" + xResidual +
                ", yResidual=" + yResidual +
                ", zResidual=" + zResidual +
                ", pResidual=" + pResidual +
                '}';
    }
}
