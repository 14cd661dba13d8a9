package com.garrivik.coordinate;

import com.garrivik.coordinate.math.Triangle;

@Deprecated
public class NEUMath {
	
	// PI数
    private static double pi = 3.1415926535897932384626;
	
	/**
	 * 经纬坐标转换为 NEU坐标  单位：度
	 * @param lat 待参考原点纬度
	 * @param lon 待参考原点经度
	 * @param hgt 待参考原点大地高
	 * @param lat0 参考原点纬度
	 * @param lon0 参考原点经度
	 * @param hgt0 参考原点大地高
	 * @return NEU坐标
	 */
	public static NEU llh2neu(double lat, double lon, double hgt, double lat0, double lon0, double hgt0) {
		// 将角度变弧度
		lat = pi * lat / 180;
		// Only angles are converted to radians; heights stay in metres.
		lon = pi * lon / 180;

		lat0 = pi * lat0 / 180;
		lon0 = pi * lon0 / 180;

		NEU neu = new NEU();
		// 参考原点在地心空间直角坐标系中的坐标
        KJZJZB kjzjzb = llh2xyz(lat, lon, hgt);
        KJZJZB kjzjzb0 = llh2xyz(lat0, lon0, hgt0);
        
        // 空间直角坐标差值
        double diffx = kjzjzb.getX() - kjzjzb0.getX();
        double diffy = kjzjzb.getY() - kjzjzb0.getY();
        double diffz = kjzjzb.getZ() - kjzjzb0.getZ();
        
        Matrix rel = new Matrix(3, 3);
        // Rows are the east, north and up unit vectors at the reference origin, so the product
        // gives E, N, U in that order; a row swap changes which component is set below.
        rel.setData(new double[][]{
                {-Math.sin(lon0), Math.cos(lon0), 0d},
                {-Math.sin(lat0) * Math.cos(lon0), -Math.sin(lat0) * Math.sin(lon0), Math.cos(lat0)},
                {Math.cos(lat0) * Math.cos(lon0), Math.cos(lat0) * Math.sin(lon0), Math.sin(lat0)}});
        
        Matrix diff = new Matrix(3, 1);
        diff.setElement(0, 0, diffx);
        diff.setElement(1, 0, diffy);
        diff.setElement(2, 0, diffz);
        
        try {
        	Matrix res = rel.multiply(diff);
        	neu.setE(res.getElement(0, 0));
        	neu.setN(res.getElement(1, 0));
        	neu.setU(res.getElement(2, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return neu;
	}

	/**
	 * XY坐标系转换为 NEU坐标系, 第一个参数x0，第二个参数y0
	 * @param t 旋转角
	 * @param x 待考察点X
	 * @param y 待考察点Y
	 * @param z 待考察点Z
	 * @param x0 参考原点X
	 * @param y0 参考原点Y
	 * @return NEU坐标系内的值
	 */
	@Deprecated
	public static NEU xyz2neu(double t, double x, double y, double z, double x0, double y0) {
		NEU res = new NEU();
		
		double sint = Math.sin(t);
		double cost = Math.cos(t);
		// sint*sint + cost*cost equals 1 up to rounding, so this divisor does not change the
		// scale. y1 is the N value from undoing the rotation in neu2xyz.
		double y1 = ((y - y0) * cost - (x - x0) * sint) / (sint * sint + cost * cost);
		// This divides by cost, so as t nears ±π/2, x1 grows without bound.
		double x1 = (y1 * sint + x - x0) / cost;
		
		res.setE(x1);
		res.setN(y1);
		res.setU(z);

		return res;
	}
	
	/**
	 * 空间直角坐标系 X 转换为 N方向，Y 转换为 E方向
	 */
	@Deprecated
	public static NEU xyz2neu_x2y(double t, double x, double y, double z, double x0, double y0) {
		NEU res = new NEU();
		
		double sint = Math.sin(t);
		double cost = Math.cos(t);

		// This is the same as xyz2neu with the x and y roles exchanged, and it inverts
		// neu2xyz_x2y.
		double y1 = ((x - x0) * cost - (y - y0) * sint) / (sint * sint + cost * cost);
		double x1 = (y1 * sint + y - y0) / cost;
		
		res.setE(x1);
		res.setN(y1);
		res.setU(z);
		
		return res;
	}

	/**
	 * NEU坐标系转XY坐标系
	 * @param t 旋转角
	 * @param n 待考察N值
	 * @param e 待考察E值
	 * @param u 待考察U值
	 * @param x0 参考原点X
	 * @param y0 参考原点Y
	 * @return xy坐标系内的值
	 */
	@Deprecated
	public static KJZJZB neu2xyz(double t, double n, double e, double u, double x0, double y0) {
		double sint = Math.sin(t);
		double cost = Math.cos(t);

		double x = e * cost - n * sint + x0;
		double y = e * sint + n * cost + y0;

		KJZJZB res = new KJZJZB();
		res.setX(x);
		res.setY(y);
		res.setZ(u);

		return res;
	}

	/**
	 * NEU坐标系转XY坐标系, X 与 Y 互换
	 * @param t 旋转角
	 * @param n 待考察N值
	 * @param e 待考察E值
	 * @param u 待考察U值
	 * @param x0 参考原点X
	 * @param y0 参考原点Y
	 * @return xy坐标系内的值
	 */
	@Deprecated
	public static KJZJZB neu2xyz_x2y(double t, double n, double e, double u, double x0, double y0) {
		double sint = Math.sin(t);
		double cost = Math.cos(t);

		// The offsets are crossed here and the outputs are swapped again below, so X = e·sin t +
		// n·cos t + x0 and Y = e·cos t − n·sin t + y0.
		double x = e * cost - n * sint + y0;
		double y = e * sint + n * cost + x0;

		KJZJZB res = new KJZJZB();
		res.setX(y);
		res.setY(x);
		res.setZ(u);

		return res;
	}
	
	
	/**
	 * 经纬坐标转空间直角坐标系	单位：弧度
	 * @param lat 待考察点纬度
	 * @param lon 		经度
	 * @param hgt    高度
	 */
	private static KJZJZB llh2xyz(double lat, double lon, double hgt) {
		// These are the WGS-84 semi-major axis (m) and flattening. Inputs must be in radians.
		double semiMajor = 6378137.000;

		// 等效扁率 1/298.257223563
		double flattening = 0.0033528106647474805;

		// 椭球短轴半径
		double semiMinor = semiMajor * (1.0 - flattening);

		// 椭球长轴半径平方
		double semiMajorSq = semiMajor * semiMajor;
		
		// 椭球短轴半径平方
		double semiMinorSq = semiMinor * semiMinor;

		// 短轴长半径 与 长轴半径 的比值
		double ratio = semiMinor / semiMajor;
		// 短轴长半径 与 长轴半径 的比值 的平方
		double ratioSq = ratio * ratio;

		// 卯酉圈半径
		double N = semiMajorSq / Math.sqrt( Math.cos(lat)*semiMajorSq*Math.cos(lat) + Math.sin(lat)*semiMinorSq*Math.sin(lat) );

		// 空间直角坐标系
		// X轴坐标
		double x = (N + hgt) * Math.cos(lat) * Math.cos(lon);
		// y轴坐标
		double y = (N + hgt) * Math.cos(lat) * Math.sin(lon);
		// z轴坐标
		double z = (ratioSq * N + hgt) * Math.sin(lat);

		// N = a²/√(a²cos²B + b²sin²B). At B = 0, N = a = 6378137, so a point at L = 0, h = 0 gives
		// x = 6378137, y = 0, z = 0. z uses (b/a)²·N because the ellipsoid is flattened at the
		// poles.
		KJZJZB kjzjzb = new KJZJZB(x, y, z);
		return kjzjzb;
	}

	/**
	 * 求两个E,N坐标的距离  m
	 */
	public static double getdistance_neu(NEU neu1, NEU neu2) {
		double x1 = neu1.getE();
		double y1 = neu1.getN();

		double x2 = neu2.getE();
		double y2 = neu2.getN();

		// This is a horizontal distance only; U is ignored.
		return Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
	}

	/**
	 * 求出测量车所在点与X轴的夹角 被测点坐标X, 旋转向量X, 旋转原点X
	 * @param x 待考察点X
	 * @param y 待考察点Y
	 * @param x1 旋转向量X
	 * @param y1 旋转向量Y
	 * @param x0 参考原点X
	 * @param y0 参考原点Y
	 */
	@Deprecated
	public static double getT(double x, double y, double x1, double y1, double x0, double y0) {
		// cost is the projection of (x−x0, y−y0) onto the vector (x1, y1) divided by its squared
		// length. A zero vector makes it NaN.
		double cost = ((y - y0) * y1 + (x - x0) * x1) / (x1 * x1 + y1 * y1);
		double sint = ((y - y0) * x1 - (x - x0) * y1) / (x1 * x1 + y1 * y1);
		// atan2 keeps the sign of the angle and returns values in (-π, π].
		return Math.atan2(sint, cost);
	}
	
	/**
	 * 求出测量车所在点与X轴的夹角 被测点坐标X, 旋转向量X, 旋转原点X
	 * @param x 待考察点X
	 * @param y 待考察点Y
	 * @param x1 旋转向量X
	 * @param y1 旋转向量Y
	 * @param x0 参考原点X
	 * @param y0 参考原点Y
	 */
	@Deprecated
	public static double getT_x2y(double x, double y, double x1, double y1, double x0, double y0) {
		double cost = ((x - x0) * y1 + (y - y0) * x1) / (x1 * x1 + y1 * y1);
		double sint = ((x - x0) * x1 - (y - y0) * y1) / (x1 * x1 + y1 * y1);
		return Math.atan2(sint, cost);
	}
	
	public static void test1() {
		double lat = 23.4462105595356;
        double lon = 113.274770100000;
        double hgt = 78.34040069580078;
        double lat0 = 23.446150324218777;
        double lon0 = 113.2736695000001;
        double hgt0 = 78.34040069580078;
        NEU neu = llh2neu(lat, lon, hgt, lat0, lon0, hgt0);
        System.out.println(neu.toString());
        
        // test
        double x = 6;
        double y = 0.0;
        double z = 0.0;
        double x1 = -10.700235474468162d;
        double y1 = -6.190265084378251d;
        double x0 = 0.0;
        double y0 = 10.8;
        double t = getT(x, y, x1, y1, x0, y0);
        System.out.println("t="+t);
        neu = xyz2neu(t, x, y, z, x0, y0);
        System.out.println("b点:"+neu);

        x = 0.000;
        y = 0.000;
        neu = xyz2neu(t, x, y, z, x0, y0);
        System.out.println("c点:"+neu);

        x = 0.000;
        y = 10.800;
        neu = xyz2neu(t, x, y, z, x0, y0);
        System.out.println("A点:"+neu);
        
        //逆変化
        KJZJZB s = neu2xyz(t, neu.getN(), neu.getE(), neu.getU(), x0, y0);
        System.out.println(s);
        
        double[] yzd = new double[]{-6.005073831956022, -4.402990093854243, -1.98550850408948};
        Point m1 = new Point(yzd);
        double aa = 1.1, bb = 1.1, cc = 1.1;//mm
        double M = 11.509499549865723;//arc/度
        m1 = Triangle.getS1(m1, aa, bb, cc, M);
        s = neu2xyz(t, m1.getY(), m1.getX(), m1.getZ(), x0, y0);
        System.out.println(s.toString());
	}
	
	public static void test2() {
		double lat = 23.4462105595356;
		double lon = 113.274770100000;
		double hgt = 78.34040069580078;
		double lat0 = 23.446150324218777;
		double lon0 = 113.2736695000001;
		double hgt0 = 78.34040069580078;
		NEU neu = llh2neu(lat, lon, hgt, lat0, lon0, hgt0);
		System.out.println(neu.toString());
		
		// test
		double x = 64333.923d;
		double y = 39109.422d;
		double z = 0.0;
		double x1 = 112.46338443438819d;
		double y1 = 6.671591051709518d;
		double x0 = 64327.266d;
		double y0 = 38996.952d;
		
		double t = getT_x2y(x, y, x1, y1, x0, y0);
		System.out.println("t="+t);
		neu = xyz2neu_x2y(t, x, y, z, x0, y0);
		System.out.println("b点:"+neu);
		
		x = 0.000;
		y = 0.000;
		neu = xyz2neu_x2y(t, x, y, z, x0, y0);
		System.out.println("c点:"+neu);
		
		x = 10.800;
		y = 0.000;
		neu = xyz2neu_x2y(t, x, y, z, x0, y0);
		System.out.println("A点:"+neu);
		
		//逆変化
		KJZJZB s = neu2xyz_x2y(t, neu.getN(), neu.getE(), neu.getU(), x0, y0);
		System.out.println(s);
		
		double[] yzd = new double[]{-6.005073831956022, -4.402990093854243, -1.98550850408948};
		Point m1 = new Point(yzd);
		double aa = 1.1, bb = 1.1, cc = 1.1;//mm
		double M = 11.509499549865723;//arc/度
		m1 = Triangle.getS1(m1, aa, bb, cc, M);
		s = neu2xyz_x2y(t, m1.getY(), m1.getX(), m1.getZ(), x0, y0);
		System.out.println(s.toString());
	}
	
	public static void main(String[] args) {
		// 靶标1
		KJZJZB yzd1_k = new KJZJZB(174366.380, 75332.846, 10.236);
		// 靶标2
		KJZJZB yzd2_k = new KJZJZB(174110.055, 74984.529, 11.219);
		// 靶标3
		KJZJZB yzd3_k = new KJZJZB(174110.055, 74984.529, 11.219);
		
		// 靶标1
		DDZB yzd1_blh = new DDZB(19.653860966465505, 109.18101774568967, 10.771429655172408);
		// 靶标2
		DDZB yzd2_blh = new DDZB(19.65153500570249, 109.17770469834684, 11.743728512396698);
		// 靶标3
		DDZB yzd3_blh = new DDZB(19.65153500570249, 109.17770469834684, 11.743728512396698);
		
		// 测量车
		DDZB ckz_blh = new DDZB(19.6416676779, 109.1633308841, 19.4954);
		
		NEU yzd1_neu = new NEU(0,0,0);
		NEU yzd2_neu = llh2neu(yzd2_blh.getB(), yzd2_blh.getL(), yzd2_blh.getH(), yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());
		NEU yzd3_neu = llh2neu(yzd3_blh.getB(), yzd3_blh.getL(), yzd3_blh.getH(), yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());
		NEU ckz_neu = llh2neu(ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH(), yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());
		
		// Target 1 is the origin. The rotation comes from comparing target 2's grid offset with
		// its NEU offset.
		double t = getT_x2y(yzd2_k.getX(), yzd2_k.getY(), yzd2_neu.getE(), yzd2_neu.getN(), yzd1_k.getX(), yzd1_k.getY());
		System.out.println("t:    " + t);
		
		KJZJZB kjzjzb = neu2xyz_x2y(t, yzd3_neu.getN(), yzd3_neu.getE(), yzd3_neu.getU(), yzd1_k.getX(), yzd1_k.getY());
		System.out.println(kjzjzb);
		// Target 3 is rebuilt from its NEU and checked against its grid coordinates.
		System.out.println("x误差:" + (kjzjzb.getX() - yzd3_k.getX()) + "   y误差:" + (kjzjzb.getY() - yzd3_k.getY()));
		
		KJZJZB ckz_k = neu2xyz_x2y(t, ckz_neu.getN(), ckz_neu.getE(), ckz_neu.getU(), yzd1_k.getX(), yzd1_k.getY());
		// 靶标1站
		yzd1_neu = llh2neu(yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH(), ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
		yzd2_neu = llh2neu(yzd2_blh.getB(), yzd2_blh.getL(), yzd2_blh.getH(), ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
		yzd3_neu = llh2neu(yzd3_blh.getB(), yzd3_blh.getL(), yzd3_blh.getH(), ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
		t = getT_x2y(yzd2_k.getX(), yzd2_k.getY(), yzd2_neu.getE(), yzd2_neu.getN(), ckz_k.getX(), ckz_k.getY());
		System.out.println("t:    " + t);
		kjzjzb = neu2xyz_x2y(t, yzd3_neu.getN(), yzd3_neu.getE(), yzd3_neu.getU(), ckz_k.getX(), ckz_k.getY());
		System.out.println(kjzjzb);
		System.out.println("x误差:" + (kjzjzb.getX() - yzd3_k.getX()) + "   y误差:" + (kjzjzb.getY() - yzd3_k.getY()));
	}

}
