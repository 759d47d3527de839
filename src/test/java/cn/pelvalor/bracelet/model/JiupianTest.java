/*
 * Checks that jiupian.transform moves a point inside China by a few hundred metres and that
 * gcj02Decrypt nearly undoes it, while points outside are left unchanged.
 */
package cn.pelvalor.bracelet.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JiupianTest {
    @Test
    public void transformShiftsAPointInChinaAndDecryptBringsItBack() {
        double[] out = new double[2];
        assertSame(out, jiupian.transform(30.2741, 120.1551, out));
        // Converts the shift to metres at about 111320 m per degree, scaling longitude by
        // cos(latitude). A result between 100 and 1000 m passes.
        double metres = Math.hypot((out[0] - 30.2741) * 111320, (out[1] - 120.1551) * 111320 * Math.cos(Math.toRadians(30.27)));
        assertTrue(metres > 100 && metres < 1000);
        double[] back = new double[2];
        jiupian.gcj02Decrypt(out[0], out[1], back);
        // A single inverse step is approximate; 3e-5 degrees is about 3 m of latitude.
        assertEquals(30.2741, back[0], 3e-5); // one step back: within about 3 m
        assertEquals(120.1551, back[1], 3e-5);
    }

    @Test
    public void pointsOutsideChinaAndInsideTheCutOutAreLeftAlone() {
        // The first point lies outside China and the second falls in the excluded area. Both must
        // come back exactly, with zero tolerance, from either direction.
        for (double[] p : new double[][]{{48.8566, 2.3522}, {25.0330, 121.5654}}) {
            assertArrayEquals(p, jiupian.transform(p[0], p[1], new double[2]), 0);
            double[] back = new double[2];
            jiupian.gcj02Decrypt(p[0], p[1], back);
            assertArrayEquals(p, back, 0);
        }
    }
}
