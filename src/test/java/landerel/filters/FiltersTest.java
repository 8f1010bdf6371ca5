/*
 * Tests Filters.apply over every filter from Filters.all: unknown or null ids and zero or NaN
 * strength give an unchanged copy, a null source gives null, fractional strength blends linearly
 * with the original, and each listed filter changes some pixel while keeping every alpha byte.
 */
package landerel.filters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import landerel.core.Img;

class FiltersTest {

    /** 32×24 渐变，左上角一个半透明像素。 */
    private static BufferedImage image() {
        int[] px = new int[32 * 24];
        for (int i = 0; i < px.length; i++) {
            int x = i % 32, y = i / 32;
            // R = x × 8 (at most 248), G = y × 10 (at most 230), B = (x + y) × 4 (at most 216), so
            // no channel spills into the next; the colours are all distinct.
            px[i] = 0xFF000000 | (x * 8 << 16) | (y * 10 << 8) | ((x + y) * 4);
        }
        px[0] = 0x80406080;
        return Img.fromPixels(32, 24, px);
    }

    @Test void unknownIdAndZeroOrNaNStrengthLeaveACopy() {
        BufferedImage src = image();
        int[] px = Img.pixels(src);
        for (BufferedImage out : new BufferedImage[] { Filters.apply("nope", src, 1), Filters.apply(null, src, 1),
                Filters.apply("bw", src, 0), Filters.apply("bw", src, Double.NaN) }) {
            assertNotSame(src, out);
            assertArrayEquals(px, Img.pixels(out));
        }
        assertNull(Filters.apply("bw", null, 1));
    }

    @Test void partialStrengthBlendsWithTheOriginal() {
        BufferedImage src = image();
        int[] a = Img.pixels(src), full = Img.pixels(Filters.apply("xray", src, 1));
        int[] quarter = Img.pixels(Filters.apply("xray", src, 0.25));
        // Strength 7 gives the same result as 1, so values above 1 act as full strength.
        assertArrayEquals(full, Img.pixels(Filters.apply("xray", src, 7)));
        for (int i = 0; i < a.length; i++) {
            assertEquals(a[i] >>> 24, quarter[i] >>> 24);
            for (int s = 0; s < 24; s += 8) {
                // Quarter strength is 75% original plus 25% full filter per channel, within 1 for
                // rounding: 200 and 100 give 175.
                double mix = ((a[i] >> s) & 0xFF) * 0.75 + ((full[i] >> s) & 0xFF) * 0.25;
                assertEquals(mix, (quarter[i] >> s) & 0xFF, 1.0);
            }
        }
    }

    @Test void everyListedFilterChangesPixelsAndKeepsAlpha() {
        BufferedImage src = image();
        int[] a = Img.pixels(src);
        Set<String> ids = new HashSet<>();
        for (Filters.Def d : Filters.all()) {
            // Ids must be unique, and exactly 18 filters are expected, so adding one means
            // updating the count.
            assertTrue(ids.add(d.id), d.id);
            int[] out = Img.pixels(Filters.apply(d.id, src, 1));
            assertFalse(Arrays.equals(a, out), d.id);
            for (int i = 0; i < a.length; i++) assertEquals(a[i] >>> 24, out[i] >>> 24, d.id);
        }
        assertEquals(18, ids.size());
    }
}
