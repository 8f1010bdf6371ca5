/*
 * Shared pixel helpers for the package. They convert between BufferedImage and packed row-major
 * ARGB int arrays, copy, resize, blur, clamp and pack channels. Each method that builds an image
 * returns a fresh TYPE_INT_ARGB one. gaussianBlur stacks three boxBlur calls, and each of those
 * runs blurPass horizontally into a temporary array and then vertically into the result.
 */
package landerel.core;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/** Small helpers shared across the library: pixel access, resizing, blurring and clamping. */
public final class Img {
    private Img() {}

    /** Deep copy of an image to a fresh ARGB buffer. */
    public static BufferedImage copy(BufferedImage src) {
        // Null passes straight through. Drawing onto a new ARGB canvas converts any source type to
        // the packed ARGB layout.
        if (src == null) return null;
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    /** Packed ARGB pixel array (length w*h), row major. */
    public static int[] pixels(BufferedImage img) {
        // getRGB returns default sRGB ARGB values whatever the image's own type, in a newly
        // allocated array because none is passed in.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /** Builds a new ARGB image from a packed ARGB pixel array. */
    public static BufferedImage fromPixels(int w, int h, int[] px) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // px must hold at least w*h values laid out with a row stride of w.
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    /** Returns a copy scaled so its longest side equals maxSize (no upscaling). */
    public static BufferedImage downscale(BufferedImage src, int maxSize) {
        int w = src.getWidth(), h = src.getHeight();
        int longest = Math.max(w, h);
        // Images already within the limit are only copied. For example, 4000x3000 with maxSize
        // 1000 gives s = 0.25 and a 1000x750 result. Math.max(1, ...) stops an extreme aspect
        // ratio such as 10000x2 from rounding a side down to 0.
        if (longest <= maxSize) return copy(src);
        double s = maxSize / (double) longest;
        return resize(src, Math.max(1, (int) Math.round(w * s)), Math.max(1, (int) Math.round(h * s)));
    }

    /** High quality resize using bilinear scaling (Graphics2D). */
    public static BufferedImage resize(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Separable box blur (used internally for fast gaussian approximation). */
    public static BufferedImage boxBlur(BufferedImage src, int radius) {
        if (radius <= 0) return copy(src);
        int w = src.getWidth(), h = src.getHeight();
        int[] px = pixels(src);
        int[] tmp = new int[px.length];
        int[] out = new int[px.length];
        // The blur is separable: a horizontal pass into tmp, then a vertical pass into out. Each
        // pass keeps a running window sum, so cost per pixel does not grow with the radius.
        blurPass(px, tmp, w, h, radius, true);
        blurPass(tmp, out, w, h, radius, false);
        return fromPixels(w, h, out);
    }

    private static void blurPass(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
        // The window spans 2*radius + 1 taps, and each channel sum is integer-divided by that
        // count, which truncates.
        int div = 2 * radius + 1;
        if (horizontal) {
            for (int y = 0; y < h; y++) {
                long ra = 0, rr = 0, rg = 0, rb = 0;
                int row = y * w;
                // The first window is centred on x = 0, and indices past either end are clamped to
                // the edge pixel, which replicates edge pixels. For radius 2, the window for x = 0
                // reads pixels 0, 0, 0, 1, 2.
                for (int k = -radius; k <= radius; k++) {
                    int c = src[row + clamp(k, 0, w - 1)];
                    ra += c >>> 24;
                    rr += (c >> 16) & 0xff;
                    rg += (c >> 8) & 0xff;
                    rb += c & 0xff;
                }
                for (int x = 0; x < w; x++) {
                    // The current average is written first. Then the pixel entering on the right
                    // is added and the one leaving on the left is dropped, so the sum for x + 1
                    // covers x + 1 - radius to x + 1 + radius.
                    dst[row + x] = argb(ra / div, rr / div, rg / div, rb / div);
                    int add = src[row + clamp(x + radius + 1, 0, w - 1)];
                    int drop = src[row + clamp(x - radius, 0, w - 1)];
                    ra += (add >>> 24) - (drop >>> 24);
                    rr += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                    rg += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                    rb += (add & 0xff) - (drop & 0xff);
                }
            }
        } else {
            // This is the same sliding window run down each column, using a stride of w between
            // taps.
            for (int x = 0; x < w; x++) {
                long ra = 0, rr = 0, rg = 0, rb = 0;
                for (int k = -radius; k <= radius; k++) {
                    int c = src[clamp(k, 0, h - 1) * w + x];
                    ra += c >>> 24;
                    rr += (c >> 16) & 0xff;
                    rg += (c >> 8) & 0xff;
                    rb += c & 0xff;
                }
                for (int y = 0; y < h; y++) {
                    dst[y * w + x] = argb(ra / div, rr / div, rg / div, rb / div);
                    int add = src[clamp(y + radius + 1, 0, h - 1) * w + x];
                    int drop = src[clamp(y - radius, 0, h - 1) * w + x];
                    ra += (add >>> 24) - (drop >>> 24);
                    rr += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                    rg += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                    rb += (add & 0xff) - (drop & 0xff);
                }
            }
        }
    }

    /** Gaussian blur approximated by three stacked box blurs. */
    public static BufferedImage gaussianBlur(BufferedImage src, int radius) {
        if (radius <= 0) return copy(src);
        BufferedImage cur = src;
        // Each pass uses half the radius, but never less than 1: radius 1 to 3 gives box radius 1,
        // and radius 6 gives 3. Three stacked box passes give a bell-shaped falloff.
        for (int i = 0; i < 3; i++) cur = boxBlur(cur, Math.max(1, radius / 2));
        return cur;
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static int argb(long a, long r, long g, long b) {
        // Each value is cast to int and shifted without masking, so callers must pass 0..255 or
        // extra bits spill into the neighbouring channel.
        return ((int) a << 24) | ((int) r << 16) | ((int) g << 8) | (int) b;
    }

    public static int argb(int a, int r, int g, int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Whether the image uses the standard int-packed ARGB raster. */
    public static boolean isDirect(BufferedImage img) {
        // This is true only for TYPE_INT_ARGB images backed by a single-bank int buffer. The
        // pattern-matching instanceof binds buf for the bank check.
        return img.getType() == BufferedImage.TYPE_INT_ARGB
            && img.getRaster().getDataBuffer() instanceof DataBufferInt buf
            && buf.getNumBanks() == 1;
    }
}
