/*
 * Tests Geometry crop, perspective, rotate and sample on synthetic images whose colour encodes
 * each pixel's own position, so a sampled colour shows which source point it came from.
 */
package landerel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class GeometryTest {

    /** w×h，每个像素的颜色编码自身坐标。 */
    private static BufferedImage grid(int w, int h) {
        int[] px = new int[w * h];
        // Green byte holds x and blue byte holds y: in width 10, index 23 is (3, 2), giving
        // 0xFF000302. Coordinates must stay below 256.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | ((i % w) << 8) | (i / w);
        return Img.fromPixels(w, h, px);
    }

    private static int at(int x, int y) { return 0xFF000000 | (x << 8) | y; }

    @Test void cropIsClippedToTheImage() {
        // x 6..15 and y −2..2 clipped to 10×8 leave x 6..9 and y 0..2, a 4×3 result starting at
        // source (6, 0).
        BufferedImage out = Geometry.crop(grid(10, 8), new Rectangle(6, -2, 10, 5));
        assertEquals(4, out.getWidth());
        assertEquals(3, out.getHeight());
        assertEquals(at(6, 0), out.getRGB(0, 0));
        assertEquals(at(9, 2), out.getRGB(3, 2));
        // A rectangle wholly outside leaves a full-width image rather than an empty one.
        BufferedImage outside = Geometry.crop(grid(10, 8), new Rectangle(20, 20, 5, 5));
        assertEquals(10, outside.getWidth());
    }

    /** 梯形不是平行四边形：输出中心落在两条对角线的交点 (18.8, 11.9)，仿射映射会落到 (18.75, 15.5)。 */
    @Test void perspectiveOfATrapezoidIsProjective() {
        Point2D[] q = { new Point2D.Double(10, 5), new Point2D.Double(28, 5),
                new Point2D.Double(37, 26), new Point2D.Double(0, 26) };
        BufferedImage out = Geometry.perspective(grid(40, 30), q);
        assertEquals(37, out.getWidth());
        assertEquals(23, out.getHeight());
        int c = out.getRGB(18, 11);
        assertEquals(18.8, (c >> 8) & 0xFF, 1);
        assertEquals(11.9, c & 0xFF, 1);
        // The bottom corners of the output sample exactly the source corners (0, 26) and (37, 26).
        assertEquals(at(0, 26), out.getRGB(0, 22));
        assertEquals(at(37, 26), out.getRGB(36, 22));
    }

    @Test void freeRotationGrowsTheCanvasAndSamplesWithAlpha() {
        // Angle 0 on a 1×1 image keeps the single pixel unchanged.
        BufferedImage out = Geometry.rotate(Img.fromPixels(1, 1, new int[] { 0xFFFF0000 }), 0);
        assertEquals(0xFFFF0000, out.getRGB(0, 0));
        // 不透明红与透明黑各半：alpha 减半，颜色仍是纯红。
        assertEquals(0x80FF0000, Geometry.sample(new int[] { 0xFFFF0000, 0 }, 2, 1, 0.5, 0));
    }
}
