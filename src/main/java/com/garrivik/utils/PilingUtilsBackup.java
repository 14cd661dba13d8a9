/*
 * Converts geodetic readings (B, L, H) into local construction x, y, z coordinates for pile
 * machines and workstations, using values held in a PilingParameter. calculationParameters stores
 * each PileDriver's side lengths and direction from its three surveyed points. It also stores the
 * four transformation parameters (T0, X0, Y0, Z0, M0) derived from the known points with id 1 and
 * 2. The convert methods read those stored values. Each one projects the reading into NEU about a
 * reference point, turns it into x, y with NEUMath.neu2xyz_x2y, and lowers the height by an offset
 * averaged from the known points. The remaining methods are plane-geometry helpers and a deviation
 * check against the known points.
 */
package com.garrivik.utils;

import android.util.Log;

import com.garrivik.bean.Coordinate;
import com.garrivik.bean.KnownPoint;
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.PilingParameter;
import com.garrivik.coordinate.DDZB;
import com.garrivik.coordinate.FourPram;
import com.garrivik.coordinate.KJZJZB;
import com.garrivik.coordinate.NEU;
import com.garrivik.coordinate.NEUMath;
import com.garrivik.coordinate.PNTrans;
import com.garrivik.coordinate.Point;
import com.garrivik.coordinate.ZJMath;
import com.garrivik.coordinate.math.Triangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PilingUtilsBackup {

  private static final String TAG = PilingUtilsBackup.class.getSimpleName();
  // 传感器距离桩管的距离
  public static double DEVICE_TOP = 0.0984545;
  static int count = 0;

  /**
   * 将大地坐标转成施工坐标
   *
   * @param pilingParameters 桩情况
   * @param B 坐标
   * @param L 坐标
   * @param H 坐标
   * @param angle 磁力计角度
   * @return 坐标
   * @throws Exception ex
   */
  public static Coordinate convertBlhToXyzForPileMachine(PilingParameter pilingParameters, String imei,
                                                         String B, String L, String H, String angle,
                                                         double pitch, double roll, double heading) throws Exception {
      long time_start = System.currentTimeMillis();
      Coordinate coordinate = new Coordinate();
      // A non-numeric B, L, H or angle throws NumberFormatException here, and it propagates to the
      // caller through throws Exception.
      double hdb =  Double.parseDouble(B);
      double hdl =  Double.parseDouble(L);
      double hdh =  Double.parseDouble(H);
      double currentAngle =  Double.parseDouble(angle);

      // Takes the first machine whose IMEI equals imei; with no match currentPileDriver stays null
      // and the getLength1 call below throws NullPointerException to the caller.
      PileDriver currentPileDriver = null;
      for (PileDriver pileDriver : pilingParameters.getMachines()) {
          if(pileDriver.getImei().equals(imei)) {
              currentPileDriver = pileDriver;
              break;
          }
      }

      // 传感器 A C 距离
    double AStoCS = currentPileDriver.getLength1();
    // A 距离桩管中心距离
    double ZCtoASa = currentPileDriver .getLength2();
    // C 距离桩管中心距离
    double ZCtoASb = currentPileDriver .getLength3();
    // AS 距离桩管顶部距离
    double TtoZC = currentPileDriver .getLength4();
    // 沉管高度
    double TtoCG = currentPileDriver .getLength5();



      double h1t = 0.0;
      double h2t = 0.0;
      int knownCount = 0;
      //桩机高程
      for (KnownPoint knownPoint : pilingParameters.getPoints()) {
          h2t += Double.parseDouble(knownPoint.getH());
          h1t += Double.parseDouble(knownPoint.getZ());
          knownCount++;
          if(knownPoint.getId()==1){

          }
      }
      // The sums are divided by the number of known points, so this equals mean H minus mean Z.
      // With H of 10.2, 10.3, 10.1 and Z of 0.2, 0.3, 0.1 it gives 30.6/3 - 0.6/3 = 10.0.
      double hav = knownCount > 0 ? h2t / knownCount - h1t / knownCount : 0.0;
      //把经纬度转换成NEU  参考点:参数中的参考点
      double b = pilingParameters.getRefenceB();
      double l = pilingParameters.getRefenceL();
      double h = pilingParameters.getRefenceH();
      // Offsets are relative to the parameter's reference point, the same point
      // calculationParameters passes to PNTrans when it derives the four parameters.
      NEU NEUzj = NEUMath.llh2neu(hdb, hdl, hdh, b, l, h);
      double N_zj = NEUzj.getN();
      double E_zj = NEUzj.getE();
      double U_zj = NEUzj.getU();
      //把桩机传感器的NEU 转换成电子罗盘坐标
      Point pointA = new Point(E_zj, N_zj,U_zj );
      Triangle triangle = new Triangle();
      Point pointS = triangle.getS1(pointA, ZCtoASa, ZCtoASb, AStoCS, currentAngle);//一次解

      // The magnetometer branch runs whenever the machine has a direction; the
      // Triangle.getDirection fallback runs only when direction is NaN.
      if (!Double.isNaN(currentPileDriver.getDirection())) {
          // 有桩管根据桩管角度计算
          double degreeCurrent = blh2xyzForAngle(pilingParameters.getT0(), currentAngle);
          // Degrees throughout: with angle 100, T0 = π/6 (30°) and direction 240 the result is 100
          // − 30 − 240 = −170, and it is not wrapped into 0–360.
          coordinate.angle = degreeCurrent - currentPileDriver.getDirection();
      } else {
          // 判断S1S2哪一个理想
          coordinate.angle =
              Triangle.getDirection(pointS, pointA, pilingParameters.getT0(),
                      pilingParameters.getX0(), pilingParameters.getY0(), ZCtoASb, TtoZC);
      }

    /***********************************
     * 方法2 计算桩机桩管坐标
     ***********************************/
      //桩机 A 坐标
      KJZJZB zjA =
              NEUMath.neu2xyz_x2y(
                      pilingParameters.getT0(),
                      pointS.getY(),
                      pointS.getX(),
                      pointS.getZ(),
                      pilingParameters.getX0(),
                      pilingParameters.getY0());


      // x and y describe pointS, not the sensor position itself.
      coordinate.x = zjA.getX();
      coordinate.y = zjA.getY();
      // Example: hdh 25.0, hav 10.0 and Length4 3.5 give z = 11.5.
      coordinate.z = hdh - hav - TtoZC;

      // Both angle branches can yield NaN, so it is replaced with 0 and the caller always receives
      // a number.
      if (Double.isNaN(coordinate.angle)) {
          coordinate.angle = 0.0;
      }
      coordinate.id = currentPileDriver.getId();
      coordinate.imei = currentPileDriver.getImei();
      coordinate.name = currentPileDriver.getName();


      // From here to the logs the position is recomputed with ZJMath.getCPointXYZ_easy from the
      // machine's three surveyed points and tilt; NEUA is only logged and does not change the
      // returned coordinate.
      FourPram fourPram = new FourPram(pilingParameters.getX0(), pilingParameters.getY0(), pilingParameters.getZ0(), pilingParameters.getT0(), pilingParameters.getM0());
      NEU ANEU = NEUMath.llh2neu(hdb, hdl, hdh, b, l, h);
      NEU ANEU0 = NEUMath.xyz2neu_x2y(pilingParameters.getT0(), currentPileDriver.getX1(), currentPileDriver.getY1(), currentPileDriver.getZ1(),pilingParameters.getX0(), pilingParameters.getY0());
      NEU BNEU0 = NEUMath.xyz2neu_x2y(pilingParameters.getT0(), currentPileDriver.getX2(), currentPileDriver.getY2(), currentPileDriver.getZ2(),pilingParameters.getX0(), pilingParameters.getY0());
      NEU CNEU0 = NEUMath.xyz2neu_x2y(pilingParameters.getT0(), currentPileDriver.getX3(), currentPileDriver.getY3(), currentPileDriver.getZ3(),pilingParameters.getX0(), pilingParameters.getY0());
      double DirectAB = ZJMath.getDirectByNEU(ANEU0, BNEU0);

      // APitch starts from a fixed −5 degrees less the machine's stored pitch, roll is corrected
      // by the stored roll, and all three angles go into radians for ZJMath.
      double APitch = Math.toRadians(-5.0 - currentPileDriver.getPitch());
      double ARoll = Math.toRadians(roll - currentPileDriver.getRoll());
      double HeadingAB = Math.toRadians(currentAngle );
      // VAC adds DEVICE_TOP to Length4.
      double VAC = currentPileDriver.getLength4()+DEVICE_TOP;
      KJZJZB NEUA = ZJMath.getCPointXYZ_easy(fourPram, ANEU, ANEU0, BNEU0, CNEU0, APitch, ARoll, HeadingAB, VAC);
      Log.d(TAG, "APitch = " + APitch  +  " ARoll="+ARoll + " HeadingAB=" +HeadingAB + " VAC =" + VAC);
      // Each log pairs coordinate.x with NEUA.getY() and coordinate.y with NEUA.getX().
      Log.d(TAG, "x = " + coordinate.x  + " " + NEUA.getY());
      Log.d(TAG, "y = " + coordinate.y + " " + NEUA.getX());
      Log.d(TAG, "z = " + coordinate.z + " " + NEUA.getZ());
      Log.d(TAG, "convertBlhToXyzForPileMachine() cost " + (System.currentTimeMillis() - time_start) + "ms");

      return coordinate;
  }

  /**
   * 计算两个位置到各已知点距离之差，返回最后一个已知点的偏差
   *
   * @return 偏差，无已知点或出错时为NaN
   */
  public static double checkDeviation(PilingParameter pilingParameters, double originPointX, double originPointy, double positionX, double positionY) {
    double deviation=Double.NaN;
    try {
    List<Double> deviations=new ArrayList<Double>();
      // For each known point the deviation is the absolute difference of its distances to the two
      // positions; known point (3,4), origin (0,0) and position (6,8) give |5 − 5| = 0.
      for (KnownPoint knownPoint : pilingParameters.getPoints()) {
           double distanceoriX=distance(originPointX,originPointy,
                   Double.parseDouble(knownPoint.getX()),
                   Double.parseDouble(knownPoint.getY()));
           double distanceX=distance(positionX,positionY,
                   Double.parseDouble(knownPoint.getX()),
                   Double.parseDouble(knownPoint.getY()));
           deviation=Math.abs(distanceoriX-distanceX);
           Log.d(TAG, "checkDeviation() deviation "+deviation);
           deviations.add(deviation);
      }
      // Reversing and reading index 0 returns the last known point's deviation; one point skips
      // the reverse and returns its value, and no points fall through to NaN.
      if(deviations.size()>1){
        Collections.reverse(deviations);
      }
      if(deviations.size()>0){
          return deviations.get(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return Double.NaN;
  }

  /**
   * 获取施工系角度
   *
   * @param T1 施工系距离正北的顺时针夹角
   * @param S1 大地坐标反算的第一个解
   * @return 施工系角度
   */
  public static double blh2xyzForAngle(double T1, double S1) {
    // T1 is in radians and S1 in degrees: S1 = 100 with T1 = π/6 gives 70, with no wrapping.
    double S1Curenty = S1 - Math.toDegrees(T1);

    return S1Curenty;
  }


  /**
   * <pre>
   * 求A-B连线与x轴的方向角(度)
   * </pre>
   */
  public static double directionAngle(double Ax, double Ay, double Bx, double By) {

    double angle = 0d;
    double c;

    double ABx = Bx - Ax;
    double ABy = By - Ay;

    // When A equals B, ABpow is 0, c becomes 0/0 = NaN and the method returns NaN.
    double ABpow = Math.sqrt(Math.pow(ABx, 2) + Math.pow(ABy, 2));

    c = ABx / ABpow;

    angle = Math.acos(c); // 余弦 -》 反弧度

    // 180 / (π / angle) equals angle · 180 / π, converting radians to degrees.
    angle = 180 / (Math.PI / angle);

    // acos only spans 0–180, so the sign comes from ABy: A(0,0), B(0,−1) gives 90, then −90;
    // results lie in (−180, 180].
    if (ABy < 0) {
      angle = -angle;
    } else if ((ABy == 0) && (ABx < 0)) {
      angle = 180;
    }

    return angle;
  }



  /**
   * 获取两点之间的距离
   *
   * @param X1 X1
   * @param Y1 Y
   * @param X2 X2
   * @param Y2 T
   * @return d
   */
  public static double distance(double X1, double Y1, double X2, double Y2) {

    // Euclidean distance; the abs calls don't change the squares. (0,0) to (3,4) gives 5.
    return Math.sqrt(Math.abs((X2 - X1)) * Math.abs((X2 - X1))+ Math.abs((Y2 - Y1)) * Math.abs((Y2 - Y1)));

  }

  /**
   * ABC 三角形 根据边边边求A点角度
   *
   * @param a AB边
   * @param b AC边
   * @param c BC边
   * @return 角A的度
   */
  public static double triangleAngleA(double a, double b, double c) {
              // (a^2+b^2-c^2)/(2*a*b) 求出余弦
              double cosA = (a * a + b * b - c * c) / (2 * a * b);
      // 反弧度
              double angrad = Math.acos(cosA);
      // 角度
              double A = Math.toDegrees(angrad);
    // Law of cosines: sides 3, 4, 5 give cosA = 0 and A = 90; a zero side or lengths that cannot
    // form a triangle push cosA outside [−1, 1] or make it non-finite, and acos returns NaN.
    return A;
  }

  /**
   * Writes its results back into parameter and its PileDriver objects; a null parameter does
   * nothing.
   */
  public static void calculationParameters(PilingParameter parameter) {
    if (parameter != null) {
      for (PileDriver pileDriver : parameter.getMachines()) {
        // Each machine has its own try, so an exception on one machine leaves its stored values as
        // they were and the loop moves on to the next.
        try {
          // Length1 is point 1 to 2, Length2 point 2 to 3, Length3 point 3 to 1, all horizontal.
          double tmpa1a2Length = distance(pileDriver.getX1(), pileDriver.getY1(), pileDriver.getX2(), pileDriver.getY2());
          double tmpa2a3Length = distance(pileDriver.getX2(), pileDriver.getY2(), pileDriver.getX3(), pileDriver.getY3());
          double tmpa1a3Length = distance(pileDriver.getX3(), pileDriver.getY3(), pileDriver.getX1(), pileDriver.getY1());
          double tmpAngle = directionAngle(pileDriver.getX1(), pileDriver.getY1(), pileDriver.getX2(), pileDriver.getY2());
          // Example: a bearing 1→2 of −90 with A1 of 30 gives −120, and adding 360 stores 240.
          double direction = tmpAngle - pileDriver.getA1();
          if (direction < 0d) {
            direction += 360d;
          }
          pileDriver.setLength1(tmpa1a2Length);
          pileDriver.setLength2(tmpa2a3Length);
          pileDriver.setLength3(tmpa1a3Length);
          pileDriver.setDirection(direction);
          Log.d(TAG, pileDriver.toString());
        } catch (Exception e) {
          e.printStackTrace();
          Log.d(TAG, "calculationParameters() error " + e.getMessage());
        }
      }

      // 计算四参数
      KJZJZB yzd1_xyz = null;
      KJZJZB yzd2_xyz = null;
      DDZB yzd1_blh = null;
      DDZB yzd2_blh = null;
      try {
        // Only ids 1 and 2 are used; if several points share one of these ids, the last one read
        // wins.
        for (KnownPoint knownPoint : parameter.getPoints()) {
          Log.d(TAG, knownPoint.toString());
          if (knownPoint.getId() == 1) {
            yzd1_xyz = new KJZJZB(Double.parseDouble(knownPoint.getX()), Double.parseDouble(knownPoint.getY()), Double.parseDouble(knownPoint.getZ()));//XYZ
            yzd1_blh = new DDZB(Double.parseDouble(knownPoint.getB()), Double.parseDouble(knownPoint.getL()), Double.parseDouble(knownPoint.getH()));
          } else if (knownPoint.getId() == 2) {
            yzd2_xyz = new KJZJZB(Double.parseDouble(knownPoint.getX()), Double.parseDouble(knownPoint.getY()), Double.parseDouble(knownPoint.getZ()));//XYZ
            yzd2_blh = new DDZB(Double.parseDouble(knownPoint.getB()), Double.parseDouble(knownPoint.getL()), Double.parseDouble(knownPoint.getH()));
          }
        }
        DDZB ckz_blh = new DDZB(parameter.getRefenceB(), parameter.getRefenceL(), parameter.getRefenceH());//参考点BLH
        // Without both point pairs, T0, X0, Y0, Z0 and M0 keep their previous values.
        if (yzd1_xyz != null && yzd1_xyz != null && yzd1_blh != null && yzd2_blh != null) {
          FourPram fourPram = PNTrans.getFourPramByReference(yzd1_xyz, yzd1_blh, yzd2_xyz, yzd2_blh, ckz_blh);//设置四个参数
          parameter.setT0(fourPram.getT());
          parameter.setX0(fourPram.getX0());
          parameter.setY0(fourPram.getY0());
          parameter.setZ0(fourPram.getZ0());
          parameter.setM0(fourPram.getM());
          Log.d(TAG, "四参数计算成功" + fourPram.toString());
        } else {
          Log.e(TAG, "缺少已知点，无法计算四参数");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * workstation
   *
   * @param pilingParameters 桩
   * @param BT 坐标
   * @param BL 坐标
   * @param BH 坐标
   * @return 坐标
   * @throws Exception ex
   */
  public static Coordinate convertBlhToXyzForWorkStation(PilingParameter pilingParameters, String imei,
                                                         double BT, double BL, double BH,
                                                         double height,
                                                         double pitch, double roll, double heading) throws Exception {
    // Workstation variant with no pile geometry: x, y come from the reading itself, and z
    // subtracts only the height offset.
    long time_start = System.currentTimeMillis();
      Coordinate coordinate = new Coordinate();

      double h1t = 0.0;
      double h2t = 0.0;
      //桩机高程
      for (KnownPoint knownPoint : pilingParameters.getPoints()) {
          // h2t sums the known points' H and h1t their Z; hav below divides both by 3, giving mean
          // H minus mean Z when exactly three points exist, e.g. sums 30.6 and 0.6 give 10.0.
          h2t += Double.parseDouble(knownPoint.getH());
          h1t += Double.parseDouble(knownPoint.getZ());
          if(knownPoint.getId()==1){

          }
      }

      //三个基准点的平均高程差
      double hav = h2t / 3 - h1t / 3;
      //把经纬度转换成NEU  参考点:参数中的参考点
      double b = pilingParameters.getRefenceB();
      double l = pilingParameters.getRefenceL();
      double h = pilingParameters.getRefenceH();
      // The reference point comes from the parameters, as in the first pile-machine overload.
      NEU NEU_Ckz = NEUMath.llh2neu(BT, BL, BH, b, l, h);
      double N = NEU_Ckz.getN();
      double E = NEU_Ckz.getE();
      double U = NEU_Ckz.getU();
    //把桩机坐标从大地坐标转换为CKZ的xyz系
    KJZJZB zjxyz = NEUMath.neu2xyz_x2y(pilingParameters.getT0(), N, E, U, pilingParameters.getX0(), pilingParameters.getY0());
    coordinate.x = zjxyz.getX();
    coordinate.y = zjxyz.getY();
    // Example: BH 25.0 and hav 10.0 give z = 15.0.
    coordinate.z = BH - hav;

    //桩机信息
    for (PileDriver pileDriver : pilingParameters.getMachines()) {
      // Uses getMachineId and getMachineName rather than getId and getName; with no IMEI match,
      // id, imei and name keep Coordinate's defaults.
      if(pileDriver.getImei().equals(imei)) {
        coordinate.id = pileDriver.getMachineId();
        coordinate.imei = pileDriver.getImei();
        coordinate.name = pileDriver.getMachineName();
        break;
      }
    }

      double ASpitch = pitch;
      double ASroll = roll;
      double ASheading = heading;
      // Alength is only logged; singlePoint below receives height.
      double Alength = height + DEVICE_TOP;
      Log.d(TAG, "ASpitch = " + ASpitch  +  " ASroll="+ASroll + " ASheading=" +ASheading +" Alength=" +Alength );


      FourPram fourPram = new FourPram(pilingParameters.getX0(), pilingParameters.getY0(), pilingParameters.getZ0(), pilingParameters.getT0(), pilingParameters.getM0());
      // NEUA, computed with tilt and heading, is only logged and leaves the returned coordinate
      // unchanged.
      KJZJZB NEUA = ZJMath.singlePoint(fourPram, NEU_Ckz, height, ASpitch, ASroll, ASheading);
      Log.d(TAG, "x = " + coordinate.x  + " " + NEUA.getY());
      Log.d(TAG, "y = " + coordinate.y + " " + NEUA.getX());
      Log.d(TAG, "z = " + coordinate.z + " " + NEUA.getZ());
      Log.d(TAG, "convertBlhToXyzForWorkStation() cost " + (System.currentTimeMillis() - time_start) + "ms");
      return coordinate;
  }

  /**
   * 将大地坐标转成施工坐标
   *
   * @param pilingParameters 桩情况
   * @param hdb 坐标
   * @param hdl 坐标
   * @param hdh 坐标
   * @return 坐标
   * @throws Exception ex
   */
  public static Coordinate convertBlhToXyzForWorkStation(PilingParameter pilingParameters, String imei, double hdb, double hdl, double hdh) throws Exception {
    // Works like the overload above but has no tilt step. The NEU reference is the known point
    // with id 1, and machine id and name come from getId and getName.
    long time_start = System.currentTimeMillis();
    Coordinate coordinate = new Coordinate();
    double t = pilingParameters.getT0();
    double x0 = pilingParameters.getX0();
    double y0 = pilingParameters.getY0();
    KnownPoint fristKnownPoint = null;

    double h1t = 0.0;
    double h2t = 0.0;
    //桩机高程
    for (KnownPoint knownPoint : pilingParameters.getPoints()) {
      h2t += Double.parseDouble(knownPoint.getH());
      h1t += Double.parseDouble(knownPoint.getZ());
      // If no known point has id 1, fristKnownPoint stays null and getB below throws
      // NullPointerException to the caller; if several have id 1, the last one is used.
      if(knownPoint.getId()==1){
        fristKnownPoint = knownPoint;
      }
    }

    //三个基准点的平均高程差
    double hav = (h2t / 3 - h1t / 3);

    //把经纬度转换成NEU  参考点:桩机布控的第一个基准点
    double b = Double.parseDouble(fristKnownPoint.getB());
    double l = Double.parseDouble(fristKnownPoint.getL());
    double h = Double.parseDouble(fristKnownPoint.getH());
    NEUMath neuMath = new NEUMath();
    NEU NEU_Ckz = NEUMath.llh2neu(hdb, hdl, hdh, b, l, h);
    double N = NEU_Ckz.getN();
    double E = NEU_Ckz.getE();
    double U = NEU_Ckz.getU();
    //把桩机坐标从大地坐标转换为CKZ的xyz系
    KJZJZB zjxyz = NEUMath.neu2xyz_x2y(t, N, E, U, x0, y0);
    coordinate.x = zjxyz.getX();
    coordinate.y = zjxyz.getY();
    // Example: hdh 25.0 and hav 10.0 give z = 15.0.
    coordinate.z = hdh - hav;
    //桩机信息
    for (PileDriver pileDriver : pilingParameters.getMachines()) {
      if(pileDriver.getImei().equals(imei)) {
        coordinate.id = pileDriver.getId();
        coordinate.imei = pileDriver.getImei();
        coordinate.name = pileDriver.getName();
        break;
      }
    }
    Log.d(TAG, "convertBlhToXyzForWorkStation() cost " + (System.currentTimeMillis() - time_start) + "ms");
    return coordinate;
  }
  /**
   * 将大地坐标转成施工坐标
   *
   * @param pilingParameters 桩情况
   * @param B 坐标
   * @param L 坐标
   * @param H 坐标
   * @param angle 磁力计角度
   * @return 坐标
   * @throws Exception ex
   */
  public static Coordinate convertBlhToXyzForPileMachine(PilingParameter pilingParameters, String imei,
                                                         String B, String L, String H, String angle)
          throws Exception {
    // Follows the nine-argument overload without the tilt logging. It uses the known point with id
    // 1 as NEU reference and divides the height sums by 3 instead of by the point count.
    long time_start = System.currentTimeMillis();
    Coordinate coordinate = new Coordinate();
    double hdb =  Double.parseDouble(B);
    double hdl =  Double.parseDouble(L);
    double hdh =  Double.parseDouble(H);
    double currentAngle =  Double.parseDouble(angle);
    double t = pilingParameters.getT0();
    double x0 = pilingParameters.getX0();
    double y0 = pilingParameters.getY0();
    PileDriver currentPileDriver = null;
    for (PileDriver pileDriver : pilingParameters.getMachines()) {
      // With no IMEI match currentPileDriver stays null and getLength1 throws
      // NullPointerException.
      if(pileDriver.getImei().equals(imei)) {
        currentPileDriver = pileDriver;
        break;
      }
    }

    // 传感器A、S距离
    double AStoCS = currentPileDriver.getLength1();
    // R1
    double ZCtoASa = currentPileDriver .getLength2();
    // R2
    double ZCtoASb = currentPileDriver .getLength3();
    // 管长度
    double TtoZC = currentPileDriver .getLength4();
    currentPileDriver.getLength5();

    KnownPoint fristKnownPoint = null;

    double h1t = 0.0;
    double h2t = 0.0;
    //桩机高程
    for (KnownPoint knownPoint : pilingParameters.getPoints()) {
      h2t += Double.parseDouble(knownPoint.getH());
      h1t += Double.parseDouble(knownPoint.getZ());
      // A missing id-1 point leaves fristKnownPoint null, so getB below throws; with duplicates
      // the last one is used.
      if(knownPoint.getId()==1){
        fristKnownPoint = knownPoint;
      }
    }

    //三个基准点的平均高程差
    double hav = h2t / 3 - h1t / 3;

    //把经纬度转换成NEU  参考点:桩机布控的第一个基准点
    double b = Double.parseDouble(fristKnownPoint.getB());
    double l = Double.parseDouble(fristKnownPoint.getL());
    double h = Double.parseDouble(fristKnownPoint.getH());
    NEUMath neuMath = new NEUMath();
    NEU NEUzj = NEUMath.llh2neu(hdb, hdl, hdh, b, l, h);
    double N_zj = NEUzj.getN();
    double E_zj = NEUzj.getE();
    double U_zj = NEUzj.getU();

    Point pointA = new Point(E_zj, N_zj, U_zj);
    Triangle triangle = new Triangle();
    Point pointS = triangle.getS1(pointA, ZCtoASa, ZCtoASb, AStoCS, currentAngle);

    if (!Double.isNaN(currentPileDriver.getDirection())) {
      //有桩管根据桩管角度计算
      double degreeCurrent = blh2xyzForAngle(t, currentAngle);
      // Magnetometer angle minus T0 in degrees minus the machine direction, not wrapped.
      coordinate.angle = degreeCurrent - currentPileDriver.getDirection();
    } else {
      // 判断S1S2哪一个理想
      coordinate.angle =
          Triangle.getDirection(pointS, pointA, t, x0, y0, ZCtoASb, TtoZC);
    }

    // 中心点
    KJZJZB zjA =
        NEUMath.neu2xyz_x2y(
            t,
            pointS.getY(),
            pointS.getX(),
            pointS.getZ(),
            x0,
            y0);
    coordinate.x = zjA.getX();
    coordinate.y = zjA.getY();
    // Example: hdh 25.0, hav 10.0 and Length4 3.5 give z = 11.5.
    coordinate.z = hdh - hav - TtoZC;


    if (Double.isNaN(coordinate.angle)) {
      coordinate.angle = 0.0;
    }
    coordinate.id = currentPileDriver.getId();
    coordinate.imei = currentPileDriver.getImei();
    coordinate.name = currentPileDriver.getName();
    Log.d(TAG, "convertBlhToXyzForPileMachine() cost " + (System.currentTimeMillis() - time_start) + "ms");
    return coordinate;
  }
  
}
