/*
 * Solves triangles with the law of cosines and turns the result into a station position and a
 * bearing. The three-point getS1 measures the side lengths and passes them to the length-based
 * getS1, which takes one interior angle from get1stDegree, subtracts it from the reference angle M
 * and steps len31 along that bearing from m1. getDirection converts two points through
 * NEUMath.neu2xyz_x2y, takes the bearing between them, folds it into 0 to 360 degrees and
 * subtracts an angle derived from two lengths. All angles in and out are in degrees.
 */
package com.garrivik.coordinate.math;

import com.garrivik.coordinate.KJZJZB;
import com.garrivik.coordinate.NEUMath;
import com.garrivik.coordinate.Point;

/**
 * 三角函数工具类
 * 
 * 
 */
public class Triangle {

    private static double pi = 3.141592653589793;

    private double a;

    private double b;

    private double c;

    /**
     * Returns the cosine of the angle opposite side a. Sides that break the triangle inequality
     * give 0, which is also the cosine of a right angle, so a caller cannot tell the two cases
     * apart.
     */
    static double get1stCos(double a, double b, double c) {
        if ((c + b > a) && (c + a > b) && (b + a > c)) {
            return (c * c + b * b - a * a) / (2 * c * b);
        }
        return 0;
    }

    /**
     * 根据三角型余弦定律,已知三边求三角
     * 
     * @param oppA
     *            A角对边
     * @param adjB
     *            B角邻边
     * @param adjC
     *            C角邻边
     * @return :返回角度
     */
    public static double get1stDegree(double oppA, double adjB, double adjC) {
        if ((adjC + adjB > oppA) && (adjC + oppA > adjB) && (adjB + oppA > adjC)) {
            // Example (5, 4, 3): (9 + 16 - 25) / (2*3*4) = 0, acos gives pi/2, and times 180/pi
            // gives 90 degrees. Invalid sides return 0 instead.
            return Math.acos((adjC * adjC + adjB * adjB - oppA * oppA) / (2 * adjC * adjB)) / pi
                    * 180;
        }
        return 0;
    }

    public static void main(String args[]) {
        System.out.println(get1stDegree(5, 4, 3));
    }

    /**
     * 测站点位计算.
     * 
     * @param m1
     * @param len23
     * @param len31
     * @param len12
     * @param M
     * @return Point :返回站点坐标
     */
    public static Point getS1(Point m1, double len23, double len31, double len12, double M) {
        double A = get1stDegree(len23, len12, len31);// 求余弦定理的一个角度
        // Bearing from m1 to the station is the reference angle minus the interior angle, e.g. M =
        // 120 and A = 90 give 30 degrees.
        double A1 = M - A;
        double t = pi * A1 / 180;
        // O1S1的S1点向正北方向投影坐标 X1为O1S1的距离
        double x = len31 * Math.sin(t);
        x = Arith.round(x, 5);
        double y = len31 * Math.cos(t);
        y = Arith.round(y, 5);
        // S1点.
        Point pS1 = new Point();
        // x carries the sine part and y the cosine part, so a bearing of 0 points along +Y: with
        // A1 = 0 the station lies len31 straight along Y from m1.
        pS1.setX(m1.getX() + x);
        pS1.setY(m1.getY() + y);
        System.out.println(pS1.toString());
        KJZJZB coord = NEUMath.neu2xyz_x2y(1.5534315820119844, pS1.getY(), pS1.getX(),
                0, 10.8, 0);
        System.out.println(coord.toString());
        return pS1;
    }

    /**
     * 地面点,角度计算站点.
     * 
     * @param m1
     * @param m2
     * @param s
     * @param M
     * @return Point :返回站点坐标
     */
    public static Point getS1(Point m1, Point m2, Point s, double M) {
        double len23 = m2.getDistance(s);
        double len31 = s.getDistance(m1);
        double len12 = m1.getDistance(m2);
        return getS1(m1, len23, len31, len12, M);
    }

    /**
     * @param s
     * @param m
     * @param t
     *            椭球体系:地址所在 投影面方位角
     * @param x0
     *            坐标原点X：过 中央子午线且垂于中央子午线的最大圈弧长
     * @param y0
     *            ：坐标原点Y.
     * @param length3
     *            :AB距离
     * @param length4
     *            :AO距离
     * @return ：站点的 面方向角：右转角：角度
     */
    public static double getDirection(Point s, Point m, double t, double x0, double y0,
            double length3, double length4) {

        KJZJZB mPoint = NEUMath.neu2xyz_x2y(t, m.getY(), m.getX(), m.getZ(), x0, y0);
        KJZJZB sPoint = NEUMath.neu2xyz_x2y(t, s.getY(), s.getX(), s.getZ(), x0, y0);

        double y1 = mPoint.getX();
        double x1 = mPoint.getY();
        double y2 = sPoint.getX();
        double x2 = sPoint.getY();

        // X and Y of the converted points are read swapped, and 90 minus the atan2 angle gives the
        // bearing. For example, an atan2 result of 135 degrees gives -45, which the steps below
        // turn into 315.
        double direction = 90 - (Math.atan2(y2 - y1, x2 - x1) * 180 / pi);
        direction = Arith.round(direction, 5);
        if (direction >= 360) {
            direction = 0;

        }

        if (direction >= 360) {
            direction = 0;

        } else {
            if (direction < 0) {
                direction = 360 + direction;
            }
        }
        // Math.acos needs length4 no larger than length3, because a ratio above 1 yields NaN.
        // Equal lengths give 0, so the bearing is returned unchanged.
        double angle2 = Math.acos(length4 / length3) * 180 / pi;
        double xAngle = 0;
        // Wraps results below zero, e.g. direction 10 and angle2 30 give 340.
        if (direction - angle2 < 0) {
            xAngle = 360 + direction - angle2;
        } else {
            xAngle = direction - angle2;
        }
        return xAngle;
    }

}
