/*
 * Applies photo-style tone and color adjustments to an ARGB image on the CPU in three stages.
 * First, per-channel 256-entry tables handle exposure, white balance, black/white points,
 * brightness and contrast, so each pixel's channels are looked up rather than computed. Next, a
 * per-pixel pass adds a shadow/highlight lift and saturation/vibrance, both driven by Rec.709
 * luminance. Finally, optional clarity and sharpening passes blend each pixel against a blurred
 * copy. Alpha passes through every stage unchanged.
 */
package landerel.core;

import java.awt.image.BufferedImage;

/**
 * 在 CPU 中实现参数调整 LUT + 细化。
 */
public final class LutEngine {
    private LutEngine() {}

    public static BufferedImage apply(BufferedImage src, AdjustParams p) {
        // A null or neutral parameter set skips every stage, including clarity and sharpen, and
        // returns a copy.
        if (p == null || p.isIdentity()) return Img.copy(src);
        int w = src.getWidth(), h = src.getHeight();
        int[] px = Img.pixels(src);

        // The tables are built once per call, so the loop below costs three array lookups per
        // pixel before any optional math.
        int[][] lut = buildChannelLuts(p);
        int[] rL = lut[0], gL = lut[1], bL = lut[2];

        // 饱和度 / 自然饱和度
        double satMul = 1.0 + p.saturation / 100.0;
        double vib = p.vibrance / 100.0;

        // shadows / highlights（逐像素，基于亮度升降）
        double shAmt = p.shadows / 100.0 * 0.38;
        // The 0.38 factor caps the lift: shadows=100 on a black pixel adds round(0.38*255)=97 to
        // each channel.
        double hiAmt = p.highlights / 100.0 * 0.38;
        boolean useToneLift = (shAmt != 0 || hiAmt != 0);
        // These flags let neutral settings skip the luminance math entirely.
        boolean useSat = (satMul != 1.0 || vib != 0);

        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = (c >>> 24) & 0xFF;
            int r = rL[(c >> 16) & 0xFF];
            int g = gL[(c >> 8) & 0xFF];
            int b = bL[c & 0xFF];

            if (useToneLift || useSat) {
                // Luminance is taken from the table-mapped values, not the source, so tone lift
                // and saturation see the already adjusted colors.
                double lum = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
                if (useToneLift) {
                    // Shadows weigh in by (1-lum)^2 and highlights by lum^2. For example,
                    // shadows=100, highlights=0 and lum=0.2 give 0.38*0.64=0.2432, so d=62 is
                    // added to every channel.
                    double amt = shAmt * (1 - lum) * (1 - lum) + hiAmt * lum * lum;
                    int d = (int) Math.round(amt * 255.0);
                    r = Img.clamp(r + d, 0, 255);
                    g = Img.clamp(g + d, 0, 255);
                    b = Img.clamp(b + d, 0, 255);
                    // Luminance is recomputed so that saturation pivots around the lifted
                    // brightness.
                    lum = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
                }
                if (useSat) {
                    double m = satMul;
                    if (vib != 0) {
                        int mx = Math.max(r, Math.max(g, b));
                        int mn = Math.min(r, Math.min(g, b));
                        double curSat = mx == 0 ? 0 : (mx - mn) / (double) mx;
                        // Vibrance adds more to dull pixels: vib=0.5 and curSat=0.2 add 0.4 to m,
                        // and a negative vibrance is damped by 0.6.
                        m += vib * (1 - curSat) * (vib > 0 ? 1.0 : 0.6);
                    }
                    double lum255 = lum * 255.0;
                    // Each channel moves away from gray by the factor m: m=1 leaves it, m=0
                    // collapses it to lum255, and m>1 pushes it out.
                    r = Img.clamp((int) Math.round(lum255 + (r - lum255) * m), 0, 255);
                    g = Img.clamp((int) Math.round(lum255 + (g - lum255) * m), 0, 255);
                    b = Img.clamp((int) Math.round(lum255 + (b - lum255) * m), 0, 255);
                }
            }

            px[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        BufferedImage out = Img.fromPixels(w, h, px);
        // Clarity runs before sharpen and may be negative; sharpen applies only when positive.
        if (p.clarity != 0) out = applyClarity(out, p.clarity);
        if (p.sharpen > 0) out = applySharpen(out, p.sharpen);
        return out;
    }

    /** 每个通道一张 256 项的一维 LUT，含 色温/色调/曝光/黑白/亮度/对比 */
    static int[][] buildChannelLuts(AdjustParams p) {
        // Exposure is in stops: +1 doubles every value before the other steps.
        double gExposure = Math.pow(2.0, p.exposure);
        // Positive blacks raise the black point by up to 0.28 to crush shadows; negative blacks
        // raise it by only up to 0.06 while liftBlack below adds up to 0.12 back.
        double black = Math.max(0, p.blacks) / 100.0 * 0.28 - Math.min(0, p.blacks) / 100.0 * 0.06;
        // whites=100 drops the white point to 0.72, so inputs at or above it clip; whites=-100
        // gives 0.94, and compWhite then lowers the top to 0.88.
        double white = 1.0 - Math.max(0, p.whites) / 100.0 * 0.28 + Math.min(0, p.whites) / 100.0 * 0.06;
        double liftBlack = Math.max(0, -p.blacks) / 100.0 * 0.12;
        double compWhite = 1.0 - Math.max(0, -p.whites) / 100.0 * 0.12;
        double brightness = p.brightness / 100.0 * 0.28;
        double contrast = p.contrast / 100.0;
        // Contrast is asymmetric: +100 gives a slope of 2.6 and -100 gives 0.15.
        double contrastK = contrast >= 0 ? 1.0 + contrast * 1.6 : 1.0 + contrast * 0.85;

        double temp = p.temperature / 100.0;   // + 暖
        double tint = p.tint / 100.0;         // + 品红
        // Temperature trades red against blue by up to 28% and trims green slightly either way.
        // Positive tint cuts green by up to 22% and lifts red and blue by 10%.
        double[] gain = {
                (1.0 + temp * 0.28) * (1.0 + tint * 0.10),
                (1.0 - Math.abs(temp) * 0.05) * (1.0 - tint * 0.22),
                (1.0 - temp * 0.28) * (1.0 + tint * 0.10)
        };
        int[][] out = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < 256; i++) {
                double v = i / 255.0;
                v = v * (gExposure * gain[c]);
                // The 0.05 floor keeps the divisor positive, since the black point can reach 0.34
                // while the white point drops to 0.72.
                v = (v - black) / Math.max(0.05, white - black);
                v = v * (compWhite - liftBlack) + liftBlack;
                v += brightness;
                // Contrast pivots on mid-gray 0.5. With all parameters zero, every step is neutral
                // and out[c][i]==i.
                v = (v - 0.5) * contrastK + 0.5;
                out[c][i] = Img.clamp((int) Math.round(v * 255.0), 0, 255);
            }
        }
        return out;
    }

    /** 清晰度：中频局部对比度（大半径反锐化掩模，仅中间调） */
    private static BufferedImage applyClarity(BufferedImage src, double clarity) {
        // The blur radius scales with the short side, at least 4: 1920x1080 gives 1080/48=22.
        BufferedImage blurred = Img.gaussianBlur(src, Math.max(4, Math.min(src.getWidth(), src.getHeight()) / 48));
        int w = src.getWidth(), h = src.getHeight();
        int[] a = Img.pixels(src);
        int[] b = Img.pixels(blurred);
        double amt = (clarity / 100.0) * 1.4;
        for (int i = 0; i < a.length; i++) {
            int ca = a[i], cb = b[i];
            double lum = (0.2126 * ((ca >> 16) & 0xFF) + 0.7152 * ((ca >> 8) & 0xFF) + 0.0722 * (ca & 0xFF)) / 255.0;
            // The weight is 1 at mid-gray and falls linearly to 0.2 at pure black or white.
            double mid = 1.0 - Math.abs(lum - 0.5) * 1.6; // 中间调权重
            if (mid < 0) mid = 0;
            double k = amt * mid;
            // Each channel adds its difference from the blur times k: clarity=100 on mid-gray
            // gives k=1.4.
            int r = Img.clamp((int) Math.round(((ca >> 16) & 0xFF) + (((ca >> 16) & 0xFF) - ((cb >> 16) & 0xFF)) * k), 0, 255);
            int g = Img.clamp((int) Math.round(((ca >> 8) & 0xFF) + (((ca >> 8) & 0xFF) - ((cb >> 8) & 0xFF)) * k), 0, 255);
            int bl = Img.clamp((int) Math.round((ca & 0xFF) + ((ca & 0xFF) - (cb & 0xFF)) * k), 0, 255);
            a[i] = (ca & 0xFF000000) | (r << 16) | (g << 8) | bl;
        }
        return Img.fromPixels(w, h, a);
    }

    /** 锐化反锐化掩模 */
    private static BufferedImage applySharpen(BufferedImage src, double amount) {
        // A radius-1 box blur serves as the mask: sharpen=100 gives amt=1.6, so a 120 channel over
        // a 100 blur becomes 120+20*1.6=152.
        BufferedImage blurred = Img.boxBlur(src, 1);
        int w = src.getWidth(), h = src.getHeight();
        int[] a = Img.pixels(src);
        int[] b = Img.pixels(blurred);
        double amt = (amount / 100.0) * 1.6;
        for (int i = 0; i < a.length; i++) {
            int ca = a[i], cb = b[i];
            int r = Img.clamp((int) Math.round(((ca >> 16) & 0xFF) + (((ca >> 16) & 0xFF) - ((cb >> 16) & 0xFF)) * amt), 0, 255);
            int g = Img.clamp((int) Math.round(((ca >> 8) & 0xFF) + (((ca >> 8) & 0xFF) - ((cb >> 8) & 0xFF)) * amt), 0, 255);
            int bl = Img.clamp((int) Math.round((ca & 0xFF) + ((ca & 0xFF) - (cb & 0xFF)) * amt), 0, 255);
            a[i] = (ca & 0xFF000000) | (r << 16) | (g << 8) | bl;
        }
        return Img.fromPixels(w, h, a);
    }
}
