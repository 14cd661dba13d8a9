/*
 * Places a point C from a moving positioning point A: it takes C's horizontal distance and bearing
 * from A's initial position A0, rotates that offset by A's heading change, pitch and roll, and
 * adds it to A's current north-east-up position. getCPointXYZ and getCPointXYZ_easy pass the
 * result to PNTrans.neu2xyz with four parameters to get plane coordinates. The _easy variants take
 * the A0→D0 direction to be the A0→B0 bearing. singlePoint places a point from a length and
 * attitude angles given in degrees. main runs these on sample data.
 */
package com.garrivik.coordinate;

public class ZJMath {

    /**
     * Full form: the caller supplies both initial bearings, in radians. The east-north-up offset
     * depends only on C0's horizontal position relative to A0; A0's and C0's heights are read but
     * not used.
     */
    public static NEU getCPointNEU(
            NEU ANEU,
            NEU ANEU0, NEU CNEU0,
            double HeadingAD0,
            double HeadingAB0,
            double APitch,
            double ARoll,
            double HeadingAB,
            double VAC
    ) {

        double AN0 = ANEU0.getN(), AE0 = ANEU0.getE(), AU0 = ANEU0.getU();
        double CN0 = CNEU0.getN(), CE0 = CNEU0.getE(), Cu0 = CNEU0.getU();

        double An = ANEU.getN(), Ae = ANEU.getE(), Au = ANEU.getU();

        // The distance is horizontal only, so any height difference between A0 and C0 is left out
        // of HAC.
        double HAC = getDistanceBetween2Potion(AN0, AE0, CN0, CE0);
        double HeadingAC0 = getDirectByNEU(ANEU0, CNEU0);
        // Bearings from getDirectByNEU lie between -π/2 and 3π/2, and these differences are not
        // wrapped. That is harmless here because they only go into sin and cos.
        double angleDAC = HeadingAC0 - HeadingAD0;
        double angleBAD = HeadingAD0 - HeadingAB0;

        // With pitch and roll both zero this reduces to n = An + HAC·cos(HeadingAB + HeadingAC0 −
        // HeadingAB0). For example, HAC = 10, HeadingAC0 − HeadingAB0 = 0 and HeadingAB = π/2 give
        // n = An. C's original bearing from A0 is turned by however far the A→B heading has moved
        // from its initial value.
        double n = ((Math.cos(angleDAC) * HAC * Math.cos(APitch)
                - ((-HAC) * Math.sin(angleDAC) * Math.sin(ARoll) - Math.cos(ARoll) * VAC) * Math.sin(APitch))
                * Math.cos(HeadingAB + angleBAD))
                + An
                - ((Math.sin(angleDAC) * HAC * Math.cos(ARoll) - Math.sin(ARoll) * VAC) * Math.sin(HeadingAB + angleBAD));
        // In the same zero-attitude case e = Ae + HAC·sin(HeadingAB + HeadingAC0 − HeadingAB0), so
        // the example above gives e = Ae + 10.
        double e = ((Math.cos(angleDAC) * HAC * Math.cos(APitch)
                - ((-HAC) * Math.sin(angleDAC) * Math.sin(ARoll) - Math.cos(ARoll) * VAC) * Math.sin(APitch))
                * Math.sin(HeadingAB + angleBAD))
                + Ae
                + ((Math.sin(angleDAC) * HAC * Math.cos(ARoll) - Math.sin(ARoll) * VAC) * Math.cos(HeadingAB + angleBAD));
        // With zero pitch and roll this is Au − VAC, so a positive VAC puts C below A.
        double u = Math.cos(angleDAC) * HAC * Math.sin(APitch)
                + Au
                + (((-HAC) * Math.sin(angleDAC) * Math.sin(ARoll) - Math.cos(ARoll) * VAC) * Math.cos(APitch));

        // Every NEU in this class is constructed with east first, then north, then up.
        return new NEU(e, n, u);
    }

    /**
     * 简化计算C点北东高：以A0到B0的方向作为A0到D0的方向
     * @param ANEU ANEU
     * @param ANEU0 ANEU0
     * @param BNEU0 BNEU0
     * @param CNEU0 CNEU0
     * @param APitch APitch
     * @param ARoll ARoll
     * @param HeadingAB HeadingAB
     * @param VAC VAC
     * @return CNEU
     */
    public static NEU getCPointNEU_easy(
            NEU ANEU,
            NEU ANEU0, NEU BNEU0, NEU CNEU0,
            double APitch,
            double ARoll,
            double HeadingAB,
            double VAC
    ) {

        double AN0 = ANEU0.getN(), AE0 = ANEU0.getE(), AU0 = ANEU0.getU();
        double CN0 = CNEU0.getN(), CE0 = CNEU0.getE(), Cu0 = CNEU0.getU();

        double An = ANEU.getN(), Ae = ANEU.getE(), Au = ANEU.getU();

        double HAC = getDistanceBetween2Potion(AN0, AE0, CN0, CE0);
        double HeadingAB0 = getDirectByNEU(ANEU0, BNEU0);

        double HeadingAC0 = getDirectByNEU(ANEU0, CNEU0);
        // Taking the A0→B0 bearing as the A0→D0 direction makes angleBAD zero, so the rotation
        // below uses HeadingAB alone. angleDAC becomes C0's bearing measured from B0's bearing.
        double HeadingAD0 = HeadingAB0;
        double angleDAC = HeadingAC0 - HeadingAD0;
        double angleBAD = HeadingAD0 - HeadingAB0;

        double n = ((Math.cos(angleDAC) * HAC * Math.cos(APitch)
                - ((-HAC) * Math.sin(angleDAC) * Math.sin(ARoll) - Math.cos(ARoll) * VAC) * Math.sin(APitch))
                * Math.cos(HeadingAB + angleBAD))
                + An
                - ((Math.sin(angleDAC) * HAC * Math.cos(ARoll) - Math.sin(ARoll) * VAC) * Math.sin(HeadingAB + angleBAD));
        double e = ((Math.cos(angleDAC) * HAC * Math.cos(APitch)
                - ((-HAC) * Math.sin(angleDAC) * Math.sin(ARoll) - Math.cos(ARoll) * VAC) * Math.sin(APitch))
                * Math.sin(HeadingAB + angleBAD))
                + Ae
                + ((Math.sin(angleDAC) * HAC * Math.cos(ARoll) - Math.sin(ARoll) * VAC) * Math.cos(HeadingAB + angleBAD));
        double u = Math.cos(angleDAC) * HAC * Math.sin(APitch)
                + Au
                + (((-HAC) * Math.sin(angleDAC) * Math.sin(ARoll) - Math.cos(ARoll) * VAC) * Math.cos(APitch));

        return new NEU(e, n, u);
    }


    /* -----------------------------------------------------------------
     * 功能        : 计算C点的北东高，再用四参数转换为坐标XYZ
     * 返回值      : KJZJZB类型      C点坐标
     * 参数        : fourPram  四参数
     * ANEU        定位点相对于参考站的北东高
     * ANEU0       定位点下方变形监测点的北东高
     * CNEU0       预算点的初步估计坐标
     * HeadingAD0  定位点与监测点0方向线和正北方夹角(弧度)
     * HeadingAB0  定位点与基准点0方向线和正北方夹角(弧度)
     * APitch      定位点的俯仰角度(弧度)
     * ARoll       定位点的滚动角度(弧度)
     * HeadingAB   定位点与基准点方向线和定位点与预算点方向线的夹角
     * VAC Vertical mast offset：垂直夹角 指定位点与基准点（倾斜时）与预算点构成的夹角(弧度)
     * -----------------------------------------------------------------  */

    public static KJZJZB getCPointXYZ(FourPram fourPram,
                                      NEU ANEU,
                                      NEU ANEU0, NEU CNEU0,
                                      double HeadingAD0,
                                      double HeadingAB0,
                                      double APitch,
                                      double ARoll,
                                      double HeadingAB,
                                      double VAC) {
        NEU neu = getCPointNEU(ANEU, ANEU0, CNEU0, HeadingAD0, HeadingAB0, APitch, ARoll, HeadingAB, VAC);
        // The four parameters must belong to the same origin as the north-east-up values passed
        // in, or the plane coordinates come out shifted.
        return PNTrans.neu2xyz(fourPram, neu);
    }

    /**
     * Gives the same result as getCPointXYZ when that method's HeadingAD0 and HeadingAB0 both
     * equal getDirectByNEU(ANEU0, BNEU0).
     */
    public static KJZJZB getCPointXYZ_easy(FourPram fourPram,
                                      NEU ANEU,
                                      NEU ANEU0,NEU BNEU0, NEU CNEU0,
                                      double APitch,
                                      double ARoll,
                                      double HeadingAB,
                                      double VAC) {
        NEU neu = getCPointNEU_easy(ANEU,ANEU0, BNEU0, CNEU0, APitch, ARoll, HeadingAB, VAC);
        return PNTrans.neu2xyz(fourPram, neu);
    }

    /**
     * 功能：N、E点坐标，计算两点间距离
     * @param x1 N1
     * @param y1 E1
     * @param x2 N2
     * @param y2 E2
     * @return 距离
     */
    public static double getDistanceBetween2Potion(double x1, double y1, double x2, double y2) {
        // For example, (0,0) and (3,4) are 5 apart.
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * 两点方向角计算 已知BA的北东高，求BA的方向角(弧度)
     *
     * @param BNEU BNEU
     * @param ANEU ANEU
     * @return 方向（弧度）
     */
    public static double getDirectByNEU(NEU BNEU, NEU ANEU) {
        double PI = Math.PI;
        // atan2 of the north difference over the east difference measures the angle
        // counter-clockwise from east; 90 minus that gives an azimuth clockwise from north. For
        // example, a target 1 north and 1 east gives 90 − 45 = 45°. A target due west gives 90 −
        // 180 = −90°, which is not normalised. Coincident points give 90° because atan2(0,0) is 0.
        double a = 90.0 - Math.atan2(ANEU.getN() - BNEU.getN(), ANEU.getE() - BNEU.getE()) * 180 / PI;
        // Converts the degree value back to radians.
        return a * PI / 180;
    }


    /**
     * 功能     : 根据参考站坐标、四参数计算单点坐标
     * @param fourPram 四参数
     * @param neuA 相对参考站的北东高
     * @param Alength  目标点到A点的距离
     * @param ASpitch:相对于A点的俯仰角计
     * @param ASroll:相对于A点的左右滚动角
     * @param ASheading:目标点相对指北方向的夹角
     * @return 目标点坐标
     */
    public static KJZJZB singlePoint(FourPram fourPram, NEU neuA, double Alength, double ASpitch, double ASroll, double ASheading) {
        double An, Ae, Au;
        double Apitch, Aroll, Aheading;
        An = neuA.getN();
        Ae = neuA.getE();
        Au = neuA.getU();
        // The angles come in as degrees, unlike getCPointNEU, which takes radians.
        Apitch = ASpitch * (Math.PI / 180);
        Aroll = ASroll * (Math.PI / 180);
        Aheading = ASheading * (Math.PI / 180);
        // With roll zero the horizontal offset is length·sin(pitch) along the heading, so pitch is
        // measured from straight down.
        double n = Math.cos(Aroll) * Alength * Math.sin(Apitch) * Math.cos(Aheading) + An + Math.sin(Aroll) * Alength * Math.sin(Aheading);
        double e = Math.cos(Aroll) * Alength * Math.sin(Apitch) * Math.sin(Aheading) + Ae - Math.sin(Aroll) * Alength * Math.cos(Aheading);
        // With pitch and roll zero the point lies exactly `length` below A. For example, the
        // second call in main gives u = 1.3061649217547153 − 0.0984545.
        double u = Au - Math.cos(Aroll) * Alength * Math.cos(Apitch);
        NEU resNeu = new NEU(e, n, u);
        // Prints the intermediate north-east-up value to standard output on every call.
        System.out.println("***" + resNeu);
        return PNTrans.neu2xyz(fourPram, resNeu);
    }


    public static void main(String[] args) {
        double PI = Math.PI;

        NEU ANEU = new NEU(-1.02429606452435e+03, 3.51033749470000e-02, 9.17794562076000e-01);
        NEU ANEU0 = new NEU(-2.5900000000e-10, 3.3223910045530002e+00, 2.9999991302690000e+00);
        // B0 equals A0 here, so in the _easy call getDirectByNEU returns π/2 for HeadingAB0.
        NEU BNEU0 = new NEU(-2.5900000000e-10, 3.3223910045530002e+00, 2.9999991302690000e+00);
        NEU CNEU0 = new NEU(-6.7892237541340001e+00, 1.0374319322950000e+01, -1.0000120920820000e+00);
        double HeadingAD0 = 0.0 * PI / 180;
        double HeadingAB0 = 30.0  * PI / 180;
        double APitch = 0.0;
        double ARoll = 0.0;
        double HeadingAB = 0.0  * PI  / 180;
        // With zero attitude, C lands at HAC along HeadingAC0 − 30°, at height Au − VAC.
        NEU res = getCPointNEU(ANEU, ANEU0, CNEU0, HeadingAD0, HeadingAB0, APitch, ARoll, HeadingAB, 00);
        System.out.println(res);

        res = getCPointNEU_easy(ANEU, ANEU0, BNEU0, CNEU0, APitch, ARoll, HeadingAB, 0);
        System.out.println(res);


        // Pairs each known point's plane coordinates with its latitude, longitude and height. The
        // first two pairs fix the four parameters.
        KJZJZB yzd1_k = new KJZJZB(64327.266, 38996.952, 23.788);
        KJZJZB yzd2_k = new KJZJZB(64333.923, 39109.422, 23.788);
        KJZJZB yzd3_k = new KJZJZB(64272.640, 39223.594, 23.482);
        DDZB yzd1_blh = new DDZB(23.446150324218777, 113.2736695000001, 25.06857562509537);
        DDZB yzd2_blh = new DDZB(23.4462105595356, 113.2747701000000, 24.939136420407294);
        DDZB yzd3_blh = new DDZB(23.445657550703125, 113.2758876000001, 24.572110191802977);

        DDZB ckz_blh = new DDZB(23.443585570000, 113.271955039000, 41.658700000000);

        yzd1_k.getX();
        yzd1_k.getY();
        yzd2_k.getX();
        yzd2_k.getY();

        // 以已知点1为原点的四参数
        NEU yzd1_neu = new NEU(0.000000000000000, 0.000000000000000, 0.000000000000000);
        // Point 2's north-east-up relative to point 1; llh2neu takes the target's coordinates
        // first, then the origin's.
        NEU yzd2_neu = NEUMath.llh2neu(yzd2_blh.getB(), yzd2_blh.getL(), yzd2_blh.getH(),
                yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());

        NEU yzd3_neu = NEUMath.llh2neu(yzd3_blh.getB(), yzd3_blh.getL(), yzd3_blh.getH(),
                yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());

        yzd2_neu.getE();
        yzd2_neu.getN();

        FourPram fourPram = PNTrans.getFourPram(yzd1_k, yzd1_neu, yzd2_k, yzd2_neu);
        System.out.println("以已知点1为原点的四参数：" + fourPram);

        // The literals repeat the reference station's and point 1's coordinates, giving the
        // station's position relative to point 1.
        NEU neu_ck = NEUMath.llh2neu(23.44358557, 113.271955039, 41.6587,
                23.446150324218777, 113.2736695000001, 25.06857562509537);

        System.out.println("参考站的neu:" + neu_ck);

        System.out.println("已知点3的坐标：" + PNTrans.neu2xyz(fourPram, yzd3_neu));
        System.out.println("参考站的坐标：" + PNTrans.neu2xyz(fourPram, neu_ck));


        // Re-derives the parameters with the reference station as origin. yzd3_neu is then
        // recomputed relative to the station so that it matches these parameters.
        fourPram = PNTrans.getFourPramByReference(yzd1_k, yzd1_blh, yzd2_k, yzd2_blh, ckz_blh);
        System.out.println("以参考站为原点的四参数：" + fourPram);

        yzd3_neu = NEUMath.llh2neu(yzd3_blh.getB(), yzd3_blh.getL(), yzd3_blh.getH(),
                ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
        System.out.println("已知点3的坐标：" + PNTrans.neu2xyz(fourPram, yzd3_neu));

        double VAC = 0.0;

        // Converts the plane coordinates of A0, B0 and C0 back to north-east-up in the
        // station-origin frame the parameters use.
        ANEU0 = PNTrans.xyz2neu(fourPram, 64148.137, 39121.707, 27.384495);
        BNEU0 = PNTrans.xyz2neu(fourPram, 64150.484, 39123.010, 27.389013);
        CNEU0 = PNTrans.xyz2neu(fourPram, 64149.645, 39118.820, 27.976160);
        HeadingAB0 = getDirectByNEU(ANEU0, BNEU0);
        // Setting HeadingAD0 to HeadingAB0 makes the full call below reproduce what the _easy call
        // computes, so the two printed results agree.
        HeadingAD0 = HeadingAB0;
        APitch = 0.000000;
        ARoll = 0.000000;

        ANEU = NEUMath.llh2neu(23.44438942608333, 113.27484649866668, 27.81060028076172,
                ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH()
        );
        HeadingAB = 195.8072052001953 * PI / 180;
        KJZJZB res1 = getCPointXYZ(fourPram,
                ANEU, ANEU0, CNEU0, HeadingAD0, HeadingAB0, APitch, ARoll, HeadingAB,
                VAC);
        System.out.println(res1);

        res1 = getCPointXYZ_easy(fourPram,
                ANEU, ANEU0,BNEU0, CNEU0, APitch, ARoll, HeadingAB,
                VAC);
        System.out.println(res1);

        NEU neuA = new NEU(0.132681720546, -0.562554555025, -0.078000026191);
        double Alength = 1.978;
        double ASpitch = 7.210000;
        double ASroll = -16.030001;
        double ASheading = 285.799988;
        // The angles are in degrees because singlePoint converts them itself.
        KJZJZB res33 = singlePoint(fourPram, neuA, Alength, ASpitch, ASroll, ASheading);

        double eA = 0.0, nA = 0.0, uA = 1.5538221068418148;
        FourPram fourPram1 = new FourPram(0.0, eA, nA, uA, 0.0);
        double nA1 = -6.046417905745665, eA1 = -0.0053535446963897115, uA1 = 1.3061649217547153;
        NEU neuA1 = new NEU(eA1, nA1, uA1);
        Alength = 0.0984545;
        ASpitch = 0.000000;
        ASroll = 0.000000;
        ASheading = -2.6000000;

        KJZJZB res333 = singlePoint(fourPram1, neuA1, Alength, ASpitch, ASroll, ASheading);
        System.out.println(res333);
    }
}
