/*
 * Keeps four lists of control points: a master RGB curve and one for each of R, G and B. lut turns
 * one list into a 256-entry table through a Catmull-Rom spline. combinedLuts runs the master table
 * first and then each channel table. apply maps every pixel through the result and keeps its
 * alpha. The presets change only the master curve.
 */
package landerel.core;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * RGB 曲线：四条独立曲线 —— RGB 总控 + R/G/B 分通道。
 * 每条曲线是用户控制点经三次样条插值得到的 256 项查找表。
 * 最终每个像素：先过 RGB 总控 LUT，再过各自通道 LUT。恒等曲线跳过计算。
 */
public class Curves {
    /**
     * Indices into channels; combinedLuts writes R, G and B to rows 0, 1 and 2 of its result.
     */
    public static final int RGB = 0, R = 1, G = 2, B = 3;

    /** 四条曲线的控制点（按 x 升序），索引同上 */
    private final List<List<Point>> channels = new ArrayList<>();

    public Curves() {
        for (int i = 0; i < 4; i++) {
            List<Point> pts = new ArrayList<>();
            pts.add(new Point(0, 0));
            pts.add(new Point(255, 255));
            channels.add(pts);
        }
    }

    /**
     * Returns the stored list itself, so a caller's edits change the curve directly and are not
     * re-sorted; lut sorts its own copy, so an unsorted list still evaluates.
     */
    public List<Point> points(int channel) { return channels.get(channel); }

    /**
     * Each Point is copied so the caller's later changes cannot reach the curve; the copy is
     * sorted by x, and points that share an x are kept.
     */
    public void setPoints(int channel, List<Point> pts) {
        List<Point> copy = new ArrayList<>();
        for (Point p : pts) copy.add(new Point(p));
        copy.sort(Comparator.comparingInt(p -> p.x));
        channels.set(channel, copy);
    }

    /**
     * Clears the lists in place, so lists already obtained from points() keep referring to the
     * live curves.
     */
    public void reset() {
        for (int i = 0; i < 4; i++) {
            channels.get(i).clear();
            channels.get(i).add(new Point(0, 0));
            channels.get(i).add(new Point(255, 255));
        }
    }

    /**
     * Judged by the computed tables, not the point lists, so any point set whose rounded table
     * equals 0..255 counts as identity.
     */
    public boolean isIdentity() {
        for (int c = 0; c < 4; c++) {
            int[] l = lut(c);
            for (int i = 0; i < 256; i++) if (l[i] != i) return false;
        }
        return true;
    }

    /** 根据控制点算出 256 项查找表（三次 Catmull-Rom 样条，端点延拓） */
    public int[] lut(int channel) {
        List<Point> pts = new ArrayList<>(channels.get(channel));
        pts.sort(Comparator.comparingInt(p -> p.x));
        // Pads the ends with flat points: a first point of (30, 50) gains (0, 50) before it. An
        // empty list gets (0, 0) here and then (255, 0) below, which gives an all-zero table.
        if (pts.isEmpty() || pts.get(0).x > 0) pts.add(0, new Point(0, pts.isEmpty() ? 0 : pts.get(0).y));
        if (pts.get(pts.size() - 1).x < 255) pts.add(new Point(255, pts.get(pts.size() - 1).y));
        int[] lut = new int[256];
        for (int x = 0; x < 256; x++) {
            double y = evalSpline(pts, x);
            // evalSpline clamps to 0..255, so every entry is a valid index for the composition in
            // combinedLuts.
            lut[x] = (int) Math.round(y);
        }
        return lut;
    }

    /** Catmull-Rom 样条在 x 处求值（点已按 x 排序且覆盖 0..255） */
    private static double evalSpline(List<Point> pts, double x) {
        int n = pts.size();
        // 区间查找
        if (x <= pts.get(0).x) return pts.get(0).y;
        if (x >= pts.get(n - 1).x) return pts.get(n - 1).y;
        int i = 0;
        while (i < n - 2 && x > pts.get(i + 1).x) i++;
        Point p1 = pts.get(i), p2 = pts.get(i + 1);
        // A missing outer neighbour is mirrored through the end point (p0 = 2*p1 - p2), which
        // keeps the ends straight.
        Point p0 = i > 0 ? pts.get(i - 1) : new Point(2 * p1.x - p2.x, 2 * p1.y - p2.y);
        Point p3 = i + 2 < n ? pts.get(i + 2) : new Point(2 * p2.x - p1.x, 2 * p2.y - p1.y);
        // Math.max(1, ...) avoids a division by zero when two points share an x.
        double t = (x - p1.x) / Math.max(1, p2.x - p1.x);
        double t2 = t * t, t3 = t2 * t;
        // With the default points (0,0) and (255,255), the mirrored neighbours are (-255,-255) and
        // (510,510), the t2 and t3 terms cancel, and y = 255t = x, so the table is exact identity.
        double y = 0.5 * ((2 * p1.y) + (-p0.y + p2.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2
                + (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * t3);
        // The spline can overshoot between steep points, as in the strong-contrast preset, so the
        // result is clamped.
        return Img.clamp(y, 0.0, 255.0);
    }

    /** 把 RGB 总控与三条通道曲线复合成每通道最终 LUT：顺序为 先 RGB 总控、后各通道 */
    public int[][] combinedLuts() {
        int[] comp = lut(RGB);
        int[][] out = new int[3][256];
        int[][] ch = { lut(R), lut(G), lut(B) };
        for (int c = 0; c < 3; c++)
            for (int i = 0; i < 256; i++)
                out[c][i] = ch[c][comp[i]];
        return out;
    }

    public BufferedImage apply(BufferedImage src) {
        // The identity case skips the per-pixel loop.
        if (isIdentity()) return Img.copy(src);
        int[][] lut = combinedLuts();
        int w = src.getWidth(), h = src.getHeight();
        int[] pix = Img.pixels(src);
        for (int i = 0; i < pix.length; i++) {
            int p = pix[i];
            int r = lut[0][(p >> 16) & 0xFF];
            int g = lut[1][(p >> 8) & 0xFF];
            int b = lut[2][p & 0xFF];
            // The top eight alpha bits are kept unchanged; only the colour bytes go through the
            // tables.
            pix[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        return Img.fromPixels(w, h, pix);
    }

    public static final String[] PRESET_NAMES = { "线性", "提亮", "压暗", "S曲线", "强对比", "褪色" };

    /**
     * Only the master curve is set. Unknown names and the linear name give identity, and the faded
     * preset lifts black to 32 and lowers white to 232.
     */
    public static Curves preset(String name) {
        Curves c = new Curves();
        switch (name) {
            case "提亮":
                c.setPoints(RGB, List.of(new Point(0, 0), new Point(128, 160), new Point(255, 255)));
                break;
            case "压暗":
                c.setPoints(RGB, List.of(new Point(0, 0), new Point(128, 96), new Point(255, 255)));
                break;
            case "S曲线":
                c.setPoints(RGB, List.of(new Point(0, 0), new Point(64, 48), new Point(192, 208), new Point(255, 255)));
                break;
            case "强对比":
                c.setPoints(RGB, List.of(new Point(0, 0), new Point(64, 32), new Point(192, 224), new Point(255, 255)));
                break;
            case "褪色":
                c.setPoints(RGB, List.of(new Point(0, 32), new Point(128, 128), new Point(255, 232)));
                break;
            default: break; // 线性恒等
        }
        return c;
    }
}
