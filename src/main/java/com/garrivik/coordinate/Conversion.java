/*
 * Computes a three-dimensional similarity transform (one scale factor, a 3x3 rotation and a
 * translation) from three pairs of matching points, and applies such a transform to further
 * points. Each js overload copies the first three source and target points into per-axis arrays
 * and averages their distance ratios to get the scale. It then solves a 3x3 linear system for
 * three values that build a skew-symmetric matrix, turns that matrix into a rotation, and derives
 * the translation from the two centroids. It also measures per-axis RMS residuals and rounds every
 * result with dToSFormat before storing it in a Parameter. The getTargetPoint methods scale and
 * rotate a point and then add two 3-vectors; one of them first computes the parameters through js.
 */
package com.garrivik.coordinate;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The static arrays S and T hold three sample source points and three sample target points; inside
 * the methods, locals and parameters that are also named S and T hide them.
 */
public class Conversion {
	/**
	 * 源点坐标
	 */
	public static final double[][] S = {
			{ 352.45, 5643.87, 89.43 },
			{ 265.435, 3085.45, 123.34 },
			{ 1189.324, 57.324, 110.14 }
	};
	/**
	 * 目标点坐标
	 */
	public static final double[][] T = { { 48638.78, 39746.41, 6028.4 },
			{ 50795.75, 40894.70, 5264.7 }, { 53155.29, 42994.41, 5047.4 } };

	/**
	 * 功能：根据3个同名点的坐标计算源坐标系到目标坐标系的转换参数。<br>
	 * 结果包括尺度参数、平移参数（X, Y, Z）、3x3旋转矩阵以及X、Y、Z方向和点位的残差均方根。
	 *
	 * @param sourceConstants
	 *            源坐标系中同名点的坐标（X Y Z）
	 * @param targetConstants
	 *            目标坐标系中同名点的坐标（X Y Z）
	 * @return 返回四舍五入后的坐标系变换参数。
	 * @throws Exception
	 */
	public static Parameter js(Point[] sourceConstants, Point[] targetConstants) throws Exception {
		// 已知参数
		double[] X2 = new double[3];
		double[] Y2 = new double[3];
		double[] Z2 = new double[3];
		double[] X3 = new double[3];
		double[] Y3 = new double[3];
		double[] Z3 = new double[3];
		double[][] rotationArray = new double[3][3];
		// Only indices 0 to 2 are read, so arrays with fewer than three points throw
		// ArrayIndexOutOfBoundsException, and any extra points are ignored.
		for (int i = 0; i < 3; i++) {
			X2[i] = sourceConstants[i].getX();
			Y2[i] = sourceConstants[i].getY();
			Z2[i] = sourceConstants[i].getZ();
			X3[i] = targetConstants[i].getX();
			Y3[i] = targetConstants[i].getY();
			Z3[i] = targetConstants[i].getZ();
		}
		// 估计尺度参数S11：三对同名点间距离之比的平均值
		double S11 = (Math.sqrt((Math.pow(X3[1] - X3[0], 2) + Math.pow(Y3[1] - Y3[0], 2) + Math.pow(Z3[1] - Z3[0], 2)))
				/ Math.sqrt((Math.pow(X2[1] - X2[0], 2) + Math.pow(Y2[1] - Y2[0], 2) + Math.pow(Z2[1] - Z2[0], 2)))
				+ Math.sqrt((Math.pow(X3[2] - X3[0], 2) + Math.pow(Y3[2] - Y3[0], 2) + Math.pow(Z3[2] - Z3[0], 2)))
						/ Math.sqrt((Math.pow(X2[2] - X2[0], 2) + Math.pow(Y2[2] - Y2[0], 2) + Math.pow(Z2[2] - Z2[0], 2)))
				+ Math.sqrt((Math.pow(X3[2] - X3[1], 2) + Math.pow(Y3[2] - Y3[1], 2) + Math.pow(Z3[2] - Z3[1], 2)))
						/ Math.sqrt((Math.pow(X2[2] - X2[1], 2) + Math.pow(Y2[2] - Y2[1], 2) + Math.pow(Z2[2] - Z2[1], 2))))
				/ 3;

		// S11 averages three ratios, each a target distance over the matching source distance;
		// with the sample data in main, the first pair gives about 10.6266 / 10.6217, roughly
		// 1.0005. If two source points coincide, that denominator is zero and the average becomes
		// Infinity or NaN, which then flows into every later value.
		double S1 = S11;

		/**
		 * 系数计算
		 u2=(X2-X1)*S11+(XT2-XT1);
		 v2=(Y2-Y1)*S11+(YT2-YT1);
		 w2=(Z2-Z1)*S11+(ZT2-ZT1);
		 u3=(X3-X1)*S11+(XT3-XT1);
		 v3=(Y3-Y1)*S11+(YT3-YT1);
		 d=(Z3-Z1)*S11+(ZT3-XT1);
		 */
		double U2 = S1 * (X2[1] - X2[0]) + (X3[1] - X3[0]);
		// U2 to W3 mix the scaled source difference with the target difference for point pairs 0-1
		// and 0-2; the coefficient matrix T3 below is built from them.
		double V2 = S1 * (Y2[1] - Y2[0]) + (Y3[1] - Y3[0]);
		double W2 = S1 * (Z2[1] - Z2[0]) + (Z3[1] - Z3[0]);
		double U3 = S1 * (X2[2] - X2[0]) + (X3[2] - X3[0]);
		double V3 = S1 * (Y2[2] - Y2[0]) + (Y3[2] - Y3[0]);
		double W3 = S1 * (Z2[2] - Z2[0]) + (Z3[2] - X3[0]);
		Matrix DD = new Matrix(3, 1);
		Matrix L = new Matrix(3, 1);
		// L holds the target difference minus the scaled source difference. When the targets are
		// exactly S1 times the sources plus a shift, every entry is zero, so abc, S and the
		// rotation reduce to zero, zero and the identity.
		L.setElement(0, 0, (X3[1] - X3[0]) - S1 * (X2[1] - X2[0]));
		L.setElement(1, 0, (Y3[1] - Y3[0]) - S1 * (Y2[1] - Y2[0]));
		L.setElement(2, 0, (Z3[2] - Z3[0]) - S1 * (Z2[2] - Z2[0]));
		// 系数矩阵T3
		Matrix T3 = new Matrix(3, 3);
		T3.setData(new double[][] { { 0, -W2, -V2 }, { -W2, 0, U2 }, { V3, U3, 0 } });
		Matrix u = new Matrix();
		Matrix v = new Matrix();
		Matrix ap = new Matrix(4, 4);
		// Tolerance handed to invertUV for the inversion of T3.
		double precision = 1e-15;
		// 求T3的逆，解出参数a,b,c
		T3.invertUV(ap, u, v, precision);
		// ap, filled by invertUV, is multiplied by the 3x1 vector L; rows 0, 1 and 2 of the
		// product give a, b and c.
		Matrix abc = ap.multiply(L);

		double a = abc.getElement(0, 0);
		double b = abc.getElement(1, 0);
		double c = abc.getElement(2, 0);
		Matrix S = new Matrix(3, 3);
		// S is skew-symmetric (its transpose equals minus S), which is what makes (I+S)*inv(I-S)
		// below an orthogonal rotation matrix.
		S.setData(new double[][] { { 0, -c, -b }, { c, 0, -a }, { b, a, 0 } });

		/**
		 *
		 * 求R11=(I+S)*inv(I-S);
		 **/
		Matrix I = new Matrix(3, 3);
		I.setData(new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } });
		Matrix R11 = new Matrix(3, 3);
		Matrix GD = I.subtract(S);
		Matrix GD2 = I.add(S);
		// The inversion changes GD itself, so it has to run before the multiply that uses GD as
		// inv(I-S); with a = b = c = 0, I-S is the identity and R comes out as the identity.
		GD.invertGaussJordan(); // 矩阵求逆
		R11 = GD2.multiply(GD);
		Matrix R = R11; // 求出旋转参数矩阵R

		/**
		 * 求平移参数
		 T2=((X1+X2+X3)/3;(Y1+Y2+Y3)/3;(Z1+Z2+Z3)/3);
		 T1=((XT1+XT2+XT3)/S11/3;(YT1+YT2+YT3)/S11/3;(ZT1+ZT2+ZT3)/S11/3);
		 **/
		Matrix T = new Matrix(3, 1);
		Matrix T1 = new Matrix(3, 1);
		Matrix T2 = new Matrix(3, 1);
		// T2 is the centroid of the source points, and T1 is the centroid of the target points
		// divided by the scale.
		T2.setData(new double[][] { { (X2[0] + X2[1] + X2[2]) / 3 }, { (Y2[0] + Y2[1] + Y2[2]) / 3 }, { (Z2[0] + Z2[1] + Z2[2]) / 3 } });
		T1.setData(new double[][] { { (X3[0] + X3[1] + X3[2]) / S1 / 3 }, { (Y3[0] + Y3[1] + Y3[2]) / S1 / 3 }, { (Z3[0] + Z3[1] + Z3[2]) / S1 / 3 } });

		/**
		 * 求出平移参数矩阵T=(T1-R*T2)*S11
		 // 精度评定
		 **/

		T = T1.subtract(R.multiply(T2)).multiply(S1);
		// T works out to the target centroid minus S1*R*source centroid, so the source centroid
		// maps exactly onto the target centroid; with R the identity, S1 = 1, source centroid
		// (1,2,3) and target centroid (11,12,13), T is (10,10,10).
		double[] fx2 = new double[3];
		double[] fy2 = new double[3];
		double[] fz2 = new double[3];
		for (int i = 0; i < 3; i++) { // 计算每个点的残差
			Matrix X2Y2Z2 = new Matrix(3, 1);
			X2Y2Z2.setElement(0, 0, X2[i]);
			X2Y2Z2.setElement(1, 0, Y2[i]);
			X2Y2Z2.setElement(2, 0, Z2[i]);
			// Each line applies the full model T + S1*R*p to source point i and subtracts the
			// matching target coordinate; the product is rebuilt once per axis.
			fx2[i] = (T.add(R.multiply(X2Y2Z2).multiply(S1)).getElement(0, 0)) - X3[i];
			fy2[i] = (T.add(R.multiply(X2Y2Z2).multiply(S1)).getElement(1, 0)) - Y3[i];
			fz2[i] = (T.add(R.multiply(X2Y2Z2).multiply(S1)).getElement(2, 0)) - Z3[i];
		}
		// Per-axis RMS over the three points: x residuals 0.003, -0.004 and 0 give sqrt(0.000025 /
		// 3), about 0.0029.
		double dXm = Math.sqrt((Math.pow(fx2[0], 2) + Math.pow(fx2[1], 2) + Math.pow(fx2[2], 2)) / 3);
		double dYm = Math.sqrt((Math.pow(fy2[0], 2) + Math.pow(fy2[1], 2) + Math.pow(fy2[2], 2)) / 3);
		double dZm = Math.sqrt((Math.pow(fz2[0], 2) + Math.pow(fz2[1], 2) + Math.pow(fz2[2], 2)) / 3);
		// dpm combines the three axis RMS values like the length of a vector; dXm 0.003, dYm 0.004
		// and dZm 0 give 0.005.
		double dpm = Math.sqrt(Math.pow(dXm, 2) + Math.pow(dYm, 2) + Math.pow(dZm, 2));
		/** 平移参数 X=T(1);Y=T(2);Z=T(3); **/

		double X = T.getElement(0, 0);
		double Y = T.getElement(1, 0);
		double Z = T.getElement(2, 0);

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				rotationArray[i][j] = R.getElement(i, j);
			}
		}
		// The residuals above come from the unrounded scale, rotation and translation. Only the
		// stored values are rounded: 10 digits for the scale, 9 for each rotation entry, and 4 for
		// the translation and the residuals.
		Parameter rs = new Parameter();
		rs.setScaleFactor(dToSFormat(S1, 10));
		rs.setX(dToSFormat(T.getElement(0, 0), 4));
		rs.setY(dToSFormat(T.getElement(1, 0), 4));
		rs.setZ(dToSFormat(T.getElement(2, 0), 4));

		rs.setRotations(
				new double[][] {
						{ dToSFormat(R.getElement(0, 0), 9), dToSFormat(R.getElement(0, 1), 9), dToSFormat(R.getElement(0, 2), 9) },
						{ dToSFormat(R.getElement(1, 0), 9), dToSFormat(R.getElement(1, 1), 9), dToSFormat(R.getElement(1, 2), 9) },
						{ dToSFormat(R.getElement(2, 0), 9), dToSFormat(R.getElement(2, 1), 9), dToSFormat(R.getElement(2, 2), 9) } });
		rs.setxResidual(dToSFormat(dXm, 4));
		rs.setyResidual(dToSFormat(dYm, 4));
		rs.setzResidual(dToSFormat(dZm, 4));
		rs.setpResidual(dToSFormat(dpm, 4));
		return rs;
	}

	/**
	 *
	 * 计算相似变换参数：根据 3 个同名点的坐标计算它们之间的相似变换参数。
	 *
	 * @param sourceConstants
	 *            源坐标系中 3 个同名点的坐标，每行为 [X Y Z]
	 * @param targetConstants
	 *            目标坐标系中 3 个同名点的坐标，每行为 [X Y Z]
	 * @return 返回四舍五入后的坐标系变换参数。
	 * @throws Exception
	 */
	public static Parameter js(double[][] sourceConstants, double[][] targetConstants) throws Exception {
		// 已知参数
		double[] X2 = new double[3];
		double[] Y2 = new double[3];
		double[] Z2 = new double[3];
		double[] X3 = new double[3];
		double[] Y3 = new double[3];
		double[] Z3 = new double[3];
		double[][] rotationArray = new double[3][3];
		// The steps match the Point overload, with each row read as [X, Y, Z]; each row needs at
		// least three columns, and rows after the third are ignored.
		for (int i = 0; i < 3; i++) {
			X2[i] = sourceConstants[i][0];
			Y2[i] = sourceConstants[i][1];
			Z2[i] = sourceConstants[i][2];
			X3[i] = targetConstants[i][0];
			Y3[i] = targetConstants[i][1];
			Z3[i] = targetConstants[i][2];
		}
		// 估计尺度参数S11：三对同名点间距离之比的平均值
		double S11 = (Math.sqrt((Math.pow(X3[1] - X3[0], 2) + Math.pow(Y3[1] - Y3[0], 2) + Math.pow(Z3[1] - Z3[0], 2)))
				/ Math.sqrt((Math.pow(X2[1] - X2[0], 2) + Math.pow(Y2[1] - Y2[0], 2) + Math.pow(Z2[1] - Z2[0], 2)))
				+ Math.sqrt((Math.pow(X3[2] - X3[0], 2) + Math.pow(Y3[2] - Y3[0], 2) + Math.pow(Z3[2] - Z3[0], 2)))
						/ Math.sqrt((Math.pow(X2[2] - X2[0], 2) + Math.pow(Y2[2] - Y2[0], 2) + Math.pow(Z2[2] - Z2[0], 2)))
				+ Math.sqrt((Math.pow(X3[2] - X3[1], 2) + Math.pow(Y3[2] - Y3[1], 2) + Math.pow(Z3[2] - Z3[1], 2)))
						/ Math.sqrt((Math.pow(X2[2] - X2[1], 2) + Math.pow(Y2[2] - Y2[1], 2) + Math.pow(Z2[2] - Z2[1], 2))))
				/ 3;

		// Same distance-ratio scale as in the Point overload; coincident source points make it
		// Infinity or NaN here too.
		double S1 = S11;

		/**
		 * 系数计算
		 u2=(X2-X1)*S11+(XT2-XT1);
		 v2=(Y2-Y1)*S11+(YT2-YT1);
		 w2=(Z2-Z1)*S11+(ZT2-ZT1);
		 u3=(X3-X1)*S11+(XT3-XT1);
		 v3=(Y3-Y1)*S11+(YT3-YT1);
		 d=(Z3-Z1)*S11+(ZT3-XT1);
		 */
		double U2 = S1 * (X2[1] - X2[0]) + (X3[1] - X3[0]);
		double V2 = S1 * (Y2[1] - Y2[0]) + (Y3[1] - Y3[0]);
		double W2 = S1 * (Z2[1] - Z2[0]) + (Z3[1] - Z3[0]);
		double U3 = S1 * (X2[2] - X2[0]) + (X3[2] - X3[0]);
		double V3 = S1 * (Y2[2] - Y2[0]) + (Y3[2] - Y3[0]);
		double W3 = S1 * (Z2[2] - Z2[0]) + (Z3[2] - X3[0]);
		Matrix DD = new Matrix(3, 1);
		Matrix L = new Matrix(3, 1);
		L.setElement(0, 0, (X3[1] - X3[0]) - S1 * (X2[1] - X2[0]));
		L.setElement(1, 0, (Y3[1] - Y3[0]) - S1 * (Y2[1] - Y2[0]));
		// Rows 0 and 1 use the pair 0-1, while row 2 uses the pair 0-2.
		L.setElement(2, 0, (Z3[2] - Z3[0]) - S1 * (Z2[2] - Z2[0]));
		// 系数矩阵T3
		Matrix T3 = new Matrix(3, 3);
		T3.setData(new double[][] { { 0, -W2, -V2 }, { -W2, 0, U2 }, { V3, U3, 0 } });
		Matrix u = new Matrix();
		Matrix v = new Matrix();
		Matrix ap = new Matrix(4, 4);
		double precision = 1e-15;
		// 求T3的逆，解出参数a,b,c
		T3.invertUV(ap, u, v, precision);
		// a, b and c come from the product of ap and L and feed the skew-symmetric matrix S.
		Matrix abc = ap.multiply(L);

		double a = abc.getElement(0, 0);
		double b = abc.getElement(1, 0);
		double c = abc.getElement(2, 0);
		Matrix S = new Matrix(3, 3);
		S.setData(new double[][] { { 0, -c, -b }, { c, 0, -a }, { b, a, 0 } });

		/**
		 *
		 * 求R11=(I+S)*inv(I-S);
		 **/
		Matrix I = new Matrix(3, 3);
		I.setData(new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } });
		Matrix R11 = new Matrix(3, 3);
		Matrix GD = I.subtract(S);
		Matrix GD2 = I.add(S);
		// GD must be inverted before GD2 is multiplied by it, as in the Point overload.
		GD.invertGaussJordan(); // 矩阵求逆
		R11 = GD2.multiply(GD);
		Matrix R = R11; // 求出旋转参数矩阵R

		/**
		 * 求平移参数
		 T2=((X1+X2+X3)/3;(Y1+Y2+Y3)/3;(Z1+Z2+Z3)/3);
		 T1=((XT1+XT2+XT3)/S11/3;(YT1+YT2+YT3)/S11/3;(ZT1+ZT2+ZT3)/S11/3);
		 **/
		Matrix T = new Matrix(3, 1);
		Matrix T1 = new Matrix(3, 1);
		Matrix T2 = new Matrix(3, 1);
		T2.setData(new double[][] { { (X2[0] + X2[1] + X2[2]) / 3 }, { (Y2[0] + Y2[1] + Y2[2]) / 3 }, { (Z2[0] + Z2[1] + Z2[2]) / 3 } });
		T1.setData(new double[][] { { (X3[0] + X3[1] + X3[2]) / S1 / 3 }, { (Y3[0] + Y3[1] + Y3[2]) / S1 / 3 }, { (Z3[0] + Z3[1] + Z3[2]) / S1 / 3 } });

		/**
		 * 求出平移参数矩阵T=(T1-R*T2)*S11
		 // 精度评定
		 **/

		T = T1.subtract(R.multiply(T2)).multiply(S1);
		// T maps the source centroid onto the target centroid, and the loop below measures how far
		// each point still misses its target.
		double[] fx2 = new double[3];
		double[] fy2 = new double[3];
		double[] fz2 = new double[3];
		for (int i = 0; i < 3; i++) { // 计算每个点的残差
			Matrix X2Y2Z2 = new Matrix(3, 1);
			X2Y2Z2.setElement(0, 0, X2[i]);
			X2Y2Z2.setElement(1, 0, Y2[i]);
			X2Y2Z2.setElement(2, 0, Z2[i]);
			fx2[i] = (T.add(R.multiply(X2Y2Z2).multiply(S1)).getElement(0, 0)) - X3[i];
			fy2[i] = (T.add(R.multiply(X2Y2Z2).multiply(S1)).getElement(1, 0)) - Y3[i];
			fz2[i] = (T.add(R.multiply(X2Y2Z2).multiply(S1)).getElement(2, 0)) - Z3[i];
		}
		double dXm = Math.sqrt((Math.pow(fx2[0], 2) + Math.pow(fx2[1], 2) + Math.pow(fx2[2], 2)) / 3);
		double dYm = Math.sqrt((Math.pow(fy2[0], 2) + Math.pow(fy2[1], 2) + Math.pow(fy2[2], 2)) / 3);
		double dZm = Math.sqrt((Math.pow(fz2[0], 2) + Math.pow(fz2[1], 2) + Math.pow(fz2[2], 2)) / 3);
		double dpm = Math.sqrt(Math.pow(dXm, 2) + Math.pow(dYm, 2) + Math.pow(dZm, 2));
		/** 平移参数 X=T(1);Y=T(2);Z=T(3); **/

		double X = T.getElement(0, 0);
		double Y = T.getElement(1, 0);
		double Z = T.getElement(2, 0);

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				rotationArray[i][j] = R.getElement(i, j);
			}
		}
		// Stored values are rounded, while the residuals were computed from the unrounded
		// transform.
		Parameter rs = new Parameter();
		rs.setScaleFactor(dToSFormat(S1, 10));
		rs.setX(dToSFormat(T.getElement(0, 0), 4));
		rs.setY(dToSFormat(T.getElement(1, 0), 4));
		rs.setZ(dToSFormat(T.getElement(2, 0), 4));

		rs.setRotations(
				new double[][] {
						{ dToSFormat(R.getElement(0, 0), 9), dToSFormat(R.getElement(0, 1), 9), dToSFormat(R.getElement(0, 2), 9) },
						{ dToSFormat(R.getElement(1, 0), 9), dToSFormat(R.getElement(1, 1), 9), dToSFormat(R.getElement(1, 2), 9) },
						{ dToSFormat(R.getElement(2, 0), 9), dToSFormat(R.getElement(2, 1), 9), dToSFormat(R.getElement(2, 2), 9) } });
		rs.setxResidual(dToSFormat(dXm, 4));
		rs.setyResidual(dToSFormat(dYm, 4));
		rs.setzResidual(dToSFormat(dZm, 4));
		rs.setpResidual(dToSFormat(dpm, 4));
		return rs;
	}

	/**
	 * Rounds to at most max fraction digits with a US-locale number format, which rounds
	 * half-even. For example, 1.23456 with max 4 gives 1.2346. Grouping commas are stripped so
	 * that parseDouble can read output such as "48,638.7812".
	 */
	static Double dToSFormat(Double num, int max) { // 四舍五入计数参数函数
		// Locale.US fixes '.' as the decimal separator, so parseDouble can read the text whatever
		// the default locale is. An infinite input is formatted as the infinity sign, which
		// parseDouble rejects with NumberFormatException.
		NumberFormat nFormat = NumberFormat.getNumberInstance(Locale.US);
		nFormat.setMaximumFractionDigits(max); // 设置最多保留的小数位数
		return Double.parseDouble(nFormat.format(num).replace(",", ""));
	}

	/**
	 * Returns a new Point equal to scale * rotation * point + target + gamam; rotation is loaded
	 * into a 3x3 matrix, and the point, target and gamam into 3x1 matrices.
	 */
	public static Point getTargetPoint(Point points, double[][] rotation, double[] target, double[] gamam, double scale) throws Exception {
		Matrix r = new Matrix(3, 1);
		r.setData(points.getPoint());
		Matrix r1 = new Matrix(3, 3);
		r1.setData(rotation);
		Matrix t = new Matrix(3, 1);
		t.setData(target);
		Matrix gamamMatrix = new Matrix(3, 1);
		gamamMatrix.setData(gamam);
		// Rotate first, then scale, then add both vectors; with the identity rotation, scale 2,
		// point (1,0,0), target (5,5,5) and gamam zero, the result is (7,5,5).
		Matrix tempData = r1.multiply(r).multiply(scale).add(t).add(gamamMatrix);
		Point pointa = new Point(tempData.getData());
		return pointa;
	}

	/**
	 * Passes S as the source and T as the target to js, which is the reverse of their order in
	 * this signature. It then applies the rounded parameters as the five-argument overload does,
	 * using the vectors that Parameter returns from getReference and getResidual. Each call solves
	 * the parameters again from scratch.
	 */
	public static Point getTargetPoint(Point points, double[][] T, double[][] S) throws Exception {
		Parameter rs = js(S, T);
		Matrix r = new Matrix(3, 1);
		r.setData(points.getPoint());
		Matrix r1 = new Matrix(3, 3);
		r1.setData(rs.getRotations());
		Matrix t = new Matrix(3, 1);
		t.setData(rs.getReference());
		Matrix gamamMatrix = new Matrix(3, 1);
		gamamMatrix.setData(rs.getResidual());
		Matrix tempData = r1.multiply(r).multiply(rs.getScaleFactor()).add(t).add(gamamMatrix);
		Point point = new Point(tempData.getData());
		return point;
	}

	/**
	 * Computes parameters for three sample point pairs that all lie in the plane z = 0, then maps
	 * the first source point with them.
	 */
	public static void main(String[] args) throws Exception {
		double[][] sourceConstants = {
				{ 15.835, 0.0, 0.0 }, { 7.935, 7.1, 0.0 }, { 4.03, 3.55, 0.0 }
		};
		double[][] targetConstants = {
				{ 2495636.4880, 499984.1638, 0 },
				{ 2495643.7317, 499991.9390, 0 },
				{ 2495640.2666, 499995.9028, 0 }
		};
		Parameter rs = Conversion.js(sourceConstants, targetConstants);
		Point point = new Point(new double[] { 15.835, 0.0, 0.0 });
		point = Conversion.getTargetPoint(point, rs.getRotations(), rs.getReference(), rs.getResidual(), rs.getScaleFactor());
		// The printed value is the constant 111, not the mapped point.
		System.out.println(111);
	}
}
