/*
 * Checks PilingUtils against coordinates the test computes on its own. setUp turns three known
 * points into grid coordinates with ecef, neu and grid, then passes them, a pile driver and a work
 * station through PilingParameter.parseJSON, and runs calculationParameters before any conversion
 * is asked for. The tests compare the fitted rotation, a converted work-station fix, the pile
 * driver's lengths and direction, a pile-centre fix and the deviation helpers with these values
 * plus the offsets set in setUp.
 */
package com.garrivik.utils;

import static org.junit.Assert.assertEquals;

import com.garrivik.bean.Coordinate;
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.PilingParameter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Known points are laid out on a site grid turned by T = 5° from north/east; point 3 is measured
 * 0.4° off that, so the fitted rotation is the mean of the two: 5.2°. Local north/east/up offsets
 * are worked out here from the ellipsoid definitions (WGS-84).
 */
@RunWith(RobolectricTestRunner.class)
public class PilingUtilsTest {
    /**
     * Known point 1, stored both as latitude/longitude/height (B0, L0, H0) and as grid x/y/z (X1,
     * Y1, Z1). It is the origin of neu and the anchor of grid.
     */
    private static final double B0 = 30, L0 = 114, H0 = 20, X1 = 3000, Y1 = 5000, Z1 = 12;
    /**
     * The rotation the fit must return, in radians: 5.2°, between the 5° used for points 1 and 2
     * and the 5.4° used for point 3.
     */
    private static final double T = Math.toRadians(5.2);
    private static final String IMEI = "862000000000001";
    private PilingParameter parameter;

    /**
     * Converts latitude and longitude in degrees, and height in metres, to earth-centred x/y/z on
     * the WGS-84 ellipsoid.
     */
    private static double[] ecef(double b, double l, double h) {
        double f = 1 / 298.257223563, e2 = f * (2 - f);
        b = Math.toRadians(b);
        l = Math.toRadians(l);
        // The prime-vertical radius N = a / √(1 − e² sin² b), with a = 6378137 m and e² = f(2 −
        // f).
        double n = 6378137.0 / Math.sqrt(1 - e2 * Math.sin(b) * Math.sin(b));
        return new double[]{(n + h) * Math.cos(b) * Math.cos(l), (n + h) * Math.cos(b) * Math.sin(l),
                (n * (1 - e2) + h) * Math.sin(b)};
    }

    /** {north, east, up} of (b, l, h) seen from known point 1 */
    private static double[] neu(double b, double l, double h) {
        // Rotates the earth-centred difference from known point 1 into north, east and up at
        // B0/L0. It returns north first, because grid takes its x from north.
        double[] p = ecef(b, l, h), o = ecef(B0, L0, H0);
        double dx = p[0] - o[0], dy = p[1] - o[1], dz = p[2] - o[2];
        double sb = Math.sin(Math.toRadians(B0)), cb = Math.cos(Math.toRadians(B0));
        double sl = Math.sin(Math.toRadians(L0)), cl = Math.cos(Math.toRadians(L0));
        return new double[]{-sb * cl * dx - sb * sl * dy + cb * dz, -sl * dx + cl * dy,
                cb * cl * dx + cb * sl * dy + sb * dz};
    }

    /** site grid {x, y, z} of (b, l, h) on a grid turned by t */
    private static double[] grid(double b, double l, double h, double t) {
        double[] v = neu(b, l, h);
        // The north/east offset is turned by t and added to point 1's grid position. x grows
        // northward and y eastward; height is only shifted.
        return new double[]{X1 + v[0] * Math.cos(t) + v[1] * Math.sin(t),
                Y1 - v[0] * Math.sin(t) + v[1] * Math.cos(t), Z1 + v[2]};
    }

    /**
     * Builds one known-point JSON object, with every coordinate as a string and the grid values
     * computed from the given rotation t.
     */
    private static JSONObject point(int id, double b, double l, double h, double t) throws Exception {
        double[] g = grid(b, l, h, t);
        return new JSONObject().put("id", id).put("name", "P" + id).put("b", String.valueOf(b))
                .put("l", String.valueOf(l)).put("h", String.valueOf(h)).put("x", String.valueOf(g[0]))
                .put("y", String.valueOf(g[1])).put("z", String.valueOf(g[2]));
    }

    @Before
    public void setUp() throws Exception {
        // Points 1 and 2 lie on a 5° grid and point 3 on a 5.4° grid, so the fit cannot match
        // every point exactly.
        double t2 = Math.toRadians(5), t3 = Math.toRadians(5.4);
        JSONArray points = new JSONArray().put(point(1, B0, L0, H0, t2))
                .put(point(2, 30.002, 114.001, 21, t2)).put(point(3, 29.999, 114.002, 19, t3));
        // a pile driver calibrated with antenna A0, direction point B0 (grid azimuth 90°) and the
        // pile centre C0 3 m along azimuth 0°, 2 m lower
        JSONObject machine = new JSONObject().put("id", "9").put("name", "PD-1").put("imei", IMEI)
                .put("machineId", "m1").put("machineName", "WS-1").put("tiltSet", 0).put("height1", "1.5")
                .put("height2", "8").put("pitch", "0").put("roll", "0").put("heading", "0")
                .put("x1", 3100).put("y1", 5100).put("z1", 15).put("x2", 3100).put("y2", 5110).put("z2", 15)
                .put("x3", 3103).put("y3", 5100).put("z3", 13).put("a1", 100).put("a2", 0).put("a3", 0);
        JSONObject station = new JSONObject().put("id", "m2").put("name", "WS-2").put("imei", "862000000000002")
                .put("tiltSet", 0);
        // The offsetX0/Y0/Z0 values (0.5, −0.25, 0.1) are added to every converted coordinate. The
        // tests therefore add them to their own grid values.
        JSONObject result = new JSONObject().put("points", points).put("machines", new JSONArray().put(machine))
                .put("workStations", new JSONArray().put(station)).put("tiltSet", 0).put("declination", 0)
                .put("offsetX0", 0.5).put("offsetY0", -0.25).put("offsetZ0", 0.1)
                .put("refenceB", B0).put("refenceL", L0).put("refenceH", H0);
        parameter = PilingParameter.parseJSON(result);
        // The fitted rotation and the pile driver's lengths and direction are read after this
        // call, so it must come before any test.
        PilingUtils.calculationParameters(parameter);
    }

    @Test
    public void fourParametersFromThreeKnownPointsMapAFourthPoint() throws Exception {
        assertEquals(T, parameter.getT0(), 1e-9);
        double b = 30.0015, l = 113.9985, h = 23;
        double[] expected = grid(b, l, h, T);
        // The zero tilt and heading arguments make this a plain conversion. The returned
        // Coordinate carries the id of the work station matching the imei, "m2".
        Coordinate c = PilingUtils.convertBlhToXyzForWorkStation(parameter, "862000000000002", b, l, h, 0, 0, 0, 0);
        assertEquals(expected[0] + 0.5, c.x, 1e-6);
        assertEquals(expected[1] - 0.25, c.y, 1e-6);
        assertEquals(expected[2] + 0.1, c.z, 1e-6);
        assertEquals("m2", c.id);
    }

    @Test
    public void pileDriverParametersAndDeviation() throws Exception {
        PileDriver pd = parameter.getMachines().get(0);
        // All three lengths are horizontal. Length2 from B0 to C0 is √(3² + 10²) = √109, even
        // though the points also differ by 2 m in height. Length3 from A0 to C0 is 3.
        assertEquals(10, pd.getLength1(), 1e-9);
        assertEquals(Math.sqrt(109), pd.getLength2(), 1e-9);
        assertEquals(3, pd.getLength3(), 1e-9);
        // A0→B0 lies along grid azimuth 90°, less a1 = 100°, wrapped: 350°
        assertEquals(350, pd.getDirection(), 1e-9);

        // turned 90° clockwise: A→B now points along grid azimuth 180° (true bearing 180° + T), so
        // the pile centre lies 3 m along azimuth 90° from the antenna and 1.5 + 0.0984545 m below it
        double b = 30.001, l = 114.0005, h = 25;
        double[] a = grid(b, l, h, T);
        // The heading is passed as a true bearing, so T is added to the 180° grid azimuth.
        String heading = String.valueOf(180 + Math.toDegrees(T));
        Coordinate c = PilingUtils.convertBlhToXyzForPileMachine(parameter, IMEI, String.valueOf(b),
                String.valueOf(l), String.valueOf(h), heading, 0, 0, 0);
        assertEquals(a[0] + 0.5, c.x, 1e-6);
        // The centre moves 3 m east (+y) of the antenna, with no change in x. The offsets are
        // added as in the first test.
        assertEquals(a[1] + 3 - 0.25, c.y, 1e-6);
        assertEquals(a[2] - 1.5984545 + 0.1, c.z, 1e-6);
        // The expected angle is the grid heading minus the calibrated direction: 180 − 350 = −170,
        // with no wrap.
        assertEquals(180 - 350, c.angle, 1e-6);

        // deviation from the design pile (x + 0.03, y - 0.04): 5 cm, seen along azimuth 126.87°
        double px = c.x + 0.03, py = c.y - 0.04;
        assertEquals(0.05, PilingUtils.distance(px, py, c.x, c.y), 1e-9);
        // From the design pile to the centre, Δx = −0.03 and Δy = +0.04. The expected angle is
        // atan2(Δy, Δx), about 126.87°.
        assertEquals(Math.toDegrees(Math.atan2(0.04, -0.03)), PilingUtils.directionAngle(px, py, c.x, c.y), 1e-6);
    }
}
