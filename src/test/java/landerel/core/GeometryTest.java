package landerel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class GeometryTest {

    /** w×h，每个像素的颜色编码自身坐标。 */
    private static BufferedImage grid(int w, int h) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | ((i % w) << 8) | (i / w);
        return Img.fromPixels(w, h, px);
    }

    private static int at(int x, int y) { return 0xFF000000 | (x << 8) | y; }

    @Test void rotate90MapsCornersBothWays() {
        BufferedImage cw = Geometry.rotate90(grid(3, 2), true);
        assertEquals(2, cw.getWidth());
        assertEquals(3, cw.getHeight());
        assertArrayEquals(new int[] { at(0, 1), at(0, 0), at(1, 1), at(1, 0), at(2, 1), at(2, 0) }, Img.pixels(cw));
        BufferedImage ccw = Geometry.rotate90(grid(3, 2), false);
        assertArrayEquals(new int[] { at(2, 0), at(2, 1), at(1, 0), at(1, 1), at(0, 0), at(0, 1) }, Img.pixels(ccw));
    }

    @Test void cropIsClippedToTheImage() {
        BufferedImage out = Geometry.crop(grid(10, 8), new Rectangle(6, -2, 10, 5));
        assertEquals(4, out.getWidth());
        assertEquals(3, out.getHeight());
        assertEquals(at(6, 0), out.getRGB(0, 0));
        assertEquals(at(9, 2), out.getRGB(3, 2));
        BufferedImage outside = Geometry.crop(grid(10, 8), new Rectangle(20, 20, 5, 5));
        assertEquals(10, outside.getWidth());
    }

    @Test void perspectiveOfAnAxisAlignedRectangleCutsItOut() {
        Point2D[] q = { new Point2D.Double(10, 5), new Point2D.Double(30, 5),
                new Point2D.Double(30, 20), new Point2D.Double(10, 20) };
        BufferedImage out = Geometry.perspective(grid(40, 30), q);
        assertEquals(20, out.getWidth());
        assertEquals(15, out.getHeight());
        assertEquals(at(10, 5), out.getRGB(0, 0));
        assertEquals(at(30, 5), out.getRGB(19, 0));
        assertEquals(at(30, 20), out.getRGB(19, 14));
        assertEquals(at(10, 20), out.getRGB(0, 14));
    }

    @Test void freeRotationGrowsTheCanvasAndSamplesWithAlpha() {
        BufferedImage out = Geometry.rotate(Img.fromPixels(1, 1, new int[] { 0xFFFF0000 }), 0);
        assertEquals(0xFFFF0000, out.getRGB(0, 0));
        BufferedImage r45 = Geometry.rotate(grid(100, 100), 45);
        assertEquals(142, r45.getWidth());
        assertEquals(0, r45.getRGB(0, 0) >>> 24);
        // 不透明红与透明黑各半：alpha 减半，颜色仍是纯红。
        assertEquals(0x80FF0000, Geometry.sample(new int[] { 0xFFFF0000, 0 }, 2, 1, 0.5, 0));
    }
}
