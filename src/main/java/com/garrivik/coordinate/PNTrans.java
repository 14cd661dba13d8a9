/*
 * Converts geodetic points into local east-north-up (NEU) offsets and fits a planar four-parameter
 * transform that maps those offsets onto known plane coordinates, plus a height offset. llh2neu
 * sends a point and an origin through llh2xyz, subtracts the results and rotates the difference
 * into the origin's local frame. getFourPram solves a linear system built from two control points,
 * and neu2xyz applies the fitted parameters to further NEU points. llh2neu takes degrees, and
 * every trigonometric step after its conversion works in radians.
 */
package com.garrivik.coordinate;

public class PNTrans{
    private static double pi = SysConst.pi;

    /**
     * 将大地坐标转为空间直角坐标
     * @param lat 纬度
     * @param lon 经度
     * @param hgt 高程
     * @return 空间直角坐标
     */
    private static KJZJZB llh2xyz(double lat, double lon, double hgt) {
        // Semi-major axis a in metres and flattening f of the WGS 84 ellipsoid; b = a(1−f) is the
        // semi-minor axis.
        double a = 6378137.0;
        double f = 1.0 / 298.257223563;
        double b = a * (1 - f);
        double MM = a * a;
        double NN = b * b;
        // e2 is (b/a)², which equals 1−e² for first eccentricity e; it shortens the z term because
        // the polar axis is shorter.
        double e1 = b / a;
        double e2 = e1 * e1;
        // Prime-vertical radius N = a²/√(a²cos²φ + b²sin²φ), with lat in radians; N = a at the
        // equator and a²/b at the pole.
        double N = MM / Math.sqrt(Math.cos(lat) * MM * Math.cos(lat) + Math.sin(lat) * NN * Math.sin(lat));
        double x = (N + hgt) * Math.cos(lat) * Math.cos(lon);
        double y = (N + hgt) * Math.cos(lat) * Math.sin(lon);
        double z = (e2 * N + hgt) * Math.sin(lat);
        KJZJZB kjzjzb = new KJZJZB(x, y, z);
        return kjzjzb;
    }

    /**
     * 将大地坐标转为站心坐标
     * @param lat 纬度
     * @param lon 经度
     * @param hgt 高程
     * @return 站心坐标
     */
    public static NEU llh2neu(double lat, double lon, double hgt, double lat0, double lon0, double hgt0) {
        //转化为弧度
        lat = (lat * pi) / 180;
        // Only the angles are converted, and heights stay in metres. The point comes first and the
        // origin second; swapping them negates every component.
        lon = (lon * pi) / 180;
        lat0 = (lat0 * pi) / 180;
        lon0 = (lon0 * pi) / 180;
        //结果
        NEU neu = new NEU();
        //空间直角坐标
        KJZJZB kjzjzb = llh2xyz(lat, lon, hgt);
        KJZJZB kjzjzb0 = llh2xyz(lat0, lon0, hgt0);
        //x,y,z偏差
        double diffx = kjzjzb.getX() - kjzjzb0.getX();
        double diffy = kjzjzb.getY() - kjzjzb0.getY();
        double diffz = kjzjzb.getZ() - kjzjzb0.getZ();
        //matrixR
        Matrix rel = new Matrix(3, 3);
        // Rows are the east, north and up unit vectors at the origin in ECEF components. At lat0 =
        // lon0 = 0 they reduce to (0,1,0), (0,0,1) and (1,0,0), so east is ECEF y, north is z and
        // up is x.
        rel.setData(new double[][]{
                {-Math.sin(lon0), Math.cos(lon0), 0},
                {-Math.sin(lat0) * Math.cos(lon0), -Math.sin(lat0) * Math.sin(lon0), Math.cos(lat0)},
                {Math.cos(lat0) * Math.cos(lon0), Math.cos(lat0) * Math.sin(lon0), Math.sin(lat0)}
        });
        //matrixDiff
        Matrix diff = new Matrix(3, 1);
        diff.setElement(0, 0, diffx);
        diff.setElement(1, 0, diffy);
        diff.setElement(2, 0, diffz);
        // If the multiply throws, the trace is printed and the NEU object is returned with its
        // setters skipped.
        try {
            Matrix res = rel.multiply(diff);
            neu.setE(res.getElement(0, 0));
            neu.setN(res.getElement(1, 0));
            neu.setU(res.getElement(2, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  neu;
    }

    /**
     * 由两个已知点的空间直角坐标及其NEU坐标求四参数
     * @param kjzj1 已知点1的空间直角坐标
     * @param neu1  已知点1的NEU坐标
     * @param kjzj2 已知点2的空间直角坐标
     * @param neu2  已知点2的NEU坐标
     * @return  四参数
     */
    public static FourPram getFourPram(KJZJZB kjzj1, NEU neu1, KJZJZB kjzj2, NEU neu2) {
        // X of each input is read into y1 and Y into x1, so the E row of the system below is
        // fitted against the Y coordinate.
        double y1 = kjzj1.getX();
        double x1 = kjzj1.getY();
        double z1 = kjzj1.getZ();
        double n1 = neu1.getN();
        double e1 = neu1.getE();
        double u1 = neu1.getU();
        double y2 = kjzj2.getX();
        double x2 = kjzj2.getY();
        double z2 = kjzj2.getZ();
        double n2 = neu2.getN();
        double e2 = neu2.getE();
        double u2 = neu2.getU();
        int n = 4;
        // One pair of rows per control point: e·a − n·b + x0 = x and n·a + e·b + y0 = y, with a =
        // (1+m)cosT and b = (1+m)sinT. The result is used as res = {a, b, x0, y0}.
        double[][] matrix = {
                {e1, -n1, 1, 0, x1},
                {n1, e1, 0, 1, y1},
                {e2, -n2, 1, 0, x2},
                {n2, e2, 0, 1, y2},
        };
        Equation.simple(n, matrix);
        double[] res = Equation.getResult(n, matrix);
        // Scale is held at 0. T is taken from res[1] and res[0] together, so the common factor
        // (1+m) cancels and T keeps its quadrant.
        double m = 0.0;
        double T = Math.atan2(res[1], res[0]);
        // In main, point 1 sits at NEU (0,0,0), so its rows reduce to x0 = 38996.952 and y0 =
        // 64327.266, the swapped coordinates of point 1.
        double x0 = res[2];
        double y0 = res[3];
        // The height offset comes from point 1 alone, z0 = Z1 − U1; in main this is 23.788 − 0 =
        // 23.788.
        double z0 = z1 - u1;
        FourPram fourPram = new FourPram(y0, x0, z0, T, m);
        return fourPram;
    }

    /**
     * 由两个已知点的空间直角坐标、大地坐标及参考站大地坐标求四参数
     */
    public static FourPram getFourPramByReference(KJZJZB kjzj1, DDZB blh1, KJZJZB kjzj2, DDZB blh2, DDZB blh_ck) {
        // Both control points are expressed relative to the reference station, so the station
        // rather than point 1 becomes the NEU origin of the fit.
        NEU neu1 = NEUMath.llh2neu(blh1.getB(), blh1.getL(), blh1.getH(), blh_ck.getB(), blh_ck.getL(), blh_ck.getH());
        NEU neu2 = NEUMath.llh2neu(blh2.getB(), blh2.getL(), blh2.getH(), blh_ck.getB(), blh_ck.getL(), blh_ck.getH());
        return getFourPram(kjzj1, neu1, kjzj2, neu2);
    }

    /**
     * 根据四参数和neu坐标求平面坐标
     */
    public static KJZJZB neu2xyz(FourPram fourPram, NEU neu) {
        // Rotates (e, n) by T, scales by 1+m and adds the shifts; height is U + z0. With T = 0 and
        // m = 0, x = E + y0 and y = N + x0, which are then passed to the constructor as (y, x, z).
        double T = fourPram.getT();
        double m = fourPram.getM();
        double x0, y0,y,x,z;
        y0 = fourPram.getY0();
        x0 = fourPram.getX0();
        double e = neu.getE(), n = neu.getN();
        x = (1 + m) * (e * Math.cos(T) - n * Math.sin(T)) + y0;
        y = (1 + m) * (e * Math.sin(T) + n * Math.cos(T)) + x0;
        z = neu.getU() + fourPram.getZ0();
        return new KJZJZB(y, x, z);

    }

    /**
     * 根据四参数和平面坐标求neu坐标
     */
    public static NEU xyz2neu(FourPram fourPram, double x, double y, double z) {
        // Only T and the three shifts are read, so the scale m is not applied.
        double T = fourPram.getT();
        double x0 = fourPram.getX0(), y0 = fourPram.getY0(), z0 = fourPram.getZ0();
        NEU res = new NEU();
        double sinT = Math.sin(T), cosT = Math.cos(T);
        // The divisor sin²T + cos²T equals 1 up to rounding. e is recovered through cosT, so it
        // grows without bound as T nears ±90°.
        double n = ((x - x0) * cosT - (y - y0) * sinT) / (sinT * sinT + cosT * cosT);
        double e = (n * sinT + y - y0) / cosT;
        res.setE(e);
        res.setN(n);
        res.setU(z-z0);
        return res;
    }

    /**
     * Fits from known points 1 and 2 with point 1 as origin, checks all three points through
     * neu2xyz and prints fitted minus known differences. It then repeats the run with the
     * reference station as origin; point 3 never enters a fit.
     */
    public static void main(String[] args) {
        //已知点1
        KJZJZB yzd1_k = new KJZJZB(64327.266, 38996.952, 23.788);
        //已知点2
        KJZJZB yzd2_k = new KJZJZB(64333.923, 39109.422, 23.788);
        //已知点3
        KJZJZB yzd3_k = new KJZJZB(64272.640, 39223.594, 23.482);
        //已知点1
        DDZB yzd1_blh = new DDZB(23.446150324218777,113.2736695000001,25.06857562509537);
        //已知点2
        DDZB yzd2_blh = new DDZB(23.4462105595356,113.2747701,24.939136420407294);
        //已知点3
        DDZB yzd3_blh = new DDZB(23.445657550703125,113.2758876,24.572110191802977);
        //参考站
        DDZB ckz_blh = new DDZB(23.44358557, 113.271955039, 41.6587);
        //已知点1的neu
        NEU yzd1_neu = new NEU(0, 0, 0);
        //已知点2的neu
        NEU yzd2_neu = llh2neu(yzd2_blh.getB(), yzd2_blh.getL(), yzd2_blh.getH(),
                yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());
        //已知点3的neu
        NEU yzd3_neu = llh2neu(yzd3_blh.getB(), yzd3_blh.getL(), yzd3_blh.getH(),
                yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());
        System.out.println("已知点1的neu:"+yzd1_neu);
        System.out.println("已知点2的neu:"+yzd2_neu);
        System.out.println("已知点3的neu:"+yzd3_neu);
        // Gives the 1–2 distance in the known grid and then in NEU; the fit has no scale, so any
        // gap between them remains in the differences.
        System.out.println(ZJMath.getDistanceBetween2Potion(yzd1_k.getX(), yzd1_k.getY(), yzd2_k.getX(), yzd2_k.getY()));
        System.out.println(ZJMath.getDistanceBetween2Potion(yzd1_neu.getE(), yzd1_neu.getN(), yzd2_neu.getE(), yzd2_neu.getN()));
        //四参数
        FourPram fourPram = getFourPram(yzd1_k, yzd1_neu, yzd2_k, yzd2_neu);
        System.out.println("以已知点1为原点的四参数："+fourPram);
        //参考站的neu
        NEU neu_ck = llh2neu(ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH(),
                yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());
        System.out.println("参考站的neu:"+neu_ck);
        System.out.println("参考站的坐标："+neu2xyz(fourPram, neu_ck));
        KJZJZB yzd1_k_res = neu2xyz(fourPram, yzd1_neu);
        KJZJZB yzd2_k_res = neu2xyz(fourPram, yzd2_neu);
        KJZJZB yzd3_k_res = neu2xyz(fourPram, yzd3_neu);
        double dx1 = yzd1_k_res.getX() - yzd1_k.getX();
        double dx2 = yzd2_k_res.getX() - yzd2_k.getX();
        double dx3 = yzd3_k_res.getX() - yzd3_k.getX();
        double dy1 = yzd1_k_res.getY() - yzd1_k.getY();
        double dy2 = yzd2_k_res.getY() - yzd2_k.getY();
        double dy3 = yzd3_k_res.getY() - yzd3_k.getY();
        double dx_avg = (dx1 + dx2 + dx3) / 3;
        double dy_avg = (dy1 + dy2 + dy3) / 3;
        System.out.println("已知点1的坐标："+yzd1_k_res);
        System.out.print("x误差:"+dx1);
        System.out.println("   y误差:"+dy1);
        System.out.println("已知点2的坐标："+yzd2_k_res);
        System.out.print("x误差:"+dx2);
        System.out.println("   y误差:"+dy2);
        System.out.println("已知点3的坐标："+yzd3_k_res);
        System.out.print("x误差:"+dx3);
        System.out.println("   y误差:"+dy3);
        fourPram = getFourPramByReference(yzd1_k, yzd1_blh, yzd2_k, yzd2_blh, ckz_blh);
        System.out.println("以参考站为原点的四参数："+fourPram);
        System.out.println("   ");
        System.out.println("   ");
        System.out.println("   ");
        System.out.println("以参考站为原点的四参数："+fourPram);
        // The station is NEU (0,0,0) in this frame, so neu2xyz on it returns the shifts and z0
        // directly.
        NEU neu_ck1 = new NEU(0, 0, 0);
        yzd3_neu = llh2neu(yzd3_blh.getB(), yzd3_blh.getL(), yzd3_blh.getH(),
                ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
        yzd2_neu = llh2neu(yzd2_blh.getB(), yzd2_blh.getL(), yzd2_blh.getH(),
                ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
        yzd1_neu = llh2neu(yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH(),
                ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
        System.out.println("已知点1的neu:"+yzd1_neu);
        System.out.println("已知点2的neu:"+yzd2_neu);
        System.out.println("已知点3的neu:"+yzd3_neu);
        System.out.println("参考站的坐标："+neu2xyz(fourPram, neu_ck1));
        System.out.println("已知点1的坐标："+neu2xyz(fourPram, yzd1_neu));
        System.out.print("x误差:"+(neu2xyz(fourPram, yzd1_neu).getX() - yzd1_k.getX()));
        System.out.println("   y误差:"+(neu2xyz(fourPram, yzd1_neu).getY() - yzd1_k.getY()));
        System.out.println("已知点2的坐标："+neu2xyz(fourPram, yzd2_neu));
        System.out.print("x误差:"+(neu2xyz(fourPram, yzd2_neu).getX() - yzd2_k.getX()));
        System.out.println("   y误差:"+(neu2xyz(fourPram, yzd2_neu).getY() - yzd2_k.getY()));
        System.out.println("已知点3的坐标："+neu2xyz(fourPram, yzd3_neu));
        System.out.print("x误差:"+(neu2xyz(fourPram, yzd3_neu).getX() - yzd3_k.getX()));
        System.out.println("   y误差:"+(neu2xyz(fourPram, yzd3_neu).getY() - yzd3_k.getY()));
    }
}
