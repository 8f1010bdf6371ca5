/*
 * Checks that marks passed to GrabCut.alpha beat the rectangle: the point in the first list,
 * outside the box, comes back 255, the point in the second list, inside the red square, comes back
 * 0, and an unmarked pixel far outside the box stays 0.
 */
package landerel.grabcut;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class GrabCutTest {

    /** 100×100 灰绿底，中间 30..69 一块红。 */
    private static BufferedImage scene() {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 100; x++) {
                boolean red = x >= 30 && x < 70 && y >= 30 && y < 70;
                // Adds 0..8 to the blue byte of the grey-green background; 0x6A + 8 stays below
                // 0x100, so nothing carries into green.
                img.setRGB(x, y, red ? 0xFFD02020 : 0xFF60806A + ((x * 7 + y * 3) % 9));
            }
        return img;
    }

    @Test void marksOverrideTheBox() {
        int[] a = GrabCut.alpha(scene(), new Rectangle(20, 20, 60, 60),
                List.of(new Point(5, 5)), List.of(new Point(50, 50)), 3);
        // The result is indexed y × 100 + x.
        assertEquals(0, a[50 * 100 + 50]);
        assertEquals(255, a[5 * 100 + 5]);
        assertEquals(0, a[90 * 100 + 90]);
    }
}
