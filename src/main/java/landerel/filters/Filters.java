/*
 * Applies one of a fixed set of named colour, artistic and novelty effects to a BufferedImage and
 * returns a new TYPE_INT_ARGB image. apply copies the source into one packed ARGB int per pixel
 * and chooses an effect method by id. Each effect returns a fresh array of the same length, built
 * from shared helpers such as integer luminance, clamping, box-approximated Gaussian blur,
 * vignetting, hash noise and prefix sums. The result is then blended with the original pixels by
 * strength. Every effect keeps each pixel's alpha, and the only static state is lookup tables that
 * are only read, so calls do not depend on each other.
 */
package landerel.filters;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜 —— 全部用 Java2D 实现。
 *
 * 滤镜强度 strength ∈ [0,1]：最终像素 = 原像素按比例和滤镜效果结果混合。
 */
public final class Filters {

    private Filters() {}

    /** 滤镜定义：id 给代码用，name 给界面显示用 */
    public static final class Def {
        /**
         * id is the key that apply switches on; name is display text only and plays no part in
         * filtering.
         */
        public final String id;
        public final String name;
        public Def(String id, String name) { this.id = id; this.name = name; }
        @Override public String toString() { return id + "(" + name + ")"; }
        /**
         * Two definitions are equal only when both id and name match, and hashCode combines the
         * same two fields so equal objects hash alike.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Def d)) return false;
            return id.equals(d.id) && name.equals(d.name);
        }
        @Override public int hashCode() { return id.hashCode() * 31 + name.hashCode(); }
    }

    /**
     * Each of the 18 ids here has a matching case in apply's switch, and the list order is the
     * order all() hands out; List.of makes this list unmodifiable.
     */
    private static final List<Def> ALL = List.of(
            new Def("vintage", "复古"),
            new Def("oldphoto", "老照片"),
            new Def("bw", "黑白"),
            new Def("faded", "褪色"),
            new Def("japanese", "日系"),
            new Def("tealorange", "青橙"),
            new Def("oilpaint", "油画"),
            new Def("sketch", "素描"),
            new Def("colorpencil", "彩铅"),
            new Def("emboss", "浮雕"),
            new Def("mosaic", "马赛克"),
            new Def("watercolor", "水彩"),
            new Def("softglow", "梦幻柔光"),
            new Def("halo", "光晕"),
            new Def("xray", "X光"),
            new Def("infrared", "红外"),
            new Def("thermal", "热力"),
            new Def("nightvision", "夜视")
    );

    /**
     * Returns a new ArrayList on each call, so callers may sort or edit their copy without
     * touching the shared list.
     */
    public static List<Def> all() { return new ArrayList<>(ALL); }

    /** 对整张图应用某个滤镜；strength 取 0~1，0 表示完全不变 */
    public static BufferedImage apply(String id, BufferedImage src, double strength) {
        // A null image yields null rather than an exception.
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        // Reads the whole image as default-model ARGB ints into a newly allocated array, row-major
        // with stride w, so pixel (x, y) sits at index y*w+x.
        int[] base = src.getRGB(0, 0, w, h, null, 0, w);
        // Strength is clamped to [0,1] and NaN counts as 0, e.g. 1.7 becomes 1 and -0.2 becomes 0.
        double s = Double.isNaN(strength) ? 0 : Math.max(0, Math.min(1, strength));
        // A null id or zero strength still returns a new image holding a copy of the pixels, not
        // src itself.
        if (id == null || s <= 0) return toImage(base, w, h);

        // An unrecognised id falls to default and yields base, so the output equals the input.
        // mosaic is the only effect that also receives s, which sets its block size before the
        // result is blended by the same s.
        int[] eff = switch (id) {
            case "vintage" -> vintage(base, w, h);
            case "oldphoto" -> oldPhoto(base, w, h);
            case "bw" -> blackWhite(base, w, h);
            case "faded" -> faded(base, w, h);
            case "japanese" -> japanese(base, w, h);
            case "tealorange" -> tealOrange(base, w, h);
            case "oilpaint" -> oilPaint(base, w, h);
            case "sketch" -> sketch(base, w, h);
            case "colorpencil" -> colorPencil(base, w, h);
            case "emboss" -> emboss(base, w, h);
            case "mosaic" -> mosaic(base, w, h, s);
            case "watercolor" -> watercolor(base, w, h);
            case "softglow" -> softGlow(base, w, h);
            case "halo" -> halo(base, w, h);
            case "xray" -> xray(base, w, h);
            case "infrared" -> infrared(base, w, h);
            case "thermal" -> thermal(base, w, h);
            case "nightvision" -> nightVision(base, w, h);
            default -> base;
        };
        // At full strength the effect array is used as is; otherwise each colour channel is mixed
        // linearly with the original.
        int[] out = s >= 1 ? eff : blend(base, eff, s);
        return toImage(out, w, h);
    }

    // =================== 基础工具 ===================

    private static BufferedImage toImage(int[] rgb, int w, int h) {
        // setRGB with scan stride w expects rgb to hold exactly w*h pixels in row-major order.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, rgb, 0, w);
        return img;
    }

    private static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

    /**
     * Clamps to 0..255 and rounds by adding 0.5 before truncation, e.g. 12.5 becomes 13 and 300.2
     * becomes 255.
     */
    private static int clampD(double v) { return v < 0 ? 0 : (v > 255 ? 255 : (int) (v + 0.5)); }

    /**
     * Linear interpolation from a (t=0) to b (t=1), rounded and clamped, e.g. mix(100, 200, 0.25)
     * gives 125.
     */
    private static int mix(int a, int b, double t) { return clampD(a + (b - a) * t); }

    /**
     * Expects each component already in 0..255; a larger value would spill into the neighbouring
     * byte.
     */
    private static int pack(int a, int r, int g, int b) { return (a << 24) | (r << 16) | (g << 8) | b; }

    /** 亮度（整数）：用来给各种效果做基准亮度计算 */
    private static int lum(int r, int g, int b) { return (r * 299 + g * 587 + b * 114) / 1000; }

    /**
     * lum uses integer weights that sum to 1000, so pure white maps to exactly 255 and results
     * truncate, e.g. (255,0,0) gives 76.
     */
    private static int[] lumArray(int[] rgb) {
        int[] l = new int[rgb.length];
        for (int i = 0; i < rgb.length; i++) l[i] = lum((rgb[i] >> 16) & 0xff, (rgb[i] >> 8) & 0xff, rgb[i] & 0xff);
        return l;
    }

    /** 滤镜结果按强度和原图混合 */
    private static int[] blend(int[] base, int[] eff, double s) {
        int[] out = new int[base.length];
        // Each channel becomes base*(1-s) + effect*s, e.g. s=0.3 with base 200 and effect 100
        // gives 140+30=170.
        double k = 1 - s;
        for (int i = 0; i < base.length; i++) {
            int b0 = base[i], e = eff[i];
            int r = clampD(((b0 >> 16) & 0xff) * k + ((e >> 16) & 0xff) * s);
            int g = clampD(((b0 >> 8) & 0xff) * k + ((e >> 8) & 0xff) * s);
            int b = clampD((b0 & 0xff) * k + (e & 0xff) * s);
            // Alpha is taken from the original pixel, not from the effect.
            out[i] = (b0 & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        return out;
    }

    /** 饱和度调整：factor<1 褪色、>1 鲜艳 */
    private static int sat(int v, int lum, double factor) { return clampD(lum + (v - lum) * factor); }

    /** 归一化到画布中心的距离平方（0~2）：0=中心 ~2=四角，给渐晕、聚光用 */
    private static double dist2(int x, int y, int w, int h) {
        // Maps x and y to -1..1 from the centre, so in a 101-pixel-wide image x=0 gives -1 and
        // x=50 gives 0; a one-pixel dimension counts as centred, which avoids dividing by zero.
        double nx = w <= 1 ? 0 : (x - (w - 1) / 2.0) / ((w - 1) / 2.0);
        double ny = h <= 1 ? 0 : (y - (h - 1) / 2.0) / ((h - 1) / 2.0);
        return nx * nx + ny * ny;
    }

    /** 暗角：边角按比例压暗（s=0 不动，s=1 四角全黑），边缘用平滑过渡 */
    private static void applyVignette(int[] rgb, int w, int h, double s) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Pixels with squared distance up to 0.35 are untouched; the fade ramps over the
                // next 1.3 and reaches full darkening at 1.65, short of the corners at 2.
                double t = (dist2(x, y, w, h) - 0.35) / 1.3;
                t = t < 0 ? 0 : (t > 1 ? 1 : t);
                t = t * t * (3 - 2 * t);   // smoothstep 平滑衰减
                if (t <= 0) continue;
                // Brightness is scaled by 1 - s*t; with s=0.38 and d=1.0, t is 0.5 before and
                // after smoothstep, giving a factor of 0.81.
                double f = 1 - s * t;
                int idx = y * w + x;
                int c = rgb[idx];
                rgb[idx] = (c & 0xff000000) | (clampD(((c >> 16) & 0xff) * f) << 16)
                        | (clampD(((c >> 8) & 0xff) * f) << 8) | clampD((c & 0xff) * f);
            }
    }

    /** 哈希噪声（-1~1）：给胶片颗粒、夜视噪点用，按坐标 + 种子确定，不同种子相互独立 */
    private static double noise(int x, int y, int seed) {
        // Java int arithmetic wraps on overflow, which mixes the coordinate bits; the same x, y
        // and seed always give the same value, so grain is stable across calls.
        int n = x * 374761393 + y * 668265263 + seed * 974711;
        n = (n ^ (n >> 13)) * 1274126177;
        n = n ^ (n >> 16);
        // The low 16 bits map onto -1..1: 0 gives -1 and 65535 gives 1.
        return ((n & 0xffff) / 32767.5) - 1.0;
    }

    /** 边界取值钳制（边缘像素延伸）：给卷积类效果用 */
    private static int clampIdx(int v, int size) { return v < 0 ? 0 : (v >= size ? size - 1 : v); }

    // =================== 高斯模糊（3 次盒式模糊逼近，速度快、质量足够）===================

    private static void boxBlurH(float[] src, float[] dst, int w, int h, int r) {
        // Sliding-window mean over 2r+1 pixels per row; reads from src and writes to dst, which
        // must be different arrays.
        int span = r + r + 1;
        for (int y = 0; y < h; y++) {
            int ti = y * w;
            float val = 0;
            // Seeds the running sum with the window around x=0, repeating the edge pixel for
            // positions left of the row.
            for (int x = -r; x <= r; x++) val += src[ti + clampIdx(x, w)];
            for (int x = 0; x < w; x++) {
                dst[ti + x] = val / span;
                // Adds the pixel entering at x+r+1 and drops the one leaving at x-r, so each
                // output costs the same regardless of r.
                val += src[ti + clampIdx(x + r + 1, w)] - src[ti + clampIdx(x - r, w)];
            }
        }
    }

    private static void boxBlurV(float[] src, float[] dst, int w, int h, int r) {
        int span = r + r + 1;
        for (int x = 0; x < w; x++) {
            float val = 0;
            // Same sliding window down each column, with edges repeating the first and last row.
            for (int y = -r; y <= r; y++) val += src[clampIdx(y, h) * w + x];
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = val / span;
                val += src[clampIdx(y + r + 1, h) * w + x] - src[clampIdx(y - r, h) * w + x];
            }
        }
    }

    /** 单通道高斯模糊，结果写回 v。sigma<0.4 视为不模糊，直接跳过 */
    private static void gaussianBlur(float[] v, int w, int h, double sigma) {
        // Blurs in place: each pass filters horizontally into tmp and vertically back into v, so v
        // holds the result after every pass.
        if (sigma < 0.4 || v.length == 0) return;
        final int passes = 3;
        float[] tmp = new float[v.length];
        // boxesForGauss：3 次盒式模糊逼近一次高斯模糊
        double wIdeal = Math.sqrt(12.0 * sigma * sigma / passes + 1.0);
        // wl is the largest odd box width not above the ideal width and wu the next odd width; m
        // of the three passes use wl and the rest use wu, so their combined spread approximates
        // sigma.
        double wl = Math.floor(wIdeal);
        if (((int) wl) % 2 == 0) wl -= 1;
        if (wl < 1) wl = 1;
        double wu = wl + 2;
        // For sigma 1.6 the ideal width is about 3.35, so wl=3, wu=5, mIdeal is about 2.58 and
        // m=3: three passes of width 3, radius 1.
        double mIdeal = (12.0 * sigma * sigma - passes * wl * wl - 4 * passes * wl - 3 * passes) / (-4.0 * wl - 4.0);
        int m = Math.max(0, Math.min(passes, (int) Math.round(mIdeal)));
        for (int p = 0; p < passes; p++) {
            int box = (p < m) ? (int) wl : (int) wu;
            int r = (box - 1) / 2;
            // A box of width 1 has radius 0 and is skipped; for sigma 0.5, wl=1 and m=3, so no
            // pass runs and the data stays unchanged.
            if (r <= 0) continue;
            boxBlurH(v, tmp, w, h, r);
            boxBlurV(tmp, v, w, h, r);
        }
    }

    private static int[] blurImage(int[] rgb, int w, int h, double sigma) {
        // Splits into float channels so repeated passes accumulate without rounding, blurs each
        // separately, then rounds back and keeps the original alpha.
        int n = w * h;
        float[] r = new float[n], g = new float[n], b = new float[n];
        for (int i = 0; i < n; i++) {
            r[i] = (rgb[i] >> 16) & 0xff;
            g[i] = (rgb[i] >> 8) & 0xff;
            b[i] = rgb[i] & 0xff;
        }
        gaussianBlur(r, w, h, sigma);
        gaussianBlur(g, w, h, sigma);
        gaussianBlur(b, w, h, sigma);
        int[] out = new int[n];
        for (int i = 0; i < n; i++)
            out[i] = (rgb[i] & 0xff000000) | (clampD(r[i]) << 16) | (clampD(g[i]) << 8) | clampD(b[i]);
        return out;
    }

    // =================== 基础颜色风格 ===================

    /** 原地复古褐色滤镜：amount 越大褐化越深 */
    private static void sepia(int[] p, double amount) {
        // p holds r, g, b in slots 0..2 and is overwritten; the matrix result is clamped and then
        // mixed with the input by amount, so 0 leaves the colour unchanged.
        int r = p[0], g = p[1], b = p[2];
        int tr = clamp255((int) (0.393 * r + 0.769 * g + 0.189 * b));
        int tg = clamp255((int) (0.349 * r + 0.686 * g + 0.168 * b));
        int tb = clamp255((int) (0.272 * r + 0.534 * g + 0.131 * b));
        p[0] = mix(r, tr, amount);
        p[1] = mix(g, tg, amount);
        p[2] = mix(b, tb, amount);
    }

    /** 复古：温暖褐化 + 干净暗角 */
    private static int[] vintage(int[] base, int w, int h) {
        int[] out = new int[base.length];
        int[] t = new int[3];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            t[0] = (c >> 16) & 0xff;
            t[1] = (c >> 8) & 0xff;
            t[2] = c & 0xff;
            sepia(t, 0.62);
            // After 62% sepia each channel is scaled by 0.93 and lifted by 9, so 0 becomes 9 and
            // 255 becomes 246, softening both ends.
            for (int k = 0; k < 3; k++) t[k] = clampD(t[k] * 0.93 + 9);
            out[i] = pack(c >>> 24, t[0], t[1], t[2]);
        }
        // Corners keep 62% of their brightness while the centre is untouched.
        applyVignette(out, w, h, 0.38);
        return out;
    }

    /**
     * 老照片：更深的褐化 + 逐像素噪点颗粒 + 重暗角，并压低中间亮度，更像泛黄老胶片。
     */
    private static int[] oldPhoto(int[] base, int w, int h) {
        int[] out = new int[base.length];
        int[] t = new int[3];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c = base[i];
                t[0] = (c >> 16) & 0xff;
                t[1] = (c >> 8) & 0xff;
                t[2] = c & 0xff;
                sepia(t, 0.9);
                // Grain depends only on position and seed 7 and stays within ±13 levels, so the
                // same image always gets the same grain.
                double grain = noise(x, y, 7) * 13;   // 胶片颗粒
                // Scaling by 0.82 and adding 16 maps 0 to 16 and 255 to 225 before grain; grain
                // can push values past those bounds before clamping.
                for (int k = 0; k < 3; k++) t[k] = clampD(t[k] * 0.82 + 16 + grain);
                out[i] = pack(c >>> 24, t[0], t[1], t[2]);
            }
        // Stronger than vintage's vignette: corners keep 40% of their brightness.
        applyVignette(out, w, h, 0.6);
        return out;
    }

    /** 黑白：去色 + 轻微对比度增强 */
    private static int[] blackWhite(int[] base, int w, int h) {
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            int y = lum((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
            // Stretches contrast by 1.18 about mid-grey 128, e.g. 200 becomes 213 and 50 becomes
            // 36.
            y = clampD((y - 128) * 1.18 + 128);
            out[i] = pack(c >>> 24, y, y, y);
        }
        return out;
    }

    /** 褪色：降低饱和度 + 抬黑位，营造旧照片的怀旧淡雅 */
    private static int[] faded(int[] base, int w, int h) {
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int y = lum(r, g, b);
            r = sat(r, y, 0.62);
            g = sat(g, y, 0.62);
            b = sat(b, y, 0.62);
            // Desaturates to 62% and compresses into a raised range: black becomes (28,28,30) and
            // white (227,227,229), so no pixel reaches pure black or white.
            r = clampD(28 + r * 0.78);
            g = clampD(28 + g * 0.78);
            b = clampD(30 + b * 0.78);
            out[i] = pack(c >>> 24, r, g, b);
        }
        return out;
    }

    /**
     * 日系：饱和度略降 + 降低反差并整体提亮 + 偏冷偏青的色调，暗部额外加一点蓝。
     */
    private static int[] japanese(int[] base, int w, int h) {
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int y = lum(r, g, b);
            r = sat(r, y, 0.82);
            g = sat(g, y, 0.82);
            b = sat(b, y, 0.82);
            // 围绕中点压低反差并整体提亮，同时红略减、绿略加、蓝加得最多
            double shadow = 1 - y / 255.0;
            // Contrast is scaled by 0.84 about 128, offsets of +11 red, +18 green and +27 blue are
            // added, plus up to 8 more blue in dark pixels; mid-grey 128 gives (139,146,159).
            r = clampD((r - 128) * 0.84 + 128 + 15 - 4);
            g = clampD((g - 128) * 0.84 + 128 + 15 + 3);
            b = clampD((b - 128) * 0.84 + 128 + 15 + 12 + shadow * 8);
            out[i] = pack(c >>> 24, r, g, b);
        }
        return out;
    }

    /** 青橙：高饱和 + 暗部推向青蓝、亮部推向暖橙，电影感 */
    private static int[] tealOrange(int[] base, int w, int h) {
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int y = lum(r, g, b);
            r = sat(r, y, 1.24);
            g = sat(g, y, 1.24);
            b = sat(b, y, 1.24);
            // shadow and high are squared weights that fall to zero at the opposite end: y=0 adds
            // (-9,+6,+17), y=255 adds (+15,+4,-13), and mid-grey receives a quarter of each.
            double t = y / 255.0;
            double shadow = (1 - t) * (1 - t);
            double high = t * t;
            r = clampD((r - 128) * 1.05 + 128 - 9 * shadow + 15 * high);
            g = clampD((g - 128) * 1.05 + 128 + 6 * shadow + 4 * high);
            b = clampD((b - 128) * 1.05 + 128 + 17 * shadow - 13 * high);
            out[i] = pack(c >>> 24, r, g, b);
        }
        return out;
    }

    // =================== 艺术类 ===================

    /** 二维前缀和矩形求和：区域 [x0,x1)×[y0,y1) 的像素总和 */
    private static long rectSum(long[] sum, int wp1, int x0, int y0, int x1, int y1) {
        // sum has a leading row and column of zeros, so entry (y, x) is the total of slab rows
        // before y and columns before x; four lookups give any rectangle in constant time.
        return sum[y1 * wp1 + x1] - sum[y0 * wp1 + x1] - sum[y1 * wp1 + x0] + sum[y0 * wp1 + x0];
    }

    /**
     * 油画：Kuwahara 滤波 ——
     * 把邻域分成互相重叠的 4 个窗口，每个窗口算出均值和亮度方差，取方差最小（最平坦均匀）的
     * 那个窗口的均值作为结果。效果是颜色被"分区涂平"而边界被保留。
     * 为省内存，对 R/G/B/亮度平方各做一份前缀和，分带扫描只保留一小段图高度区间。
     */
    private static int[] oilPaint(int[] base, int w, int h) {
        int[] out = new int[w * h];
        // Quadrant radius grows with image size but stays within 3..5, e.g. a 1000-pixel short
        // side gives 4.
        int r = Math.max(3, Math.min(5, Math.min(w, h) / 250));
        final int SLAB = 256;   // 每次只处理这么多行的前缀和，避免整图前缀和占用过多内存
        // A band of SLAB output rows needs r extra rows above and below for its quadrants, and
        // never more than the image height.
        int slabRows = Math.min(h, SLAB + 2 * r);
        int wp1 = w + 1;
        // Buffers are reused for every band; row 0 and column 0 are never written and stay zero,
        // which rectSum relies on.
        long[] sR = new long[wp1 * (slabRows + 1)];
        long[] sG = new long[wp1 * (slabRows + 1)];
        long[] sB = new long[wp1 * (slabRows + 1)];
        long[] sL2 = new long[wp1 * (slabRows + 1)];
        // Bands run top to bottom and each recomputes sums only for its own window, so memory
        // scales with width times band height rather than the whole image.
        for (int start = 0; start < h; start += SLAB) {
            int end = Math.min(h, start + SLAB);
            // Prefix-sum row q+1 covers image row winStart+q, the band plus its halo.
            int winStart = Math.max(0, start - r);
            int winEnd = Math.min(h, end + r);
            int slab = winEnd - winStart;
            // 计算本带窗口区域的各通道前缀和
            for (int q = 0; q < slab; q++) {
                int src = (winStart + q) * w;
                int prow = (q + 1) * wp1, rrow = q * wp1;
                long a0 = 0, a1 = 0, a2 = 0, a3 = 0;
                for (int x = 0; x < w; x++) {
                    int c = base[src + x];
                    int pr = (c >> 16) & 0xff, pg = (c >> 8) & 0xff, pb = c & 0xff;
                    int pl = lum(pr, pg, pb);
                    a0 += pr;
                    a1 += pg;
                    a2 += pb;
                    // Squared luminance is summed in long because a band's total can exceed the
                    // int range.
                    a3 += (long) pl * pl;
                    // Each entry is the entry one row up plus this row's running total through
                    // column x.
                    sR[prow + x + 1] = sR[rrow + x + 1] + a0;
                    sG[prow + x + 1] = sG[rrow + x + 1] + a1;
                    sB[prow + x + 1] = sB[rrow + x + 1] + a2;
                    sL2[prow + x + 1] = sL2[rrow + x + 1] + a3;
                }
            }
            // 对带内每个像素，取方差最小的 Kuwahara 象限作为结果
            for (int y = start; y < end; y++)
                for (int x = 0; x < w; x++) {
                    double bestVar = Double.MAX_VALUE;
                    int bestR = 0, bestG = 0, bestB = 0;
                    for (int quad = 0; quad < 4; quad++) {
                        int cxLeft, cxRight, cyTop, cyBot;
                        // The four quadrants are the (r+1)x(r+1) squares above-left, above-right,
                        // below-left and below-right of the pixel, each including the pixel, so
                        // they overlap on its row and column.
                        if (quad == 0) { cxLeft = x - r; cxRight = x + 1; cyTop = y - r; cyBot = y + 1; }
                        else if (quad == 1) { cxLeft = x; cxRight = x + r + 1; cyTop = y - r; cyBot = y + 1; }
                        else if (quad == 2) { cxLeft = x - r; cxRight = x + 1; cyTop = y; cyBot = y + r + 1; }
                        else { cxLeft = x; cxRight = x + r + 1; cyTop = y; cyBot = y + r + 1; }
                        // Quadrants are clipped to the image, so at borders the area shrinks but
                        // never reaches zero, since the pixel itself is always inside.
                        int sx0 = Math.max(0, cxLeft), sx1 = Math.min(w, cxRight);
                        int sy0 = Math.max(0, cyTop), sy1 = Math.min(h, cyBot);
                        // Converts image rows to slab rows; every clipped quadrant row lies
                        // between winStart and winEnd, so the lookups stay inside the computed
                        // window.
                        int ly0 = sy0 - winStart, ly1 = sy1 - winStart;   // 本带内的行坐标
                        long qR = rectSum(sR, wp1, sx0, ly0, sx1, ly1);
                        long qG = rectSum(sG, wp1, sx0, ly0, sx1, ly1);
                        long qB = rectSum(sB, wp1, sx0, ly0, sx1, ly1);
                        long qL2 = rectSum(sL2, wp1, sx0, ly0, sx1, ly1);
                        double area = (double) (sx1 - sx0) * (sy1 - sy0);
                        double mr = qR / area, mg = qG / area, mb = qB / area;
                        double ml = (0.299 * qR + 0.587 * qG + 0.114 * qB) / area;  // 方差按亮度算
                        // Variance is the mean of squared luminance minus the squared mean
                        // luminance, which is rebuilt from the channel sums with the
                        // 0.299/0.587/0.114 weights.
                        double var = qL2 / area - ml * ml;
                        // Strict comparison keeps the earlier quadrant on ties, in the order
                        // top-left, top-right, bottom-left, bottom-right; the chosen means are
                        // rounded to the nearest integer.
                        if (var < bestVar) { bestVar = var; bestR = (int) (mr + 0.5); bestG = (int) (mg + 0.5); bestB = (int) (mb + 0.5); }
                    }
                    int i = y * w + x;
                    out[i] = (base[i] & 0xff000000) | (bestR << 16) | (bestG << 8) | bestB;
                }
        }
        return out;
    }

    /** 铅笔素描：(gray / (255-blurred_inv)) 颜色减淡 */
    private static float[] sketchGray(int[] base, int w, int h) {
        int n = w * h;
        float[] y = new float[n];
        float[] inv = new float[n];
        for (int i = 0; i < n; i++) {
            int c = base[i];
            float l = lum((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
            y[i] = l;
            inv[i] = 255 - l;
        }
        // Blur radius follows the short side within 2.5..9, e.g. 550 pixels gives 5.
        double sigma = Math.max(2.5, Math.min(9, Math.min(w, h) / 110.0));
        gaussianBlur(inv, w, h, sigma);  // 反色再模糊 → 颜色减淡的分母
        float[] res = new float[n];
        for (int i = 0; i < n; i++) {
            // Colour dodge: in a flat area the blurred inverse equals 255-grey, so the quotient is
            // 255 (white); a pixel darker than its surroundings gives a stroke, e.g. grey 50 with
            // blurred inverse 80 gives about 73.
            double denom = 255 - inv[i];
            // A denominator of 0.5 or less means a near-black neighbourhood and maps straight to
            // 255 without dividing; other results are capped at 255.
            res[i] = (float) Math.min(255, denom <= 0.5 ? 255 : y[i] * 255 / denom);
        }
        return res;
    }

    private static int[] sketch(int[] base, int w, int h) {
        // The dodge values become equal grey channels, keeping alpha.
        float[] dodge = sketchGray(base, w, h);
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int tone = clampD(dodge[i]);
            out[i] = pack(base[i] >>> 24, tone, tone, tone);
        }
        return out;
    }

    /**
     * 彩铅：素描灰度(pencil)层与原色按比例叠加，再提高饱和度并略微提亮。
     */
    private static int[] colorPencil(int[] base, int w, int h) {
        float[] pencil = sketchGray(base, w, h);
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // p is the same dodge tone sketch uses; each channel becomes 55% original colour and
            // 45% tone, e.g. red 200 over tone 255 gives 225.
            int p = clampD(pencil[i]);
            // 原色与铅笔层按 0.55 : 0.45 混合
            double fade = 0.55;
            r = clampD(r * fade + p * 0.45);
            g = clampD(g * fade + p * 0.45);
            b = clampD(b * fade + p * 0.45);
            // 铅笔笔触本身有颜色，不是发灰的无彩单色：显著拔高饱和度，提亮一点
            int lumC = lum(r, g, b);
            // Saturation 1.35 around the mixed colour's own luminance restores the colour the grey
            // layer diluted, followed by a 3% brightness gain.
            r = sat(r, lumC, 1.35);
            g = sat(g, lumC, 1.35);
            b = sat(b, lumC, 1.35);
            r = clampD(r * 1.03);
            g = clampD(g * 1.03);
            b = clampD(b * 1.03);
            out[i] = pack(c >>> 24, r, g, b);
        }
        return out;
    }

    /** 边界钳制访问亮度数组 */
    private static int lumAt(int[] lum, int w, int h, int x, int y) { return lum[clampIdx(y, h) * w + clampIdx(x, w)]; }

    private static int[] emboss(int[] base, int w, int h) {
        int[] lum = lumArray(base);
        int[] out = new int[base.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Weights are -2 top-left, -1 above and left, +1 centre, right and below, +2
                // bottom-right, plus 128. They sum to 1, so a flat region of luminance L gives
                // L+128 capped at 255, e.g. 100 becomes 228; edges raise or lower it by direction,
                // and borders repeat edge pixels.
                int v = -2 * lumAt(lum, w, h, x - 1, y - 1) - lumAt(lum, w, h, x, y - 1) - lumAt(lum, w, h, x - 1, y)
                        + lumAt(lum, w, h, x, y) + lumAt(lum, w, h, x + 1, y) + lumAt(lum, w, h, x, y + 1)
                        + 2 * lumAt(lum, w, h, x + 1, y + 1) + 128;
                int i = y * w + x;
                int tone = clamp255(v);
                out[i] = pack(base[i] >>> 24, tone, tone, tone);
            }
        return out;
    }

    /** 马赛克：按强度取块大小，每块用块内均色填充 */
    private static int[] mosaic(int[] base, int w, int h, double s) {
        // Block side is round(4+20s), e.g. s=0.5 gives 14 and s=1 gives 24; the last row and
        // column of blocks are cut at the image edge.
        int block = Math.max(2, (int) Math.round(4 + s * 20));
        int[] out = new int[base.length];
        for (int by = 0; by < h; by += block) {
            int ey = Math.min(h, by + block);
            for (int bx = 0; bx < w; bx += block) {
                int ex = Math.min(w, bx + block);
                long sr = 0, sg = 0, sb = 0;
                int n = 0;
                for (int y = by; y < ey; y++)
                    for (int x = bx; x < ex; x++) {
                        int c = base[y * w + x];
                        sr += (c >> 16) & 0xff;
                        sg += (c >> 8) & 0xff;
                        sb += c & 0xff;
                        n++;
                    }
                // n is at least 1 because each block starts inside the image; the averages
                // truncate.
                int ar = (int) (sr / n), ag = (int) (sg / n), ab = (int) (sb / n);
                for (int y = by; y < ey; y++)
                    for (int x = bx; x < ex; x++) {
                        int i = y * w + x;
                        out[i] = (base[i] & 0xff000000) | (ar << 16) | (ag << 8) | ab;
                    }
            }
        }
        return out;
    }

    // =================== ✨ 梦幻画意专区 ===================

    /**
     * 水彩：高斯模糊 → 降低颜色位深(量化成平涂色块) → 提饱和 → 边缘变暗做笔触。
     * 让画面像透明颜料晕染在纸上（原图的边缘细节被柔化模糊来近似"晕染"）。
     */
    private static int[] watercolor(int[] base, int w, int h) {
        // Two sigma-1.6 blurs, each three box passes of radius 1, soften colour; the edge term
        // below uses the unblurred luminance, so strokes follow the original detail.
        int[] blur = blurImage(base, w, h, 1.6);
        blur = blurImage(blur, w, h, 1.6);
        int[] lum = lumArray(base);
        int[] out = new int[base.length];
        final int bins = 14;   // 颜色量化级数：越少色块越平，越像水彩平涂
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c = blur[i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // 1) 颜色量化：把通道值压到 bins 个色阶（模拟平涂色块）
                r = clampD(mix(r, posterize(r, bins), 0.55));
                g = clampD(mix(g, posterize(g, bins), 0.55));
                b = clampD(mix(b, posterize(b, bins), 0.55));
                // 2) 提饱和：水彩颜料本就鲜艳
                int y0 = lum(r, g, b);
                r = sat(r, y0, 1.3);
                g = sat(g, y0, 1.3);
                b = sat(b, y0, 1.3);
                // 3) 边缘笔触：算梯度强度，边缘处整体压暗一点，像颜料积聚暗边
                int gx = -lumAt(lum, w, h, x - 1, y - 1) - 2 * lumAt(lum, w, h, x - 1, y) - lumAt(lum, w, h, x - 1, y + 1)
                        + lumAt(lum, w, h, x + 1, y - 1) + 2 * lumAt(lum, w, h, x + 1, y) + lumAt(lum, w, h, x + 1, y + 1);
                int gy = -lumAt(lum, w, h, x - 1, y - 1) - 2 * lumAt(lum, w, h, x, y - 1) - lumAt(lum, w, h, x + 1, y - 1)
                        + lumAt(lum, w, h, x - 1, y + 1) + 2 * lumAt(lum, w, h, x, y + 1) + lumAt(lum, w, h, x + 1, y + 1);
                // gx and gy are Sobel gradients; their absolute sum over 765, capped at 1, darkens
                // by up to 45%, e.g. a sum of 382 darkens by about 22%.
                double mag = Math.min(1, (Math.abs(gx) + Math.abs(gy)) / 765.0);
                double darken = 1 - 0.45 * mag;
                r = clampD(r * darken);
                g = clampD(g * darken);
                b = clampD(b * darken);
                out[i] = pack(base[i] >>> 24, r, g, b);
            }
        return out;
    }

    /** 通道值量化到 levels 个色阶（让色块更平、像水彩笔刷涂出来的一块块色面） */
    private static int posterize(int v, int levels) {
        // Snaps v to the nearest of levels evenly spaced values from 0 to 255; with 14 levels the
        // step is about 19.6, so 100 becomes 98, and watercolor moves only 55% of the way, landing
        // at 99.
        double step = 255.0 / (levels - 1);
        return clampD(Math.round(v / step) * step);
    }

    /**
     * 梦幻柔光电影感：整图高斯模糊并提亮后叠加(screen blend)回原图，营造浪漫柔和的光晕电影高光。
     * （和光晕专区的差别：这里是整图软光，光晕是从中心向外的径向散开）
     */
    private static int[] softGlow(int[] base, int w, int h) {
        // Sigma follows the short side within 3..10, e.g. 450 pixels gives 5.
        double sigma = Math.max(3, Math.min(10, Math.min(w, h) / 90.0));
        int[] blur = blurImage(base, w, h, sigma);
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int a = base[i], b = blur[i];
            int ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
            // The blurred copy is brightened by 1.28 and lifted by 10 before the screen blend.
            int br = clampD(((b >> 16) & 0xff) * 1.28 + 10);
            int bg = clampD(((b >> 8) & 0xff) * 1.28 + 10);
            int bb = clampD((b & 0xff) * 1.28 + 10);
            // screen 混合：1 - (1-a)*(1-b)，越亮的地方越往白色推，形成"光洒下来"的感觉
            int sr = 255 - (255 - ar) * (255 - br) / 255;
            int sg = 255 - (255 - ag) * (255 - bg) / 255;
            int sb = 255 - (255 - ab) * (255 - bb) / 255;
            // 混合比例取 0.75（不完全 screen，保留原图细节）
            int r = mix(ar, sr, 0.75);
            int g = mix(ag, sg, 0.75);
            int bl = mix(ab, sb, 0.75);
            out[i] = pack(a >>> 24, r, g, bl);
        }
        return out;
    }

    /**
     * 光晕：叠加模糊图制造软光，再以画面中心为圆心径向提亮 —— 中心最亮、越往外提亮越少，
     * 营造梦幻阳光漫射 / 浪漫笼罩的氛围（按像素位置做的环境光效果）。
     */
    private static int[] halo(int[] base, int w, int h) {
        // A wider blur than softglow's, within 8..26, e.g. a 900-pixel short side gives 20.
        double sigma = Math.max(8, Math.min(26, Math.min(w, h) / 45.0));
        int[] blur = blurImage(base, w, h, sigma);
        int[] out = new int[base.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int a = base[i], b = blur[i];
                double d = dist2(x, y, w, h);                 // 0=中心 ~2=四角
                // radial is 1 at the centre and falls linearly to 0 at squared distance 1.2, so
                // outer areas and corners get no extra lift.
                double radial = Math.max(0, 1 - d / 1.2);     // 中心强、边缘弱
                double lift = 0.22 * radial;                  // 整体提亮量（边缘不提亮）
                int ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
                int br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
                // 叠加一部分模糊图（制造软光晕），再按位置提亮（梦幻曝光感）
                double k = 0.55;
                // The blur is added rather than mixed, so every pixel brightens; original and
                // blurred 100 give 155, and at the centre the 22% lift makes 189.
                int r = clampD(ar + br * k);
                int g = clampD(ag + bg * k);
                int bl = clampD(ab + bb * k);
                r = clampD(r * (1 + lift));
                g = clampD(g * (1 + lift));
                bl = clampD(bl * (1 + lift));
                out[i] = pack(a >>> 24, r, g, bl);
            }
        return out;
    }

    // =================== ✨ 趣味创意专区 ===================

    /**
     * X光：取反(负片) → 高对比 → 青蓝色调，营造科幻X光片视觉。
     */
    private static int[] xray(int[] base, int w, int h) {
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // Inversion, then 1.3 contrast about 128, then per-channel gains: red 50 becomes 205,
            // then 228, then 160 after the 0.7 gain.
            r = 255 - r;  // 反色
            g = 255 - g;
            b = 255 - b;
            // 高对比：拉开反差，让亮部与暗部分层更清晰
            r = clampD((r - 128) * 1.3 + 128);
            g = clampD((g - 128) * 1.3 + 128);
            b = clampD((b - 128) * 1.3 + 128);
            // X光胶片偏蓝绿
            r = clampD(r * 0.7);
            g = clampD(g * 0.92);
            b = clampD(b * 1.05);
            out[i] = pack(c >>> 24, r, g, b);
        }
        return out;
    }

    /**
     * 红外：通道互换做假彩色（R←G，G←B/R 混合，B←R），
     * 绿色明显占优的植被区额外推亮偏粉白，模仿红外摄影里植被异常明亮的特征。
     */
    private static int[] infrared(int[] base, int w, int h) {
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            // 植被程度：绿色超出红、蓝中较大者越多越接近 1
            double veg = Math.max(0, Math.min(1, (g - Math.max(r, b)) / 96.0));
            // veg rises from 0 as green exceeds the larger of red and blue, reaching 1 at a
            // 96-level lead; (100,200,80) gives veg 1, red 255, green 88+22=110 and blue 88 before
            // contrast and saturation.
            int pr = clampD(g + veg * 55);   // 植被→白/粉
            int pg = clampD(clampD(b * 0.6 + r * 0.4) + veg * 22);
            int pb = clampD(r - veg * 12);   // 植被里的 B 分量压低，让粉白更纯一点
            // 轻微提对比，让层次更贴近红外影像的观感
            pr = clampD((pr - 128) * 1.08 + 128);
            pg = clampD((pg - 128) * 1.08 + 128);
            pb = clampD((pb - 128) * 1.08 + 128);
            // 轻度提饱和，突出假彩色的偏色
            int lum = lum(pr, pg, pb);
            pr = sat(pr, lum, 1.15);
            pg = sat(pg, lum, 1.15);
            pb = sat(pb, lum, 1.15);
            out[i] = pack(c >>> 24, pr, pg, pb);
        }
        return out;
    }

    /**
     * 热力：按亮度映射到多段热力色板 —— 黑 → 深紫 → 紫红 → 红 → 橙 → 金黄 → 明黄 → 近白，
     * 模拟热成像给物体分"热区"上色。
     */
    private static final double[] THERMAL_POS = {0, 0.16, 0.32, 0.48, 0.63, 0.78, 0.9, 1.0};
    /**
     * Row k is the colour at luminance THERMAL_POS[k]; both tables hold 8 entries and the
     * positions rise from 0 to 1, which the segment search needs.
     */
    private static final int[][] THERMAL_RGB = {
            {0, 0, 0},          // 冷：黑
            {40, 0, 90},        // 较冷：深紫
            {120, 0, 160},      // 次冷：紫红
            {215, 25, 45},      // 暗热：鲜红
            {255, 110, 0},      // 温热：橙
            {255, 185, 10},     // 热：金黄
            {255, 245, 90},     // 极热：明黄
            {255, 255, 255}};   // 最热：近白

    private static int[] thermal(int[] base, int w, int h) {
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            int c = base[i];
            double l = lum((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff) / 255.0;
            // 在色板的相邻两挡之间插值
            int k = 0;
            while (k < THERMAL_POS.length - 2 && l > THERMAL_POS[k + 1]) k++;
            // The search stops at k=6 at most, so k+1 stays in range; luminance 0.5 stops at k=3
            // with t about 0.13, giving about (220,36,39), while 0 gives black and 1 gives white.
            double t = (l - THERMAL_POS[k]) / (THERMAL_POS[k + 1] - THERMAL_POS[k]);
            int r = clampD(THERMAL_RGB[k][0] + (THERMAL_RGB[k + 1][0] - THERMAL_RGB[k][0]) * t);
            int g = clampD(THERMAL_RGB[k][1] + (THERMAL_RGB[k + 1][1] - THERMAL_RGB[k][1]) * t);
            int b = clampD(THERMAL_RGB[k][2] + (THERMAL_RGB[k + 1][2] - THERMAL_RGB[k][2]) * t);
            out[i] = pack(c >>> 24, r, g, b);
        }
        return out;
    }

    /** 夜视：去色 → gamma 提亮 → 染绿，并叠加噪点颗粒 + 暗角，营造夜视仪效果 */
    private static int[] nightVision(int[] base, int w, int h) {
        int[] out = new int[base.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c = base[i];
                // Exponent 0.62 lifts shadows and the 1.12 gain brightens further: luminance 0.25
                // becomes about 121, while full white reaches about 286 and clamps to 255.
                double l = lum((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff) / 255.0;
                // 提亮暗部：gamma 曲线,暗处变亮像夜视仪放大弱光
                double v = Math.pow(l, 0.62) * 255 * 1.12;
                // Noise uses seed 21, a different seed from oldphoto's grain, and stays within ±9
                // levels.
                v += noise(x, y, 21) * 9;          // 噪点颗粒
                int gv = clampD(v);
                // Green carries the full level, with red at 22% and blue at 28% of it, so 200
                // becomes (44,200,56).
                int r = clampD(gv * 0.22);
                int g = gv;
                int b = clampD(gv * 0.28);
                out[i] = pack(c >>> 24, r, g, b);
            }
        // The vignette runs on the finished green image, leaving corners at 45% of their
        // brightness.
        applyVignette(out, w, h, 0.55);
        return out;
    }
}
