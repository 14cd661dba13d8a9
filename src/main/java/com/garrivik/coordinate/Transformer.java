/*
 * Converts among Earth-centred Cartesian coordinates, geodetic latitude, longitude and height, and
 * Gauss projection coordinates on the ellipsoid given by the two fields. Each conversion creates a
 * fresh BLHXYZ or BLxy helper, passes the ellipsoid first and then the input, runs fixed steps and
 * reads its public fields. Angles are decimal degrees (type 1) or packed dd.mmss values (type 2).
 */
package com.garrivik.coordinate;

import java.math.BigDecimal;

/**
 * 坐标系转换器 以及所需参数的取得
 */
public class Transformer {
    /**
     * 椭球长半径
     */
    private double major_semiaxis = 6378137.000;
    /**
     * 扁率分母
     */
    private double oblateness = 298.2572236;

    /**
     * 空间直角坐标转大地坐标
     * @param kjzjzb 空间直角坐标
     * @param type 大地坐标格式（度：1，度分秒：2）
     * @return 大地坐标
     */
    public DDZB kj2dd(KJZJZB kjzjzb, int type) {
        DDZB ddzb = new DDZB();
        //空间直角坐标系转大地坐标系对象
        BLHXYZ xb = new BLHXYZ();

        xb.get_aA(major_semiaxis, oblateness);
        xb.get_XYZ(kjzjzb.getX(), kjzjzb.getY(), kjzjzb.getZ());

        xb.get_B();
        xb.js_LH();
        // With any type other than 1 or 2, the DDZB is returned with none of B, L, H set.
        if(type == 1) {
            ddzb.setB(xb.B);
            ddzb.setL(xb.L);
            ddzb.setH(xb.H);
        } else if(type == 2) {
            ddzb.setB(dutodfm(xb.B));
            ddzb.setL(dutodfm(xb.L));
            ddzb.setH(xb.H);
        }
        return ddzb;
    }

    /**
     * 大地坐标转空间直角坐标
     * @param ddzb 大地坐标
     * @param type 大地坐标格式（度：1，度分秒：2）
     * @return 空间直角坐标
     */
    public KJZJZB dd2kj(DDZB ddzb, int type) {
        KJZJZB kjzjzb = new KJZJZB();
        //空间直角坐标系—大地坐标转化器对象
        BLHXYZ bx = new BLHXYZ();
        bx.get_aA(major_semiaxis, oblateness);
        // For any other type the input setter is skipped.
        if(type == 1) {
            bx.get_BLH(ddzb.getB(), ddzb.getL(), ddzb.getH());
        } else if(type == 2) {
            bx.get_BLH(dfmtodu(ddzb.getB()), dfmtodu(ddzb.getL()), ddzb.getH());
        }
        bx.js_cs1();
        bx.js_XYZ();
        kjzjzb.setX(bx.X);
        kjzjzb.setY(bx.Y);
        kjzjzb.setZ(bx.Z);
        return kjzjzb;
    }

    /**
     * 大地坐标转高斯投影
     * @param ddzb 大地坐标
     * @param l0 中央子午线经度
     * @param type 大地坐标格式（度：1，度分秒：2）
     * @return X,Y投影平面坐标对象
     */
    public GSZB dd2gs(DDZB ddzb, double l0, int type) {
        GSZB gszb = new GSZB();
        //大地坐标转高斯投影对象
        BLxy gsbx = new BLxy();
        gsbx.get_aA(major_semiaxis, oblateness);
        if(type == 1) {
            gsbx.get_BLL0(ddzb.getB(), ddzb.getL(), l0);
        } else if(type == 2) {
            // In type 2 the central meridian l0 is also read as dd.mmss.
            gsbx.get_BLL0(dfmtodu(ddzb.getB()), dfmtodu(ddzb.getL()), dfmtodu(l0));
        }
        gsbx.js_cs1();
        gsbx.js_Ci();
        gsbx.js_gszb();
        gszb.setX(gsbx.x);
        gszb.setY(gsbx.y);
        return gszb;
    }

    /**
     * 高斯投影转大地坐标
     * @param gszb 投影平面坐标
     * @param l0 中央子午线经度
     * @param type 度：1，度分秒：2
     * @return 大地坐标
     */
    public DDZB gs2dd(GSZB gszb, double l0, int type) {
        DDZB ddzb = new DDZB();
        //高斯投影转大地坐标对象
        BLxy gsxb = new BLxy();

        gsxb.get_aA(major_semiaxis, oblateness);
        if(type == 1) {
            gsxb.get_xyL0(gszb.getX(), gszb.getY(), l0);
        } else if(type == 2) {
            gsxb.get_xyL0(gszb.getX(), gszb.getY(), dfmtodu(l0));
        }
        gsxb.js_cs2();
        gsxb.jsbf();
        gsxb.js_cs2();
        gsxb.fsbl();
        // Only B and L are filled; H is left as constructed.
        if(type == 1) {
            ddzb.setB(gsxb.B);
            ddzb.setL(gsxb.L);
        } else if(type == 2) {
            ddzb.setB(dutodfm(gsxb.B));
            ddzb.setL(dutodfm(gsxb.L));
        }
        return ddzb;
    }

    //度分秒转度
    public double dfmtodu(double dfm_z) {
        //度
        int d = (int) dfm_z;
        //分
        BigDecimal frac = new BigDecimal(Double.toString(dfm_z)).subtract(BigDecimal.valueOf(d));
        // Digits are cut from the decimal text of the value, not its binary form. For 113.5630, d
        // = 113, f = 56 and m = 5630 − 5600 = 30, giving ≈113.94167. Further digits stay in m as
        // fractional seconds.
        int f = frac.movePointRight(2).intValue();
        //秒
        double m = frac.movePointRight(4).subtract(BigDecimal.valueOf(f * 100L)).doubleValue();
        return d + f / 60.0 + m / 3600.0;
    }

    //度转度分秒
    public double dutodfm(double dx) {
        // 113.5 gives xD = 113, t = 0.5, xM = 30 and xS = 0, so the result is 113.30 in dd.mmss.
        int xD = (int) dx;       //度
        double t= (dx - xD);
        double xM = (int) (t * 60);
        double xS = (t * 60 - xM) * 60;
        return xD + xM / 100 + xS / 10000;
    }

    /**
     * Projects one point with its own longitude as central meridian; the result is discarded.
     */
    public static void main(String[] args) {
        DDZB ddzb = new DDZB();
        ddzb.setB(22.558418);
        ddzb.setL(113.94303);
        ddzb.setH(79.1689);
        new Transformer().dd2gs(ddzb,113.94303,1);
        System.out.println();
    }
}
