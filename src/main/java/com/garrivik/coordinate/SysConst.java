/*
 * Holds π for shared use; PNTrans converts degrees to radians with it.
 */
package com.garrivik.coordinate;

public class SysConst {
    public static final double pi = Math.PI;  //圆周率
}
