/*
 * Rounds half up through Double.toString, so round(2.675, 2) works from the printed decimal and
 * gives 2.68.
 */
package com.garrivik.coordinate.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确的十进制舍入
 */
public class Arith {

    /**
     * 四舍五入到 scale 位小数
     */
    public static double round(double v, int scale) {
        return new BigDecimal(Double.toString(v)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
