package landerel.core;

import java.awt.image.BufferedImage;

/** 256-bin histograms and summary statistics. */
public class Histogram {
    public static final int R = 0, G = 1, B = 2, LUM = 3;

    /**
     * Indexed by R, G, B or LUM, then by value 0..255.
     */
    public final int[][] count = new int[4][256];
    public final double[] mean = new double[4];
    public final double[] median = new double[4];
    public final double[] std = new double[4];
    /**
     * Counts only sampled, non-transparent pixels.
     */
    public long total;

    /** Computes every channel from an image, sub-sampling very large inputs for speed. */
    public static Histogram compute(BufferedImage img) {
        Histogram h = new Histogram();
        int w = img.getWidth(), hgt = img.getHeight();
        // Keeps the sample near one million pixels. 4000x3000 gives step 3, about 1.33 million
        // samples.
        int step = Math.max(1, (int) Math.sqrt((double) w * hgt / 1_000_000.0));
        int[] px = Img.pixels(img);
        long n = 0;
        for (int y = 0; y < hgt; y += step) {
            for (int x = 0; x < w; x += step) {
                int c = px[y * w + x];
                // Fully transparent pixels are not counted.
                if (c >>> 24 == 0) continue;
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Rec. 709 luma weights
                int lum = (int) Math.round(0.2126 * r + 0.7152 * g + 0.0722 * b);
                h.count[R][r]++;
                h.count[G][g]++;
                h.count[B][b]++;
                h.count[LUM][lum]++;
                n++;
            }
        }
        h.total = n;
        if (n == 0) return h;
        for (int ch = 0; ch < 4; ch++) {
            double sum = 0;
            for (int i = 0; i < 256; i++) sum += (double) i * h.count[ch][i];
            h.mean[ch] = sum / n;
            double var = 0;
            for (int i = 0; i < 256; i++) var += (i - h.mean[ch]) * (i - h.mean[ch]) * h.count[ch][i];
            h.std[ch] = Math.sqrt(var / n);
            long acc = 0;
            for (int i = 0; i < 256; i++) {
                acc += h.count[ch][i];
                // First bin whose running total reaches half, rounded up: n = 1 gives 1, n = 3
                // gives 2 (the middle value).
                if (acc >= (n + 1) / 2) { h.median[ch] = i; break; }
            }
        }
        return h;
    }

    /** Largest single-bin count of a channel (at least 1). */
    public int maxCount(int ch) {
        // Starts at 1 so callers can divide by the result.
        int m = 1;
        for (int i = 0; i < 256; i++) m = Math.max(m, count[ch][i]);
        return m;
    }
}
