/*
 * Unit tests for Curves that read its 256-entry lookup tables directly: presets, identity
 * detection, the order in which the master and per-channel tables combine, and how tables extend
 * and clamp when points are sparse or the spline overshoots. apply is checked on single pixels
 * where alpha handling matters.
 */
package landerel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class CurvesTest {

    /**
     * Maps each of 0..255 to itself; used to prove a preset leaves R, G and B untouched.
     */
    private static int[] identity() {
        int[] l = new int[256];
        for (int i = 0; i < 256; i++) l[i] = i;
        return l;
    }

    @Test void presetsShapeOnlyTheMasterCurve() {
        // One {input, expected master output} pair per entry of PRESET_NAMES, in that order, so
        // adding or reordering presets means editing this array in step.
        int[][] expect = { { 128, 128 }, { 128, 160 }, { 128, 96 }, { 64, 48 }, { 192, 224 }, { 0, 32 } };
        for (int i = 0; i < Curves.PRESET_NAMES.length; i++) {
            Curves c = Curves.preset(Curves.PRESET_NAMES[i]);
            assertEquals(expect[i][1], c.lut(Curves.RGB)[expect[i][0]], Curves.PRESET_NAMES[i]);
            for (int ch = Curves.R; ch <= Curves.B; ch++) assertArrayEquals(identity(), c.lut(ch));
        }
        assertEquals(232, Curves.preset("褪色").lut(Curves.RGB)[255]);
        // An unknown preset name yields an identity curve rather than failing.
        assertTrue(Curves.preset("不存在").isIdentity());
    }

    @Test void identityIsJudgedByTheTables() {
        Curves c = new Curves();
        assertTrue(c.isIdentity());
        // Points are given out of order but all lie on the diagonal, and the result is still
        // identity.
        c.setPoints(Curves.G, List.of(new Point(255, 255), new Point(85, 85), new Point(170, 170), new Point(0, 0)));
        assertTrue(c.isIdentity());
        BufferedImage img = Img.fromPixels(1, 1, new int[] { 0x80123456 });
        BufferedImage out = c.apply(img);
        // apply returns a new image even when nothing changes, with alpha 0x80 intact.
        assertNotSame(img, out);
        assertEquals(0x80123456, out.getRGB(0, 0));
        // Editing a returned point in place makes the curve non-identity, so points gives the live
        // list.
        c.points(Curves.G).get(1).y = 140;
        assertFalse(c.isIdentity());
    }

    @Test void masterCurveRunsBeforeTheChannelCurve() {
        Curves c = Curves.preset("提亮");
        c.setPoints(Curves.R, List.of(new Point(0, 255), new Point(255, 0)));
        int[][] lut = c.combinedLuts();
        // Worked case: the master preset maps 128 to 160, then the inverting R curve gives 255 −
        // 160 = 95; G has only the master and gives 160. The pixel below reads back 0x5F, 0xA0,
        // 0xA0 with alpha 0x40.
        assertEquals(255 - 160, lut[0][128]);
        assertEquals(160, lut[1][128]);
        // alpha 原样保留，颜色按复合表映射
        assertEquals(0x405FA0A0, c.apply(Img.fromPixels(1, 1, new int[] { 0x40808080 })).getRGB(0, 0));
    }

    @Test void missingEndsExtendFlatAndOvershootIsClamped() {
        Curves c = new Curves();
        c.setPoints(Curves.R, List.of(new Point(64, 100), new Point(192, 200)));
        int[] l = c.lut(Curves.R);
        // Below the first point and above the last, the table holds the end points' values.
        assertEquals(100, l[0]);
        assertEquals(200, l[255]);
        // 平段后陡升：样条在平段里下冲到 0 以下、在陡升后上冲过 255，都被截住。
        c.setPoints(Curves.B, List.of(new Point(0, 0), new Point(100, 0), new Point(150, 255), new Point(255, 255)));
        l = c.lut(Curves.B);
        // 70 lies inside the flat run 0..100 and 180 inside the flat run 150..255.
        assertEquals(0, l[70]);
        assertEquals(255, l[180]);
    }
}
