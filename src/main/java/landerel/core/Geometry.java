/*
 * Builds new ARGB images by inverse mapping, so every output pixel is filled and none is left as a
 * hole. Each warp supplies a Mapper that sends an output pixel back to a source coordinate, and
 * remap walks the output grid, calls the mapper and bilinearly samples the source at that point.
 * Flips and crop copy whole pixels directly without sampling. perspective solves a homography from
 * the output rectangle's corners to a source quad and uses it as its mapper. Pixels move in and
 * out through Img's packed ARGB arrays.
 */
package landerel.core;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/** Inverse-mapping geometry with bilinear sampling. Every transform returns a new image. */
public final class Geometry {
    private Geometry() {}

    /** Maps output pixel (ox,oy) back to a source coordinate (sx,sy); out[0],out[1] receive it. */
    @FunctionalInterface
    public interface Mapper { void map(double ox, double oy, double[] out); }

    /**
     * The output size is independent of the source size, so rotations and perspective can grow or
     * shrink the canvas.
     */
    public static BufferedImage remap(BufferedImage src, int outW, int outH, Mapper m) {
        int sw = src.getWidth(), sh = src.getHeight();
        int[] sp = Img.pixels(src);
        int[] dp = new int[outW * outH];
        // One array is reused for every pixel, so a mapper must write both entries on every call
        // or it leaves the previous pixel's values behind.
        double[] o = new double[2];
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                m.map(x, y, o);
                dp[y * outW + x] = sample(sp, sw, sh, o[0], o[1]);
            }
        }
        return Img.fromPixels(outW, outH, dp);
    }

    /** Bilinear sample, alpha-aware so transparent neighbours do not darken edges. */
    public static int sample(int[] p, int w, int h, double sx, double sy) {
        // For example, sx = 2.25 gives x0 = 2 and fx = 0.25, so columns 2 and 3 get weights 0.75
        // and 0.25.
        int x0 = (int) Math.floor(sx), y0 = (int) Math.floor(sy);
        double fx = sx - x0, fy = sy - y0;
        double ra = 0, rr = 0, rg = 0, rb = 0, wsum = 0;
        for (int j = 0; j <= 1; j++) {
            for (int i = 0; i <= 1; i++) {
                int x = x0 + i, y = y0 + j;
                // Neighbours outside the source contribute nothing rather than being clamped, so
                // coordinates that fall off the image fade to transparent.
                if (x < 0 || y < 0 || x >= w || y >= h) continue;
                double wt = (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy);
                int c = p[y * w + x];
                // Colour is accumulated premultiplied by alpha and later divided by the
                // alpha-weighted sum, so a fully transparent neighbour adds weight to neither.
                // Between an opaque pixel and a transparent one at fx = 0.5, alpha comes out as
                // 128 and the colour is exactly the opaque pixel's colour.
                ra += wt * (c >>> 24);
                rr += wt * (c >>> 24) * ((c >> 16) & 0xff);
                rg += wt * (c >>> 24) * ((c >> 8) & 0xff);
                rb += wt * (c >>> 24) * (c & 0xff);
                wsum += wt * (c >>> 24);
            }
        }
        // An accumulated alpha under half a unit would round to zero anyway, so the pixel is
        // returned as fully transparent black.
        if (ra < 0.5) return 0;
        // The floor on the divisor keeps the division finite.
        double d = Math.max(1e-6, wsum);
        return Img.argb(Img.clamp((int) Math.round(ra), 0, 255), Img.clamp((int) Math.round(rr / d), 0, 255),
                Img.clamp((int) Math.round(rg / d), 0, 255), Img.clamp((int) Math.round(rb / d), 0, 255));
    }

    // ---- rotations -----------------------------------------------------------------

    public static BufferedImage rotate90(BufferedImage src, boolean cw) {
        int w = src.getWidth(), h = src.getHeight();
        return remap(src, h, w, (ox, oy, o) -> {
            // Width and height are swapped for the output. With w = 4, h = 3 and cw, output (0,0)
            // samples source (0,2), the bottom-left corner, which becomes the top-left.
            if (cw) { o[0] = oy; o[1] = h - 1 - ox; }
            else { o[0] = w - 1 - oy; o[1] = ox; }
        });
    }

    /** Free rotation about the centre, expanding the canvas to fit. */
    public static BufferedImage rotate(BufferedImage src, double degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        int w = src.getWidth(), h = src.getHeight();
        // The canvas is the bounding box of the rotated rectangle. A 10x10 image at 45 degrees
        // needs ceil(7.07 + 7.07) = 15 pixels on each side.
        int nw = (int) Math.ceil(Math.abs(w * cos) + Math.abs(h * sin));
        int nh = (int) Math.ceil(Math.abs(w * sin) + Math.abs(h * cos));
        // Both centres use (n - 1) / 2, so the middle pixel of the output maps onto the middle
        // pixel of the source.
        double scx = (w - 1) / 2.0, scy = (h - 1) / 2.0, dcx = (nw - 1) / 2.0, dcy = (nh - 1) / 2.0;
        return remap(src, nw, nh, (ox, oy, o) -> {
            double dx = ox - dcx, dy = oy - dcy;
            // The output offset from the centre is rotated by the inverse angle back into the
            // source. Corners of the enlarged canvas land outside the source and sample as
            // transparent.
            o[0] = scx + dx * cos + dy * sin;
            o[1] = scy - dx * sin + dy * cos;
        });
    }

    public static BufferedImage flipH(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] sp = Img.pixels(src), dp = new int[sp.length];
        for (int y = 0; y < h; y++) {
            // Each row is mirrored, so column x takes source column w - 1 - x.
            for (int x = 0; x < w; x++) dp[y * w + x] = sp[y * w + (w - 1 - x)];
        }
        return Img.fromPixels(w, h, dp);
    }

    public static BufferedImage flipV(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] sp = Img.pixels(src), dp = new int[sp.length];
        // Each row is copied whole from its mirrored row.
        for (int y = 0; y < h; y++) System.arraycopy(sp, (h - 1 - y) * w, dp, y * w, w);
        return Img.fromPixels(w, h, dp);
    }

    public static BufferedImage crop(BufferedImage src, Rectangle r) {
        // The rectangle is clipped to the image first. For example, (-5,-5,10,10) on a 100x100
        // image becomes (0,0,5,5). If nothing overlaps, a full copy is returned instead of an
        // empty image.
        Rectangle b = r.intersection(new Rectangle(0, 0, src.getWidth(), src.getHeight()));
        if (b.width <= 0 || b.height <= 0) return Img.copy(src);
        int[] sp = Img.pixels(src), dp = new int[b.width * b.height];
        for (int y = 0; y < b.height; y++) {
            System.arraycopy(sp, (b.y + y) * src.getWidth() + b.x, dp, y * b.width, b.width);
        }
        return Img.fromPixels(b.width, b.height, dp);
    }

    /**
     * Perspective warp. q = four corners in the source, order TL, TR, BR, BL. The output is
     * sized to the quad's longer edge lengths (at least 8) and unwarped back to a rectangle.
     */
    public static BufferedImage perspective(BufferedImage src, Point2D[] q) {
        double wTop = q[0].distance(q[1]), wBot = q[3].distance(q[2]);
        double hLeft = q[0].distance(q[3]), hRight = q[1].distance(q[2]);
        // The output takes the longer of each pair of opposite edges, with a floor of 8 pixels on
        // each side.
        int ow = Math.max(8, (int) Math.round(Math.max(wTop, wBot)));
        int oh = Math.max(8, (int) Math.round(Math.max(hLeft, hRight)));
        // Homography mapping each output corner to the source quad corner.
        double[][] h = homography(new Point2D[] {
            new Point2D.Double(0, 0), new Point2D.Double(ow - 1, 0),
            new Point2D.Double(ow - 1, oh - 1), new Point2D.Double(0, oh - 1)
        }, q);
        return remap(src, ow, oh, (ox, oy, o) -> {
            // Projective divide: the third row gives the homogeneous weight, which is then used to
            // divide the x and y rows.
            double w = h[2][0] * ox + h[2][1] * oy + h[2][2];
            o[0] = (h[0][0] * ox + h[0][1] * oy + h[0][2]) / w;
            o[1] = (h[1][0] * ox + h[1][1] * oy + h[1][2]) / w;
        });
    }

    /** Solves the 3x3 homography taking four src points to four dst points (h33 = 1). */
    static double[][] homography(Point2D[] src, Point2D[] dst) {
        // Each of the four point pairs yields two linear equations in the eight unknowns h11..h32.
        // The ninth column holds the right-hand side (u or v), because h33 is fixed at 1.
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = src[i].getX(), y = src[i].getY(), u = dst[i].getX(), v = dst[i].getY();
            a[2 * i] = new double[] {x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            a[2 * i + 1] = new double[] {0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        // Gauss-Jordan elimination with partial pivoting: the row with the largest entry in the
        // column is swapped up, the row is normalised, and the column is eliminated from every
        // other row. After this the last column holds the solution.
        for (int c = 0; c < 8; c++) {
            int piv = c;
            for (int r = c + 1; r < 8; r++) if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) piv = r;
            double[] t = a[c]; a[c] = a[piv]; a[piv] = t;
            double pv = a[c][c];
            for (int k = c; k < 9; k++) a[c][k] /= pv;
            for (int r = 0; r < 8; r++) {
                if (r == c) continue;
                double f = a[r][c];
                if (f == 0) continue;
                for (int k = c; k < 9; k++) a[r][k] -= f * a[c][k];
            }
        }
        // The eight solved values are laid out row-major into the 3x3 matrix, with 1 in the
        // corner.
        return new double[][] {{a[0][8], a[1][8], a[2][8]}, {a[3][8], a[4][8], a[5][8]}, {a[6][8], a[7][8], 1}};
    }

    /**
     * Radial (barrel/pincushion) warp about the centre. Positive amount bulges, negative
     * pinches. Sampling uses a normalised radius so the effect is resolution independent.
     */
    public static BufferedImage lensDistort(BufferedImage src, double amount) {
        int w = src.getWidth(), h = src.getHeight();
        // The radius is normalised by the smaller half-extent, so r2 = 1 at the middle of the
        // nearer pair of edges whatever the resolution.
        double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, norm = Math.min(cx, cy);
        return remap(src, w, h, (ox, oy, o) -> {
            double dx = (ox - cx) / norm, dy = (oy - cy) / norm;
            double r2 = dx * dx + dy * dy;
            // At r2 = 1 with amount = 1, f = 1.42, so that output point samples at about 0.70 of
            // its distance from the centre, which magnifies the middle. A negative amount makes f
            // smaller than 1, so samples come from further out and pixels beyond the edge become
            // transparent.
            double f = 1.0 + amount * 0.42 * r2;
            o[0] = cx + (ox - cx) / f;
            o[1] = cy + (oy - cy) / f;
        });
    }

    public static BufferedImage wave(BufferedImage src, double amplitude, double wavelength, boolean vertical) {
        return remap(src, src.getWidth(), src.getHeight(), (ox, oy, o) -> {
            if (vertical) {
                // When vertical is true, x is shifted by a sine of y, so columns ripple down the
                // image. Otherwise y is shifted by a sine of x. Pixels shifted off the image
                // sample as transparent.
                o[0] = ox + amplitude * Math.sin(2 * Math.PI * oy / wavelength);
                o[1] = oy;
            } else {
                o[0] = ox;
                o[1] = oy + amplitude * Math.sin(2 * Math.PI * ox / wavelength);
            }
        });
    }

    /** Twirl the pixels around the centre, fading to nothing at the edge radius. */
    public static BufferedImage swirl(BufferedImage src, double strength) {
        int w = src.getWidth(), h = src.getHeight();
        double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, rad = Math.min(cx, cy);
        return remap(src, w, h, (ox, oy, o) -> {
            double dx = ox - cx, dy = oy - cy, r = Math.sqrt(dx * dx + dy * dy);
            // Points outside the radius are left unchanged. The centre point is also left alone,
            // because its offset is near zero and rotating it would move nothing.
            if (r >= rad || r < 1e-3) { o[0] = ox; o[1] = oy; return; }
            double t = 1.0 - r / rad;
            // t runs from 1 at the centre to 0 at the radius, so the angle eases out. At r = rad /
            // 2, t = 0.5 and the angle is strength / 4.
            double ang = strength * t * t;
            double cs = Math.cos(ang), sn = Math.sin(ang);
            o[0] = cx + dx * cs + dy * sn;
            o[1] = cy - dx * sn + dy * cs;
        });
    }
}
