/*
 * Converts points between geodetic latitude, longitude and height, a local north-east-up (NEU)
 * frame, and a plane x, y, z grid. The grid link is a four-parameter fit (rotation, scale, two
 * shifts) plus a height offset. llh2xyz turns geodetic points into earth-centred coordinates, and
 * llh2neu rotates their difference from an origin point into NEU. getFourPram fits the parameters
 * from two points known in both frames, neu2xyz applies them and xyz2neu goes the other way. All
 * members are static with no shared mutable state, and main runs a check on three control points.
 */
package com.garrivik.coordinate;

public class CopyOfPNTrans 
{
	/**
	 * Used only by llh2neu to turn degree inputs into radians.
	 */
	private static double pi=3.1415926535897932384626433832795;
	
	/**
	 * Expects b and l in radians and h in metres, and returns earth-centred X, Y, Z on the WGS-84
	 * ellipsoid given by the two constants below.
	 */
	private static KJZJZB llh2xyz(double b,double l,double h)
	{
		 double a=6378137;
		 double f=1/298.257223563;
		 
		 // Semi-minor axis; ba2 = (b1/a)² equals 1 − e², which is why Z scales N by it.
		 double b1=a*(1-f);
		 
		 double a2=a*a;
		 double b2=b1*b1;
		 double ba=b1/a;
		 double ba2=ba*ba;
		
		 // Prime-vertical radius of curvature, a²/√(a²cos²b + b1²sin²b), the same as a/√(1 −
		 // e²sin²b).
		 double N=a2/(Math.sqrt(a2*Math.cos(b)*Math.cos(b)+b2*Math.sin(b)*Math.sin(b)));
		 
		 double X = (N+h)*Math.cos(b)*Math.cos(l);
		 double Y= (N+h)*Math.cos(b)*Math.sin(l);
		 double Z = (ba2*N+h)*Math.sin(b);
		 
		 KJZJZB xyz = new KJZJZB(X,Y,Z);
		 return xyz;
	}
	
	/**
	 * 将大地坐标转换成站心直角坐标系下的N,E,U坐标坐标
	 */
	public static NEU llh2neu(double b,double l,double h,double b0,double l0,double h0)
	{
		// Only the angles are converted; h and h0 stay in metres, and (b, l, h) is expressed
		// relative to the origin (b0, l0, h0).
		b  =   (pi * b) / 180;
		l  =   (pi * l) / 180;
		b0 =   (pi * b0) / 180;
		l0 =   (pi * l0) / 180;
		
		NEU neu = new NEU();
		KJZJZB xyz = llh2xyz(b,l,h);
		KJZJZB xyz0 = llh2xyz(b0,l0,h0);
		double x0 = xyz.getX()-xyz0.getX();
		double y0 = xyz.getY()-xyz0.getY();
		double z0 = xyz.getZ()-xyz0.getZ();
		
		// Rows are the east, north and up unit vectors at the origin in earth-centred axes, so the
		// product's rows come out E, N, U in that order. If both points coincide, the difference
		// is zero and E = N = U = 0.
		Matrix rel = new Matrix(3,3);
		rel.setData(new double[][]{
				{-Math.sin(l0),Math.cos(l0),0},
				{-Math.sin(b0)*Math.cos(l0),-Math.sin(b0)*Math.sin(l0),Math.cos(b0)},
				{Math.cos(b0)*Math.cos(l0),Math.cos(b0)*Math.sin(l0),Math.sin(b0)}
		});
		Matrix cur = new Matrix(3,1);
		cur.setElement(0, 0, x0);
		cur.setElement(1, 0, y0);
		cur.setElement(2, 0, z0);
		
		// If multiply throws, the trace is printed and the NEU is returned without its components
		// having been set.
		try {
			Matrix res = rel.multiply(cur);
			neu.setE(res.getElement(0,0));
			neu.setN(res.getElement(1,0));
			neu.setU(res.getElement(2,0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return neu;
	}
	
	/**
	 * 根据两个未知点的坐标以及其站心直角坐标系下的位置求解四参数
	 */
	public static FourPram getFourPram(KJZJZB kc1,NEU neu1,KJZJZB kc2,NEU neu2)
	{
		double x1 = kc1.getX();
		double y1 = kc1.getY();
		double z1 = kc1.getZ();
		double n1 = neu1.getN();
		double e1 = neu1.getE();
		double u1 = neu1.getU();
		
		double x2 = kc2.getX();
		double y2 = kc2.getY();
		double z2 = kc2.getZ();
		double n2 = neu2.getN();
		double e2 = neu2.getE();
		double u2 = neu2.getU();
		
		// Each row is the augmented equation x = a1·N − a2·E + x0 or y = a1·E + a2·N + y0. Two
		// points give four equations in a1, a2, x0 and y0, which are read back from res in that
		// order. Two identical points give duplicate rows and no unique solution.
		int n = 4;
		double[][] matrix   =   {{n1,-e1,1,0,x1},
			                  {e1,n1,0,1,y1},
			                  {n2,-e2,1,0,x2},
			                  {e2,n2,0,1,y2}};
		
		Equation.simple(n, matrix);//化简求解
		double[] res = Equation.getResult(n, matrix);
		
		double a1 = res[0];
		double a2 = res[1];
		double x0 = res[2];
		double y0 = res[3];
		
		double t = 0;
		double m = 0;
		
		// 由 a1、a2 求旋转角和尺度
		t = Math.atan2(a2, a1);
		m = Math.sqrt(a1 * a1 + a2 * a2) - 1;
		
		// The height offset comes from the first point alone; z2 and u2 are not used.
		double z0 = z1 - u1;
		
		// m is the scale offset, so the factor (1 + κ) in neu2xyz is the fitted scale.
		FourPram fourP = new FourPram(x0, y0, z0, t,m);
		
		return fourP;
	}
	
	/**
	 * 根据两个未知点的坐标以及其大地高和参考站的大地高求四参数
	 */
	public static FourPram getFourPramByReference(KJZJZB kc1,DDZB blh1,KJZJZB kc2,DDZB blh2,DDZB blh_ck)
	{
		// Both points are referred to the same origin blh_ck before fitting, through NEUMath
		// rather than this class's own llh2neu.
		NEU neu1 = NEUMath.llh2neu(blh1.getB(), blh1.getL(), blh1.getH(),blh_ck.getB(), blh_ck.getL(), blh_ck.getH());
		NEU neu2 = NEUMath.llh2neu(blh2.getB(), blh2.getL(), blh2.getH(),blh_ck.getB(), blh_ck.getL(), blh_ck.getH());
		return getFourPram(kc1, neu1, kc2, neu2);
	}
	
	/**
	 * 利用四参数将站心直角坐标系下的N,E,U坐标坐标转化成平面直角坐标系下的x,y，z坐标
	 */
	public static KJZJZB neu2xyz(FourPram fourParam,NEU neu)
	{
		double ω = fourParam.getT();
		double κ = fourParam.getM();
		double xc = fourParam.getX0();
		double yc = fourParam.getY0();
		
		double E = neu.getE();
		double N = neu.getN();
		
		// Rotates (N, E) by ω, scales by 1 + κ and shifts, so grid x follows N. With ω = 0 and κ =
		// 0 this reduces to x = N + xc and y = E + yc, and height just adds z0.
		double x = (Math.cos(ω)*N-Math.sin(ω)*E)*(1+κ)+xc;
		double y = (Math.sin(ω)*N+Math.cos(ω)*E)*(1+κ)+yc;
		double z = neu.getU()+fourParam.getZ0();
			
		return new KJZJZB(x, y, z);
	}
	
	/**
	 * 利用四参数将平面直角坐标系下的x,y，z坐标转化成站心直角坐标系下的N,E,U坐标坐标
	 */
	public static NEU xyz2neu(FourPram fourParam,double x,double y,double z)
	{
		double ω = fourParam.getT();
		double κ = fourParam.getM();
		double xc = fourParam.getX0();
		double yc = fourParam.getY0();
		double zc = fourParam.getZ0();
		
		double temp = xc;
		xc = yc;
		yc = temp;
		
		NEU reNEU=new  NEU();
		double sinω = Math.sin(ω);
		double cosω = Math.cos(ω);
		// The sin²ω + cos²ω factor is 1. N is then solved from the y equation by dividing by cosω,
		// so ω = ±π/2 gives a zero divisor and non-finite values.
		double E  = ((x - yc) * cosω + (y - xc) * sinω) / ((sinω * sinω + cosω * cosω) * (1 + κ));
		double N = ((y - xc) / (1 + κ) - E * sinω)/cosω;
		reNEU.setE(N);reNEU.setN(E);reNEU.setU(z - zc);
		return reNEU;
	}
	
	public static void main(String[] args) 
	{
		// Grid coordinates of three control points; their geodetic coordinates follow in degrees
		// and metres, and ckz_blh is a reference station.
		KJZJZB yzd1_k = new KJZJZB(64327.266,38996.952,23.788 );
		KJZJZB yzd2_k = new KJZJZB(64333.923,39109.422,23.788 );
		KJZJZB yzd3_k = new KJZJZB(64272.640,39223.594,23.482 );
		
		DDZB yzd1_blh = new DDZB(23.446150324218777, 113.2736695000001, 25.06857562509537);
		DDZB yzd2_blh = new DDZB(23.4462105595356, 113.2747701, 24.939136420407294);
		DDZB yzd3_blh = new DDZB(23.445657550703125, 113.2758876, 24.572110191802977);
		
		DDZB ckz_blh = new DDZB(23.44358557, 113.271955039, 41.6587);
		
		// Point 1 is the NEU origin in this first pass, so its NEU is zero and the other points
		// are measured from it.
		NEU yzd1_neu = new NEU(0,0,0);
		NEU yzd2_neu = llh2neu(yzd2_blh.getB(), yzd2_blh.getL(), yzd2_blh.getH(),yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());
		NEU yzd3_neu = llh2neu(yzd3_blh.getB(), yzd3_blh.getL(), yzd3_blh.getH(),yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());
		
		System.out.println("已知点1的neu:"+yzd1_neu);
		System.out.println("已知点2的neu:"+yzd2_neu);
		System.out.println("已知点3的neu:"+yzd3_neu);
		
		// Prints the separation of points 1 and 2 in the grid and in NEU so their scales can be
		// compared.
		System.out.println(ZJMath.getDistanceBetween2Potion(yzd1_k.getX(), yzd1_k.getY(), yzd2_k.getX(), yzd2_k.getY()));
		System.out.println(ZJMath.getDistanceBetween2Potion(yzd1_neu.getE(), yzd1_neu.getN(), yzd2_neu.getE(), yzd2_neu.getN()));
		
		// Only points 1 and 2 feed the fit, so point 3's differences below test the parameters on
		// a point the fit did not use.
		FourPram fourPram = getFourPram(yzd1_k, yzd1_neu, yzd2_k, yzd2_neu);
		System.out.println("以已知点1为原点的四参数："+fourPram);
		
		NEU neu_ck = llh2neu(ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH(),yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH());
		System.out.println("参考站的neu:"+neu_ck);
		System.out.println("参考站的坐标："+neu2xyz(fourPram,neu_ck));
		
		KJZJZB yzd1_k_res = neu2xyz(fourPram,yzd1_neu);
		KJZJZB yzd2_k_res = neu2xyz(fourPram,yzd2_neu);
		KJZJZB yzd3_k_res = neu2xyz(fourPram,yzd3_neu);
		
		// Differences are computed as value minus known value, in grid units.
		double x1 = yzd1_k_res.getX() - yzd1_k.getX();
		double x2 = yzd2_k_res.getX() - yzd2_k.getX();
		double x3 = yzd3_k_res.getX() - yzd3_k.getX();
		
		double y1 = yzd1_k_res.getY() - yzd1_k.getY();
		double y2 = yzd2_k_res.getY() - yzd2_k.getY();
		double y3 = yzd3_k_res.getY() - yzd3_k.getY();
		
		double xtem = (x1+x2+x3)/3;
		double ytem = (y1+y2+y3)/3;
		
		System.out.println("已知点1的坐标："+yzd1_k_res);
		System.out.print("x误差:"+x1);
		System.out.println("   y误差:"+y1);
		
		System.out.println("已知点2的坐标："+yzd2_k_res);
		System.out.print("x误差:"+x2);
		System.out.println("   y误差:"+y2);
		
		System.out.println("已知点3的坐标："+yzd3_k_res);
		System.out.print("x误差:"+x3);
		System.out.println("   y误差:"+y3);
		
		// In the second pass the parameters are refitted with the reference station as NEU origin,
		// and each point's NEU is recomputed about it before the same checks.
		fourPram = getFourPramByReference(yzd1_k, yzd1_blh, yzd2_k, yzd2_blh,ckz_blh);
		System.out.println("以参考站为原点的四参数："+fourPram);
		
		System.out.println("   ");
		System.out.println("   ");
		System.out.println("   ");
		
		System.out.println("以参考站为原点的四参数："+fourPram);
		// The station is its own origin, so its NEU is zero and neu2xyz returns (x0, y0, z0).
		NEU neu_ck1 = new NEU(0,0,0);
		yzd3_neu = llh2neu(yzd3_blh.getB(), yzd3_blh.getL(), yzd3_blh.getH(),ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
		yzd2_neu = llh2neu(yzd2_blh.getB(), yzd2_blh.getL(), yzd2_blh.getH(),ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
		yzd1_neu = llh2neu(yzd1_blh.getB(), yzd1_blh.getL(), yzd1_blh.getH(),ckz_blh.getB(), ckz_blh.getL(), ckz_blh.getH());
		System.out.println("已知点1的neu:"+yzd1_neu);
		System.out.println("已知点2的neu:"+yzd2_neu);
		System.out.println("已知点3的neu:"+yzd3_neu);
		
		System.out.println("参考站的坐标："+neu2xyz(fourPram,neu_ck1));
		System.out.println("已知点1的坐标："+neu2xyz(fourPram,yzd1_neu));
		System.out.print("x误差:"+(neu2xyz(fourPram,yzd1_neu).getX() - yzd1_k.getX()));
		System.out.println("   y误差:"+(neu2xyz(fourPram,yzd1_neu).getY() - yzd1_k.getY()));
		
		System.out.println("已知点2的坐标："+neu2xyz(fourPram,yzd2_neu));
		System.out.print("x误差:"+(neu2xyz(fourPram,yzd2_neu).getX() - yzd2_k.getX()));
		System.out.println("   y误差:"+(neu2xyz(fourPram,yzd2_neu).getY() - yzd2_k.getY()));
		
		System.out.println("已知点3的坐标："+neu2xyz(fourPram,yzd3_neu));
		System.out.print("x误差:"+(neu2xyz(fourPram,yzd3_neu).getX() - yzd3_k.getX()));
		System.out.println("   y误差:"+(neu2xyz(fourPram,yzd3_neu).getY() - yzd3_k.getY()));
	}

}
