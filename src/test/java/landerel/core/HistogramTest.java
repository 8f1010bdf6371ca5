/*
 * Checks Histogram.compute against hand-worked statistics, and that pixels with zero alpha are
 * left out of every count and statistic.
 */
package landerel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HistogramTest {

    @Test void statsOfAKnownImage() {
        Histogram h = Histogram.compute(Img.fromPixels(4, 1,
                new int[] { 0xFF000000, 0xFF646464, 0xFF646464, 0xFFC80000 }));
        assertEquals(4, h.total);
        // G values are 0, 100, 100, 0; R values are 0, 100, 100, 200, mean 100, squared deviations
        // summing to 20000, divided by n = 4 rather than n − 1.
        assertEquals(2, h.count[Histogram.G][100]);
        assertEquals(100, h.mean[Histogram.R], 1e-9);
        assertEquals(100, h.median[Histogram.R]);
        assertEquals(Math.sqrt(20000 / 4.0), h.std[Histogram.R], 1e-9);
        // 明度 0、43（0.2126 × 200）、100、100：中位数取累计首次达到 n/2 的档。
        assertEquals(1, h.count[Histogram.LUM][43]);
        assertEquals(43, h.median[Histogram.LUM]);
    }

    @Test void transparentPixelsAreNotCounted() {
        Histogram h = Histogram.compute(Img.fromPixels(3, 1, new int[] { 0x00FFFFFF, 0xFF0A0A0A, 0x00000000 }));
        // Only the opaque pixel counts; the transparent white adds nothing to bin 255.
        assertEquals(1, h.total);
        assertEquals(10, h.mean[Histogram.B], 1e-9);
        assertEquals(0, h.count[Histogram.B][255]);
        // An image with no counted pixels gives a mean of 0.
        assertEquals(0, Histogram.compute(Img.fromPixels(1, 1, new int[] { 0 })).mean[Histogram.LUM]);
    }
}
