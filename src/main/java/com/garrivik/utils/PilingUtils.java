/*
 * Converts latitude/longitude/height readings from pile machines and work stations into local
 * plane coordinates, and computes the calibration values those conversions read.
 * calculationParameters writes per-machine link lengths and direction, and the transform values
 * X0, Y0, Z0, T0 and M0, onto the shared PilingParameter, taking known point 1 as origin. The two
 * convert methods read those same values. Each convert method matches the device by IMEI, turns
 * the reading into north/east/up offsets from known point 1, passes tilt only when the device's
 * tilt flag is 1, and adds the configured output offsets. The remaining methods are stateless
 * plane-geometry helpers.
 */
package com.garrivik.utils;

import android.util.Log;

import com.garrivik.bean.Coordinate;
import com.garrivik.bean.KnownPoint;
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.PilingParameter;
import com.garrivik.bean.WorkStation;
import com.garrivik.coordinate.DDZB;
import com.garrivik.coordinate.FourPram;
import com.garrivik.coordinate.KJZJZB;
import com.garrivik.coordinate.NEU;
import com.garrivik.coordinate.PNTrans;
import com.garrivik.coordinate.ZJMath;

public class PilingUtils {

	private final static String TAG = PilingUtils.class.getSimpleName();

	/**
	 * Added to a nonzero lever length (machine Length4, station h) before it enters the position
	 * math. A zero length stays zero, so this extra height is not applied.
	 */
	public final static double DEVICE_TOP_HIGHT = 0.0984545;

	/**
	 * 将Blh转换xyz
	 */
	public static Coordinate convertBlhToXyzForPileMachine(
			PilingParameter parameter, String imei, String bString,
			String lString, String hString, String angleString, double pitch,
			double roll, double heading) throws Exception {
		long time_start = System.currentTimeMillis();
		Coordinate coordinate = new Coordinate();
		boolean isConvert = false;
		double B, L, H;
		// All four readings are parsed with Double.parseDouble, so a malformed string throws
		// before any lookup or conversion happens.
		B = Double.parseDouble(bString);
		L = Double.parseDouble(lString);
		H = Double.parseDouble(hString);
		double angle = Double.parseDouble(angleString);

		// 获取桩机参与计算的参数
		PileDriver pileParameter = null;
		// The first machine whose IMEI equals the argument wins, and later duplicates are ignored.
		// A match is required, because its fields are read below without a null check.
		for (PileDriver pd : parameter.getMachines()) {
			if (pd.getImei().equals(imei)) {
				pileParameter = pd;
				break;
			}
		}

		if (pileParameter != null) {
			// Only a tilt flag of exactly 1 enables tilt. Any other value, or no matching machine,
			// sends pitch and roll into the math as 0.
			if (pileParameter.getTiltSet() == 1) {
				isConvert = true;
			} else {
				isConvert = false;
			}
		}

		KnownPoint p1 = null;
		// Known point 1 is the origin of every NEU offset here, so a parameter set without a point
		// of id 1 cannot be converted.
		for (KnownPoint pint : parameter.getPoints()) {
			if (pint.getId() == 1) {
				p1 = pint;
				break;
			}
		}

		double B0 = Double.parseDouble(p1.getB());
		double L0 = Double.parseDouble(p1.getL());
		double H0 = Double.parseDouble(p1.getH());

		// 将参数坐标转换到地方坐标系统
		FourPram fourPram = new FourPram(parameter.getX0(), parameter.getY0(),
				parameter.getZ0(), parameter.getT0(), parameter.getM0());

		// A点已知参数转换成NEU(把经纬度转换成NEU，B0，L0，H0为原始点)
		NEU ANEU = PNTrans.llh2neu(B, L, H, B0, L0, H0);

		// 分别计算点Axyz转NEU
		NEU ANEU0, BNEU0, CNEU0;
		// The machine's three configured xyz points are mapped through the transform into the same
		// NEU frame as ANEU, so all four share one origin.
		ANEU0 = PNTrans.xyz2neu(fourPram, pileParameter.getX1(),
				pileParameter.getY1(), pileParameter.getZ1());
		BNEU0 = PNTrans.xyz2neu(fourPram, pileParameter.getX2(),
				pileParameter.getY2(), pileParameter.getZ2());
		CNEU0 = PNTrans.xyz2neu(fourPram, pileParameter.getX3(),
				pileParameter.getY3(), pileParameter.getZ3());

		// 俯仰角
		double Apitch = isConvert ? Math.toRadians(pitch
				- pileParameter.getPitch()) : 0;
		// 翻转角
		double ARoll = isConvert ? Math.toRadians(roll - pileParameter.getRoll())
				: 0;
		// The heading goes in unchanged, only converted to radians. Pitch and roll above are first
		// reduced by the machine's stored zero values, e.g. a reading of 2.5 with a stored 0.5
		// gives 2.0 degrees.
		double HeadingAB = Math.toRadians(angle);
		double ASlength = pileParameter.getLength4() == 0 ? 0
				: pileParameter.getLength4() + DEVICE_TOP_HIGHT;

		KJZJZB xyzB;
		xyzB = ZJMath.getCPointXYZ_easy(fourPram, ANEU, ANEU0, BNEU0, CNEU0,
				Apitch, ARoll, HeadingAB, ASlength);

		// Output offsets are added after the transform, so they shift only the final local
		// coordinates, not any angle.
		coordinate.x = xyzB.getX() + parameter.getOffsetX0();
		coordinate.y = xyzB.getY() + parameter.getOffsetY0();
		coordinate.z = xyzB.getZ() + parameter.getOffsetZ0();
		// The reported pitch and roll are the corrected values even when tilt is off and the math
		// used 0.
		coordinate.pitch = pitch - pileParameter.getPitch();
		coordinate.roll = roll - pileParameter.getRoll();
		coordinate.heading = angle;
		// The heading is rotated into the xyz frame by T0, then reduced by the machine direction
		// set in calculationParameters. E.g. angle 90, T0 of one degree and direction 30 give 59.
		double anlge = blh2xyzForAngle(parameter.getT0(), angle);
		coordinate.angle = anlge - pileParameter.getDirection();
		coordinate.id = pileParameter.getId();
		coordinate.imei = pileParameter.getImei();
		coordinate.name = pileParameter.getName();
		Log.d(TAG,"convertBlhToXyzForPileMachine() cost " + (System.currentTimeMillis() - time_start) + "ms");
		return coordinate;
	}

	/**
	 * 将Blh转换成xyz工作站
	 */
	public static Coordinate convertBlhToXyzForWorkStation(
			PilingParameter parameter, String imei, double B, double L,
			double H, double h, double pitch, double roll, double heading)
			throws Exception {
		// Unlike the pile machine path, B, L, H and the lever length h arrive as numbers, and the
		// tilt flag comes from the work station matched by IMEI.
		long time_start = System.currentTimeMillis();
		Coordinate coordinate = new Coordinate();
		// 是否参与计算 1-参与
		boolean isConvert = false;

		// 获取配置的工作站参数
		WorkStation workStaion = null;
		// A missing station only disables tilt; the conversion still goes ahead.
		for (WorkStation ws : parameter.getWorkStations()) {
			if (ws.getImei().equals(imei)) {
				workStaion = ws;
				break;
			}
		}
		if (workStaion != null) {
			if (workStaion.getTiltSet() == 1) {
				isConvert = true;
			} else {
				isConvert = false;
			}
		}

		KnownPoint p1 = null;
		for (KnownPoint pint : parameter.getPoints()) {
			if (pint.getId() == 1) {
				p1 = pint;
				break;
			}
		}

		// As in the pile machine path, known point 1 must exist and serves as the NEU origin.
		double B0 = Double.parseDouble(p1.getB());
		double L0 = Double.parseDouble(p1.getL());
		double H0 = Double.parseDouble(p1.getH());

		// A点已知参数转换成NEU(把经纬度转换成NEU，B0，L0，H0为原始点)
		NEU ANEU = PNTrans.llh2neu(B, L, H, B0, L0, H0);
		// 计算航向角
		double NHeading = heading - parameter.getDeclination();

		// 参与计算角度
		double ASpitch;// 俯仰角
		double ASroll;// 翻转角
		double ASheading;// 航向角
		// 参与计算长度
		double Alength;

		// With tilt off, all three angles are passed as 0, the declination-corrected heading
		// included.
		ASpitch = isConvert ? pitch : 0;
		ASroll = isConvert ? roll : 0;
		ASheading = isConvert ? NHeading : 0;
		// E.g. h = 1.5 becomes 1.5 + 0.0984545 = 1.5984545, while h = 0 stays 0.
		Alength = h == 0 ? 0 : h + DEVICE_TOP_HIGHT;

		// 将参数坐标转换到地方坐标系统
		FourPram fourPram = new FourPram(parameter.getX0(), parameter.getY0(),
				parameter.getZ0(), parameter.getT0(), parameter.getM0());
		KJZJZB xyzB = ZJMath.singlePoint(fourPram, ANEU, Alength,
				ASpitch, ASroll, ASheading);

		coordinate.x = xyzB.getX() + parameter.getOffsetX0();
		coordinate.y = xyzB.getY() + parameter.getOffsetY0();
		coordinate.z = xyzB.getZ() + parameter.getOffsetZ0();
		// Pitch and roll are reported raw and heading with declination removed, whatever the tilt
		// flag.
		coordinate.pitch = pitch;
		coordinate.roll = roll;
		coordinate.heading = heading - parameter.getDeclination();

		PileDriver pileParameter = null;
		// Identity prefers a pile machine with the same IMEI, using its machine id and machine
		// name. Otherwise the matched work station supplies them. With neither, the Coordinate
		// keeps the values it had when constructed.
		for (PileDriver pd : parameter.getMachines()) {
			if (pd.getImei().equals(imei)) {
				pileParameter = pd;
				break;
			}
		}
		if (pileParameter != null) {
			coordinate.id = pileParameter.getMachineId();
			coordinate.imei = pileParameter.getImei();
			coordinate.name = pileParameter.getMachineName();
		} else if (workStaion != null) {
			coordinate.id = workStaion.getId();
			coordinate.imei = workStaion.getImei();
			coordinate.name = workStaion.getName();
		}
		Log.d(TAG,"convertBlhToXyzForWorkStation() cost " + (System.currentTimeMillis() - time_start) + "ms");
		return coordinate;
	}

	/**
	 * 计算连杆参数参数
	 * 
	 * @param parameter
	 */
	public static void calculationParameters(PilingParameter parameter) {
		// Works in two stages on the same object: per-machine geometry first, then the transform
		// from known points. Each stage catches its own exceptions, so failures are only logged or
		// printed and the method returns normally.
		if (parameter == null) {
			return;
		}
		for (PileDriver temp : parameter.getMachines()) {
			// The try wraps each machine separately, so one machine with bad data does not stop
			// the others from being updated.
			try {
				// 计算连杆长度
				double length1 = distance(temp.getX1(), temp.getY1(),
						temp.getX2(), temp.getY2());
				// All three lengths use only X and Y, so they are the plan lengths of triangle
				// sides 1-2, 2-3 and 3-1.
				double length2 = distance(temp.getX2(), temp.getY2(),
						temp.getX3(), temp.getY3());
				double length3 = distance(temp.getX3(), temp.getY3(),
						temp.getX1(), temp.getY1());

				// 计算旋转电机方向角
				double angle = directionAngle(temp.getX1(), temp.getY1(),
						temp.getX2(), temp.getY2());
				// The direction is the plane bearing from point 1 to point 2 minus A1, raised once
				// by 360 if negative. E.g. a bearing of 30 with A1 of 90 gives -60, stored as 300.
				double direction = angle - temp.getA1();
				if (direction < 0) {
					direction = direction + 360;
				}
				// If points 1 and 2 coincide, directionAngle computes 0/0 and returns NaN. NaN
				// fails the sign check above, so it reaches this test and is replaced by 90.
				if (Double.isNaN(direction)) {
					direction = 90;
				}

				// 写入计算出来的值
				temp.setLength1(length1);
				temp.setLength2(length2);
				temp.setLength3(length3);
				temp.setDirection(direction);
				Log.d(TAG, temp.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "calculationParameters() error " + e.getMessage());
			}
		}

		// 已知点1的xyz坐标
		KJZJZB yzd1_xyz = null;
		// 已知点2的xyz坐标
		KJZJZB yzd2_xyz = null;
		// 已知点3的xyz坐标
		KJZJZB yzd3_xyz = null;
		// 已知点4的xyz坐标
		KJZJZB yzd4_xyz = null;
		// 已知点5的xyz坐标
		KJZJZB yzd5_xyz = null;
		// 已知点6的xyz坐标
		KJZJZB yzd6_xyz = null;

		// 已知点1的blh坐标
		DDZB yzd1_blh = null;
		// 已知点2的blh坐标
		DDZB yzd2_blh = null;
		// 已知点3的blh坐标
		DDZB yzd3_blh = null;
		// 已知点4的blh坐标
		DDZB yzd4_blh = null;
		// 已知点5的blh坐标
		DDZB yzd5_blh = null;
		// 已知点6的blh坐标
		DDZB yzd6_blh = null;

		try {
			// Points are picked by id 1 to 6; other ids are ignored, and a repeated id overwrites
			// the earlier one. An unparsable coordinate string ends this whole stage through the
			// outer catch.
			for (KnownPoint temp : parameter.getPoints()) {
				Log.d(TAG, temp.toString());
				if (temp.getId() == 1) {
					yzd1_xyz = new KJZJZB(Double.parseDouble(temp
							.getX()), Double.parseDouble(temp.getY()),
							Double.parseDouble(temp.getZ()));
					yzd1_blh = new DDZB(Double.parseDouble(temp.getB()),
							Double.parseDouble(temp.getL()),
							Double.parseDouble(temp.getH()));
				} else if (temp.getId() == 2) {
					yzd2_xyz = new KJZJZB(Double.parseDouble(temp
							.getX()), Double.parseDouble(temp.getY()),
							Double.parseDouble(temp.getZ()));
					yzd2_blh = new DDZB(Double.parseDouble(temp.getB()),
							Double.parseDouble(temp.getL()),
							Double.parseDouble(temp.getH()));
				} else if (temp.getId() == 3) {
					yzd3_xyz = new KJZJZB(Double.parseDouble(temp
							.getX()), Double.parseDouble(temp.getY()),
							Double.parseDouble(temp.getZ()));
					yzd3_blh = new DDZB(Double.parseDouble(temp.getB()),
							Double.parseDouble(temp.getL()),
							Double.parseDouble(temp.getH()));
				} else if (temp.getId() == 4) {
					yzd4_xyz = new KJZJZB(Double.parseDouble(temp
							.getX()), Double.parseDouble(temp.getY()),
							Double.parseDouble(temp.getZ()));
					yzd4_blh = new DDZB(Double.parseDouble(temp.getB()),
							Double.parseDouble(temp.getL()),
							Double.parseDouble(temp.getH()));
				} else if (temp.getId() == 5) {
					yzd5_xyz = new KJZJZB(Double.parseDouble(temp
							.getX()), Double.parseDouble(temp.getY()),
							Double.parseDouble(temp.getZ()));
					yzd5_blh = new DDZB(Double.parseDouble(temp.getB()),
							Double.parseDouble(temp.getL()),
							Double.parseDouble(temp.getH()));
				} else if (temp.getId() == 6) {
					yzd6_xyz = new KJZJZB(Double.parseDouble(temp
							.getX()), Double.parseDouble(temp.getY()),
							Double.parseDouble(temp.getZ()));
					yzd6_blh = new DDZB(Double.parseDouble(temp.getB()),
							Double.parseDouble(temp.getL()),
							Double.parseDouble(temp.getH()));
				}
			}
			// 已知点1的单位为米的北东地坐标
			NEU yzd1_nue = new NEU(0, 0, 0);
			// 已知点2的单位为米的北东地坐标
			NEU yzd2_nue = PNTrans.llh2neu(yzd2_blh.getB(), yzd2_blh.getL(),
					yzd2_blh.getH(), yzd1_blh.getB(), yzd1_blh.getL(),
					yzd1_blh.getH());
			// 已知点3的单位为米的北东地坐标
			NEU yzd3_nue = null;
			// 已知点4的单位为米的北东地坐标
			NEU yzd4_nue = null;
			// 已知点5的单位为米的北东地坐标
			NEU yzd5_nue = null;
			// 已知点6的单位为米的北东地坐标
			NEU yzd6_nue = null;
			// Points 3 to 6 are optional. Each one present is expressed as NEU metres from point
			// 1, which is the origin (0, 0, 0).
			if (yzd3_blh != null) {
				yzd3_nue = PNTrans.llh2neu(yzd3_blh.getB(), yzd3_blh.getL(),
						yzd3_blh.getH(), yzd1_blh.getB(), yzd1_blh.getL(),
						yzd1_blh.getH());
			}
			if (yzd4_blh != null) {
				yzd4_nue = PNTrans.llh2neu(yzd4_blh.getB(), yzd4_blh.getL(),
						yzd4_blh.getH(), yzd1_blh.getB(), yzd1_blh.getL(),
						yzd1_blh.getH());
			}
			if (yzd5_blh != null) {
				yzd5_nue = PNTrans.llh2neu(yzd5_blh.getB(), yzd5_blh.getL(),
						yzd5_blh.getH(), yzd1_blh.getB(), yzd1_blh.getL(),
						yzd1_blh.getH());
			}
			if (yzd6_blh != null) {
				yzd6_nue = PNTrans.llh2neu(yzd6_blh.getB(), yzd6_blh.getL(),
						yzd6_blh.getH(), yzd1_blh.getB(), yzd1_blh.getL(),
						yzd1_blh.getH());
			}
			// Points 1 and 2 alone determine the transform written to the parameter. The optional
			// points then only refine the rotation T0.
			if (yzd1_xyz != null && yzd1_xyz != null && yzd1_blh != null
					&& yzd2_blh != null) {
				// 计算四参数
				FourPram fourPram = PNTrans.getFourPramByReference(yzd1_xyz,
						yzd1_blh, yzd2_xyz, yzd2_blh, yzd1_blh);
				parameter.setT0(fourPram.getT());
				parameter.setX0(fourPram.getX0());
				parameter.setY0(fourPram.getY0());
				parameter.setZ0(fourPram.getZ0());
				parameter.setM0(fourPram.getM());

				Log.d(TAG, "计算的四参数" + fourPram.toString());

				// 使用已知点计算旋转参数
				// 累计角度
				double totalAngle = 0;
				// 已知点参与计算总个数
				int calculationCount = 0;

				// 已知点1到已知点2的方向角xyz方向
				double yzd12_xyz_angle = directionAngle(yzd1_xyz.getX(),
						yzd1_xyz.getY(), yzd2_xyz.getX(), yzd2_xyz.getY());
				// 已知点1到已知点2的方向角neu方向
				double yzd12_nue_angle = directionAngle(yzd1_nue.getN(),
						yzd1_nue.getE(), yzd2_nue.getN(), yzd2_nue.getE());
				// Each extra point k compares the angle between rays 1-2 and 1-k measured in the
				// xyz (X, Y) frame with the same angle measured in the NEU (N, E) frame. Their
				// difference theta is that point's rotation disagreement, and the point is used
				// only if theta is under 2 degrees.
				if (yzd3_xyz != null && yzd3_nue != null) {
					Log.d(TAG, "用已知点3计算");
					// 已知点1到已知点3的方向角xyz方向
					double yzd13_xyz_angle = directionAngle(yzd1_xyz.getX(),
							yzd1_xyz.getY(), yzd3_xyz.getX(), yzd3_xyz.getY());
					// 已知点1到已知点3的方向角neu方向
					double yzd13_nue_angle = directionAngle(yzd1_nue.getN(),
							yzd1_nue.getE(), yzd3_nue.getN(), yzd3_nue.getE());
					// 点3与点2的offset角度，xyz方向
					double theta_xyz = (yzd13_xyz_angle - yzd12_xyz_angle);
					// 点3与点2的offset角度，neu方向
					double theta_nue = (yzd13_nue_angle - yzd12_nue_angle);
					// 两点偏移角度
					double theta = theta_xyz - theta_nue;
					Log.d(TAG, "Xyz顶点角度=" + theta_xyz);
					Log.d(TAG, "Neu顶点角度=" + theta_nue);
					Log.d(TAG, "角度差=" + theta);
					// Half of theta is accumulated. E.g. thetas of 0.4 and 3.0 add 0.2 and skip
					// the second, leaving a total of 0.2 with a count of 1.
					if (Math.abs(theta) < 2) {
						// 现在这个点参与计算，对应的角度为theta/2
						totalAngle += (theta / 2);
						// 总个数+1
						calculationCount++;
					} else {
						Log.d(TAG, "角度误差过大，不参与计算");
					}
				}
				// Same acceptance test as for point 3, applied to point 4.
				if (yzd4_xyz != null && yzd4_nue != null) {
					Log.d(TAG, "用已知点4计算");
					// 已知点1到已知点4的方向角xyz方向
					double yzd1_xyz_angle = directionAngle(yzd1_xyz.getX(),
							yzd1_xyz.getY(), yzd4_xyz.getX(), yzd4_xyz.getY());
					// 已知点1到已知点4的方向角neu方向
					double yzd1_nue_angle = directionAngle(yzd1_nue.getN(),
							yzd1_nue.getE(), yzd4_nue.getN(), yzd4_nue.getE());
					// 点4与点2的offset角度，xyz方向
					double theta_xyz = (yzd1_xyz_angle - yzd12_xyz_angle);
					// 点4与点2的offset角度，neu方向
					double theta_nue = (yzd1_nue_angle - yzd12_nue_angle);
					// 两点偏移角度
					double theta = theta_xyz - theta_nue;
					Log.d(TAG, "Xyz顶点角度=" + theta_xyz);
					Log.d(TAG, "Neu顶点角度=" + theta_nue);
					Log.d(TAG, "角度差=" + theta);
					if (Math.abs(theta) < 2) {
						// 现在这个点参与计算，对应的角度为theta/2
						totalAngle += (theta / 2);
						// 总个数+1
						calculationCount++;
					} else {
						Log.d(TAG, "角度误差过大，不参与计算");
					}
				}
				// Same acceptance test, applied to point 5.
				if (yzd5_xyz != null && yzd5_nue != null) {
					Log.d(TAG, "用已知点5计算");
					// 已知点1到已知点5的方向角xyz方向
					double yzd1_xyz_angle = directionAngle(yzd1_xyz.getX(),
							yzd1_xyz.getY(), yzd5_xyz.getX(), yzd5_xyz.getY());
					// 已知点1到已知点5的方向角neu方向
					double yzd1_nue_angle = directionAngle(yzd1_nue.getN(),
							yzd1_nue.getE(), yzd5_nue.getN(), yzd5_nue.getE());
					// 点5与点2的offset角度，xyz方向
					double theta_xyz = (yzd1_xyz_angle - yzd12_xyz_angle);
					// 点5与点2的offset角度，neu方向
					double theta_nue = (yzd1_nue_angle - yzd12_nue_angle);
					// 两点偏移角度
					double theta = theta_xyz - theta_nue;
					Log.d(TAG, "Xyz顶点角度=" + theta_xyz);
					Log.d(TAG, "Neu顶点角度=" + theta_nue);
					Log.d(TAG, "角度差=" + theta);
					if (Math.abs(theta) < 2) {
						// 现在这个点参与计算，对应的角度为theta/2
						totalAngle += (theta / 2);
						// 总个数+1
						calculationCount++;
					} else {
						Log.d(TAG, "角度误差过大，不参与计算");
					}
				}
				// Same acceptance test, applied to point 6.
				if (yzd6_xyz != null && yzd6_nue != null) {
					Log.d(TAG, "用已知点6计算");
					// 已知点1到已知点6的方向角xyz方向
					double yzd1_xyz_angle = directionAngle(yzd1_xyz.getX(),
							yzd1_xyz.getY(), yzd6_xyz.getX(), yzd6_xyz.getY());
					// 已知点1到已知点6的方向角neu方向
					double yzd1_nue_angle = directionAngle(yzd1_nue.getN(),
							yzd1_nue.getE(), yzd6_nue.getN(), yzd6_nue.getE());
					// 点6与点2的offset角度，xyz方向
					double theta_xyz = (yzd1_xyz_angle - yzd12_xyz_angle);
					// 点6与点2的offset角度，neu方向
					double theta_nue = (yzd1_nue_angle - yzd12_nue_angle);
					// 两点偏移角度
					double theta = theta_xyz - theta_nue;
					Log.d(TAG, "Xyz顶点角度=" + theta_xyz);
					Log.d(TAG, "Neu顶点角度=" + theta_nue);
					Log.d(TAG, "角度差=" + theta);
					if (Math.abs(theta) < 2) {
						// 现在这个点参与计算，对应的角度为theta/2
						totalAngle += (theta / 2);
						// 总个数+1
						calculationCount++;
					} else {
						Log.d(TAG, "角度误差过大，不参与计算");
					}
				}

				// 平均角度
				double averageAngle = calculationCount == 0 ? 0
						: (totalAngle / calculationCount);
				// 点2neu方向角度=已知点1到已知点2的方向角neu方向-角度偏差
				double corrected_nue_angle = yzd12_nue_angle - averageAngle;
				// 计算出来的旋转角度=点2neu方向角度-点2xyz方向角度
				double angle = corrected_nue_angle - yzd12_xyz_angle;
				// 更新旋转角参数
				parameter.setT0(Math.toRadians(angle));
				// T0 has now been replaced. Continuing the example, an NEU bearing of 50, an xyz
				// bearing of 48 and an average of 0.2 give 49.8 - 48 = 1.8 degrees, stored as
				// radians. With no accepted points the average is 0, and T0 is just the NEU
				// bearing minus the xyz bearing.
				Log.d(TAG, "平均角度差=" + averageAngle);
				Log.d(TAG, "已知点1到已知点2的Xyz方向=" + yzd12_xyz_angle);
				Log.d(TAG, "已知点1到已知点2的Neu方向=" + yzd12_nue_angle);
				Log.d(TAG, "修正后已知点1到已知点2的Neu方向=" + corrected_nue_angle);
				Log.d(TAG, "原旋转角=" + Math.toDegrees(fourPram.getT()));
				Log.d(TAG, "修正后旋转角=" + angle);
				Log.d(TAG, "修正后旋转角的弧度=" + Math.toRadians(angle));
			} else {
				Log.e(TAG, "缺少已知点，无法计算四参数");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将经纬度方向角转成xyz方向角
	 * 
	 * @param t0
	 *            旋转角，单位：弧度（radian = degree*PI/180）
	 * @param angle
	 *            经纬度方向角，单位：度（degree = radian*180/PI）
	 * @return xyz方向角，单位：度
	 */
	public static double blh2xyzForAngle(double t0, double angle) {
		// Subtracts the rotation in degrees, e.g. angle 90 with t0 = PI/180 returns 89. The result
		// is not wrapped, so it can be negative or above 360.
		angle = angle - Math.toDegrees(t0);
		return angle;
	}

	/**
	 * 计算影子航向角
	 * 
	 * @param Apitch
	 * @param ARoll
	 * @param heading
	 * @return
	 */
	public static double shadowHeading(double Apitch, double ARoll,
			double heading) {
		double alpha = 0, beta = 0;
		double NHeading = 0;
		// When both angles are 0 the method returns 0 without computing. Otherwise all inputs are
		// degrees; acos of the normalised north component vn gives 0 to 180, and this is mirrored
		// to 360 minus that value when the east component ve is negative. E.g. pitch 30, roll 0,
		// heading 0 gives vn = -0.5, ve = 0 and a result of 180.
		if (ARoll != 0 || Apitch != 0) {
			alpha = Math.PI * ARoll / 180;
			beta = Math.PI * Apitch / 180;
			heading = Math.PI * heading / 180;

			double vn_Axis = -(Math.cos(alpha) * Math.sin(beta)
					* Math.cos(heading) + Math.sin(alpha) * Math.sin(heading));
			double ve_Axis = -(Math.cos(alpha) * Math.sin(beta)
					* Math.sin(heading) - Math.sin(alpha) * Math.cos(heading));

			NHeading = 180 * Math.acos(vn_Axis
					/ (Math.sqrt(Math.pow(vn_Axis, 2) + Math.pow(ve_Axis, 2))))
					/ Math.PI;

			if (ve_Axis < 0) {
				NHeading = 360 - NHeading;
			}
		}
		return NHeading;
	}

	/**
	 * 计算方向角
	 * 
	 * @param x1
	 *            考虑的出发点x坐标
	 * @param y1
	 *            考虑的出发点y坐标
	 * @param x2
	 *            考虑的目标点x坐标
	 * @param y2
	 *            考虑的目标点y坐标
	 * @return degree 出发点到目标点的方向角，单位：度
	 */
	public static double directionAngle(double x1, double y1, double x2,
			double y2) {
		// x,y轴距离
		double x = x2 - x1;
		double y = y2 - y1;
		// 两点直线距离
		double d = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		// 返回余弦，弧度
		double cosin = x / (d);
		// 返回弧度
		double radian = Math.acos(cosin);
		// 返回角度
		double degree = 180 / (Math.PI / radian);
		// The angle runs from +x toward +y and falls in [0, 360). acos(x/d) gives 0 to 180, which
		// is negated when y < 0 and then raised by 360. E.g. (0,0) to (0,-1): PI/2 gives 90, then
		// -90, returned as 270. A radian of 0 makes 180/(PI/0) evaluate to 0, and coincident
		// points give NaN.
		if (y < 0) {
			degree = -degree;
		} else if (y == 0) {
			if (x < 0) {
				degree = 180;
			}
		}
		if (degree < 0) {
			degree += 360;
		}

		return degree;
	}

	/**
	 * 计算点到点的平面距离
	 * 
	 * @param x1
	 *            考虑的出发点x坐标
	 * @param y1
	 *            考虑的出发点y坐标
	 * @param x2
	 *            考虑的目标点x坐标
	 * @param y2
	 *            考虑的目标点y坐标
	 * @return 考虑的两点间的距离
	 */
	public static double distance(double x1, double y1, double x2, double y2) {
		// Euclidean distance on x and y only, e.g. (0,0) to (3,4) gives 5.
		return Math.sqrt(Math.abs(x2 - x1) * Math.abs(x2 - x1)
				+ Math.abs(y2 - y1) * Math.abs(y2 - y1));
	}

	public static double triangleAngleA(double AB, double AC, double BC) {
		// Law of cosines for the angle at A, opposite side BC, in degrees; e.g. sides 3, 4, 5 give
		// cosA = 0 and so 90. A zero AB or AC, or sides that break the triangle inequality, push
		// acos out of range, so the result is NaN.
		double cosA = ((AB * AB + AC * AC - BC * BC) / (2 * AB * AC));
		double angrad = Math.acos(cosA);
		double ageA = Math.toDegrees(angrad);
		return ageA;
	}

}
