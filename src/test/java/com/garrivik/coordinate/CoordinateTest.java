/*
 * Checks the coordinate code against values the test works out for itself: geodetic to
 * earth-centred rectangular and back, a local north-east-up offset, the Gauss projection about
 * central meridian 117°, a three-point similarity transform, and the tilt correction of an antenna
 * pole. Each expected value comes from a formula: the ellipsoid radius, Simpson integration of the
 * meridian arc, a finite-difference conformality check, or explicit rotations.
 */
package com.garrivik.coordinate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Expected values come from the definitions (ellipsoid radii, rotation matrices, the meridian-arc
 * integral, conformality), worked out here without the code under test.
 */
public class CoordinateTest {
    /**
     * Semi-major axis in metres, shared by both flattenings used here.
     */
    private static final double A = 6378137.0;

    /** Prime-vertical radius N = a / sqrt(1 - e^2 sin^2 B) for the flattening 1/invF. */
    private static double primeVertical(double invF, double bDeg) {
        // e^2 = f(2 - f) follows from e^2 = (a^2 - b^2) / a^2 with b = a(1 - f).
        double f = 1 / invF, e2 = f * (2 - f), s = Math.sin(Math.toRadians(bDeg));
        return A / Math.sqrt(1 - e2 * s * s);
    }

    @Test
    public void geodeticToSpaceRectangularAndBack() {
        Transformer t = new Transformer();
        double invF = 298.2572236;
        // The last argument selects the angle format: 1 is plain degrees and 2 is packed ddd.mmss,
        // as the check at the end shows. At B = 0, L = 0 the normal points along x, so X = N + h =
        // a + 100 and Z = 0.
        KJZJZB equator = t.dd2kj(new DDZB(0, 0, 100), 1);
        assertEquals(A + 100, equator.getX(), 1e-6);
        assertEquals(0, equator.getZ(), 1e-6);
        // at the pole the point lies on the semi-minor axis b = a(1 - f)
        assertEquals(A * (1 - 1 / invF) + 5, t.dd2kj(new DDZB(90, 0, 5), 1).getZ(), 1e-6);

        double n = primeVertical(invF, 30), h = 50, e2 = (2 - 1 / invF) / invF;
        KJZJZB p = t.dd2kj(new DDZB(30, 120, h), 1);
        assertEquals((n + h) * Math.cos(Math.toRadians(30)) * Math.cos(Math.toRadians(120)), p.getX(), 1e-6);
        assertEquals((n + h) * Math.cos(Math.toRadians(30)) * Math.sin(Math.toRadians(120)), p.getY(), 1e-6);
        // Z = (N(1 - e^2) + h) sin B, and sin 30° = 0.5.
        assertEquals((n * (1 - e2) + h) * 0.5, p.getZ(), 1e-6);
        DDZB back = t.kj2dd(p, 1);
        assertEquals(30, back.getB(), 1e-10);
        assertEquals(120, back.getL(), 1e-10);
        // Height is held to 1e-5 m and the angles to 1e-10 degrees.
        assertEquals(h, back.getH(), 1e-5);
        // packed ddd.mmss input: 30°30' = 30.5°
        KJZJZB dms = t.dd2kj(new DDZB(30.3, 120.1530, h), 2);
        KJZJZB deg = t.dd2kj(new DDZB(30.5, 120.2583333333333, h), 1);
        assertEquals(deg.getX(), dms.getX(), 1e-4);
        assertEquals(deg.getZ(), dms.getZ(), 1e-4);
    }

    @Test
    public void llh2neuOfOffsetPoints() {
        double b0 = 30, l0 = 114, h0 = 20, dl = 0.01;
        // same latitude and height, dl further east: the chord of the parallel circle of radius r
        double r = (primeVertical(298.257223563, b0) + h0) * Math.cos(Math.toRadians(b0));
        double chord = 1 - Math.cos(Math.toRadians(dl));
        NEU east = PNTrans.llh2neu(b0, l0 + dl, h0, b0, l0, h0);
        assertEquals(r * Math.sin(Math.toRadians(dl)), east.getE(), 1e-6);
        assertEquals(r * chord * Math.sin(Math.toRadians(b0)), east.getN(), 1e-6);
        assertEquals(-r * chord * Math.cos(Math.toRadians(b0)), east.getU(), 1e-6);
        // A change of height alone falls entirely into U.
        NEU up = PNTrans.llh2neu(b0, l0, h0 + 10, b0, l0, h0);
        assertEquals(0, up.getE(), 1e-6);
        assertEquals(0, up.getN(), 1e-6);
        assertEquals(10, up.getU(), 1e-6);
    }

    private static double[] gauss(Transformer t, double b, double l) {
        // Height 0, central meridian 117°, plain degrees. The result gives y = 0 on the central
        // meridian, so no false easting is added.
        GSZB g = t.dd2gs(new DDZB(b, l, 0), 117, 1);
        return new double[]{g.getX(), g.getY()};
    }

    @Test
    public void gaussProjectionForwardAndBack() {
        Transformer t = new Transformer();
        double f = 1 / 298.2572236, e2 = f * (2 - f);
        // on the central meridian x is the meridian arc: integral of M = a(1-e^2)/W^3 (Simpson)
        int steps = 2000;
        double end = Math.toRadians(40), arc = 0;
        for (int i = 0; i <= steps; i++) {
            double s = Math.sin(end * i / steps);
            // Meridian radius M = a(1 - e^2) / W^3 with W^2 = 1 - e^2 sin^2 B.
            double m = A * (1 - e2) / Math.pow(1 - e2 * s * s, 1.5);
            arc += m * (i == 0 || i == steps ? 1 : i % 2 == 1 ? 4 : 2);
        }
        arc *= end / steps / 3;
        double[] c = gauss(t, 40, 117);
        assertEquals(arc, c[0], 1e-3);
        assertEquals(0, c[1], 1e-9);

        // 3° off the meridian the map is conformal: with dq = M/(N cos B) dB,
        // dx/dq = dy/dl and dx/dl = -dy/dq (Cauchy-Riemann, per radian)
        double b = 40, l = 120, hDeg = Math.toDegrees(1e-6);
        double[] bp = gauss(t, b + hDeg, l), bm = gauss(t, b - hDeg, l);
        double[] lp = gauss(t, b, l + hDeg), lm = gauss(t, b, l - hDeg);
        double s = Math.sin(Math.toRadians(b));
        double w2 = 1 - e2 * s * s;
        // M / (N cos B) reduces to (1 - e^2) / (W^2 cos B), because a and one factor W cancel.
        double dqdB = (1 - e2) / w2 / Math.cos(Math.toRadians(b)); // M / (N cos B)
        double dxdq = (bp[0] - bm[0]) / 2e-6 / dqdB, dydq = (bp[1] - bm[1]) / 2e-6 / dqdB;
        double dxdl = (lp[0] - lm[0]) / 2e-6, dydl = (lp[1] - lm[1]) / 2e-6;
        // Both Cauchy-Riemann pairs must agree to within 0.02.
        assertEquals(dydl, dxdq, 0.02);
        assertEquals(-dydq, dxdl, 0.02);

        double[] p = gauss(t, b, l);
        GSZB g = new GSZB();
        g.setX(p[0]);
        g.setY(p[1]);
        // Round trip: the point projected at B 40, L 120 must invert to both values within 1e-8
        // degrees.
        DDZB back = t.gs2dd(g, 117, 1);
        assertEquals(b, back.getB(), 1e-8);
        assertEquals(l, back.getL(), 1e-8);
    }

    /** rotation about z by 30° followed by rotation about x by 10° */
    private static double[] similar(double[] p) {
        double cz = Math.cos(Math.toRadians(30)), sz = Math.sin(Math.toRadians(30));
        double cx = Math.cos(Math.toRadians(10)), sx = Math.sin(Math.toRadians(10));
        // The z rotation by 30° comes first, then the x rotation by 10°, then scaling by 1.25 and
        // the shift.
        double x = cz * p[0] - sz * p[1], y = sz * p[0] + cz * p[1], z = p[2];
        double[] r = {x, cx * y - sx * z, sx * y + cx * z};
        double[] shift = {2500000, 500000, 40};
        for (int i = 0; i < 3; i++) {
            r[i] = 1.25 * r[i] + shift[i];
        }
        return r;
    }

    @Test
    public void threePointSimilarityTransform() throws Exception {
        double[][] source = {{10, 20, 3}, {40, 25, 5}, {22, 60, 1}};
        double[][] target = {similar(source[0]), similar(source[1]), similar(source[2])};
        // The targets are exact images of the sources, so the fitted scale, shift and rotation
        // must match and the residual must be 0.
        Parameter rs = Conversion.js(source, target);
        assertEquals(1.25, rs.getScaleFactor(), 1e-9);
        assertEquals(2500000, rs.getX(), 1e-3);
        assertEquals(500000, rs.getY(), 1e-3);
        assertEquals(40, rs.getZ(), 1e-3);
        assertEquals(0, rs.getpResidual(), 1e-3);
        double[][] rot = rs.getRotations();
        assertEquals(Math.cos(Math.toRadians(30)), rot[0][0], 1e-8);
        // Row 2 of Rx·Rz is (sin10 sin30, sin10 cos30, cos10), and row 0 starts with cos30.
        assertEquals(Math.sin(Math.toRadians(10)) * Math.sin(Math.toRadians(30)), rot[2][0], 1e-8);
        double[] fourth = {-7, 13, 9};
        double[] expected = similar(fourth);
        // The arrays are passed target first, then source. A fourth point must land where the same
        // similarity sends it, within 2 mm.
        Point p = Conversion.getTargetPoint(new Point(fourth), target, source);
        assertEquals(expected[0], p.getX(), 2e-3);
        assertEquals(expected[1], p.getY(), 2e-3);
        assertEquals(expected[2], p.getZ(), 2e-3);
    }

    @Test
    public void tiltCorrectionOfAntennaPoint() {
        // identity parameters: x = north, y = east, z = up
        FourPram identity = new FourPram(0, 0, 0, 0, 0);
        NEU antenna = new NEU(1, 2, 3);
        // With no tilt the tip is straight below the antenna, so height 3 drops by the pole length
        // 2 to 1, whatever the heading.
        KJZJZB upright = ZJMath.singlePoint(identity, antenna, 2, 0, 0, 75);
        assertEquals(2, upright.getX(), 1e-9);
        assertEquals(1, upright.getY(), 1e-9);
        assertEquals(1, upright.getZ(), 1e-9);
        // pitch alone moves the tip 2·sin 30° = 1 along the heading (60°) and lifts it to 2·cos 30°
        KJZJZB pitched = ZJMath.singlePoint(identity, antenna, 2, 30, 0, 60);
        // The horizontal offset 2·sin30° = 1 splits along heading 60° into 1·cos60° = 0.5 and
        // 1·sin60° = √3/2, and height drops by 2·cos30° = √3.
        assertEquals(2 + 0.5, pitched.getX(), 1e-9);
        assertEquals(1 + Math.sqrt(3) / 2, pitched.getY(), 1e-9);
        assertEquals(3 - Math.sqrt(3), pitched.getZ(), 1e-9);
        // pitch and roll: the pole keeps its length, its drop is L·cos(pitch)·cos(roll)
        KJZJZB tilted = ZJMath.singlePoint(identity, antenna, 2, 20, -15, 200);
        // Rather than fix a sign convention for roll, this case checks the invariants: the offset
        // keeps length 2, and its vertical part is -2·cos20°·cos15°.
        double dn = tilted.getX() - 2, de = tilted.getY() - 1, du = tilted.getZ() - 3;
        assertEquals(2, Math.sqrt(dn * dn + de * de + du * du), 1e-9);
        assertEquals(-2 * Math.cos(Math.toRadians(20)) * Math.cos(Math.toRadians(15)), du, 1e-9);
    }
}
