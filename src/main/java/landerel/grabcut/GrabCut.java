/*
 * Builds a grey alpha mask by iterated graph-cut segmentation. alpha builds a trimap from the
 * rectangle and the marks, computes the smoothing scale beta, and seeds one Gmm for the background
 * pixels and one for the foreground. Each iteration reassigns components, relearns both models,
 * builds a graph whose nodes are the pixels plus source n and sink n+1, runs max flow on a
 * large-stack thread, and relabels only the probable pixels by source reachability. The 0/255
 * result then goes through GuidedFilter and a 3×3 box feather, and definite labels are forced
 * back. The trimap, comp and colour arrays are shared in place between steps.
 */
package landerel.grabcut;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * GrabCut 交互式图像分割算法。
 *
 * <p>给定一张 RGB 图像，一个分隔时用的矩形，以及可选的前景/背景涂色标记，
 * 分割循环会为每个像素计算一个 alpha（0 表示背景，255 表示前景）：
 *
 * <ol>
 *   <li>用 k-means + 混合高斯构建前景/背景颜色模型。</li>
 *   <li>在该图上构造一个最小割/最大流图：连接 “源 = 前景” 和 “汇 = 背景”
 *       的叶节点、按颜色差加权的近邻 n-link、以及由 GMM 概率计算的数据项 t-link。</li>
 *   <li>取最小割，得到硬分割（s 侧 = 前景）。</li>
 *   <li>反复迭代：重新学习 GMM、重新构建、重新求解最小割。迭代结束后应用导向滤波，
 *       使边缘带透明。</li>
 * </ol>
 */
public final class GrabCut {

    // trimap
    private static final int BGD = 0;
    /**
     * Only PR_BGD and PR_FGD pixels are rewritten by the cut; BGD and FGD stay fixed for every
     * iteration and are reimposed on the output.
     */
    private static final int FGD = 1;
    private static final int PR_BGD = 2;
    private static final int PR_FGD = 3;

    /** n-link 平滑权重。 */
    private static final double GAMMA = 50.0;
    /** t-link 的上界（“硬”种子权重）。 */
    private static final double LAMBDA = 9.0 * GAMMA;

    /** 用户涂色画的圆形标记半径。 */
    private static final int MARK_R = 2;

    /**
     * Only static methods; no instances.
     */
    private GrabCut() {
    }

    /**
     * 为 {@code image} 计算灰度 alpha mask。
     *
     * @param image       要分割的 RGB 图像
     * @param roi         临时前景矩形（可能为 null）
     * @param fgMarks     用户涂的前景点
     * @param bgMarks     用户涂的背景点
     * @param iterations  GrabCut 迭代次数
     * @return 灰度 alpha 数组，0 表示背景、255 表示前景
     */
    public static int[] alpha(final BufferedImage image,
                              final Rectangle roi,
                              final List<Point> fgMarks,
                              final List<Point> bgMarks,
                              final int iterations) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int n = w * h;
        // Empty image: return an empty mask before any allocation.
        if (n == 0) {
            return new int[0];
        }

        final double[] r = new double[n];
        final double[] g = new double[n];
        final double[] b = new double[n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                int i = y * w + x;
                // Unpacks the 8-bit red, green and blue channels (0..255) from the packed ARGB
                // int; alpha is ignored.
                r[i] = (rgb >> 16) & 0xFF;
                g[i] = (rgb >> 8) & 0xFF;
                b[i] = rgb & 0xFF;
            }
        }

        // 1) trimap：矩形内部默认为可能前景，外部为背景；用户标记会覆盖。
        final int[] trimap = new int[n];
        final Rectangle box = clampRect(roi, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = x >= box.x && x < box.x + box.width
                        && y >= box.y && y < box.y + box.height;
                trimap[y * w + x] = inside ? PR_FGD : BGD;
            }
        }
        // Background marks go first and foreground marks second, so foreground wins where circles
        // overlap.
        applyMarks(trimap, w, h, bgMarks, BGD);
        applyMarks(trimap, w, h, fgMarks, FGD);

        // 平滑项的 beta：按相邻像素平均颜色距离。
        final double beta = calcBeta(r, g, b, w, h);

        final Gmm bgdGmm = new Gmm();
        final Gmm fgdGmm = new Gmm();
        final int[] comp = new int[n];

        // 2) 初始化 GMM。
        initGMMs(r, g, b, trimap, comp, bgdGmm, fgdGmm);

        // At least one iteration runs even when iterations is zero or negative.
        final int iters = Math.max(1, iterations);
        for (int it = 0; it < iters; it++) {
            // a) 给每个像素分配一个分量，从 trimap 再次学习每个 GMM。
            assignGMMs(r, g, b, trimap, comp, bgdGmm, fgdGmm);
            learnGMMs(r, g, b, trimap, comp, bgdGmm, fgdGmm);

            // b) 构造图并计算最小割。
            final Graph graph = constructGraph(r, g, b, trimap, bgdGmm, fgdGmm, beta, w, h);
            // Node ids n and n+1 must match the source and sink used inside constructGraph.
            runMaxFlow(graph, n, n + 1);

            // c) 从最小割更新 trimap。
            final boolean[] fromSource = graph.reachableFrom(n);
            for (int i = 0; i < n; i++) {
                if (trimap[i] == PR_BGD || trimap[i] == PR_FGD) {
                    trimap[i] = fromSource[i] ? PR_FGD : PR_BGD;
                }
            }
        }

        // 3) trimap -> 二值 alpha，再用导向滤波软化边缘。
        final int[] hard = new int[n];
        for (int i = 0; i < n; i++) {
            hard[i] = isFg(trimap[i]) ? 255 : 0;
        }
        // The 0/255 mask and the image go to GuidedFilter with 6 and 0.01; its result is then
        // box-feathered.
        final int[] soft = GuidedFilter.filter(image, hard, 6, 0.01);

        // 软化后：重新施加用户 scribble，使硬约束保证生效。
        final int[] out = feather(soft, w, h, 1);
        // Every definite pixel, including each pixel outside the clamped rectangle, ends exactly
        // at 0 or 255.
        for (int i = 0; i < n; i++) {
            if (trimap[i] == BGD) {
                out[i] = 0;
            } else if (trimap[i] == FGD) {
                out[i] = 255;
            }
        }
        return out;
    }

    // ----- trimap 辅助 -----

    private static boolean isFg(final int t) {
        return t == FGD || t == PR_FGD;
    }

    /**
     * Always returns a non-empty rectangle inside the image. A null roi covers everything. For roi
     * (x −5, y 10, width 20, height 0) on 100×50, the result is (0, 10, 15, 1). A roi wholly to
     * the right keeps a one-pixel-wide column at x = 99.
     */
    private static Rectangle clampRect(final Rectangle in, final int w, final int h) {
        if (in == null) {
            return new Rectangle(0, 0, w, h);
        }
        int x0 = Math.max(0, Math.min(w - 1, in.x));
        int y0 = Math.max(0, Math.min(h - 1, in.y));
        int x1 = Math.max(x0 + 1, Math.min(w, in.x + Math.max(1, in.width)));
        int y1 = Math.max(y0 + 1, Math.min(h, in.y + Math.max(1, in.height)));
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }

    private static void applyMarks(final int[] trimap, final int w, final int h,
                                   final List<Point> pts, final int label) {
        // A null list or a null point is skipped.
        if (pts == null) {
            return;
        }
        for (Point p : pts) {
            if (p == null) {
                continue;
            }
            for (int dy = -MARK_R; dy <= MARK_R; dy++) {
                for (int dx = -MARK_R; dx <= MARK_R; dx++) {
                    // A disc with dx² + dy² ≤ 4, covering 13 pixels, clipped at the image border.
                    if (dx * dx + dy * dy > MARK_R * MARK_R) {
                        continue;
                    }
                    int xx = p.x + dx;
                    int yy = p.y + dy;
                    if (xx < 0 || xx >= w || yy < 0 || yy >= h) {
                        continue;
                    }
                    trimap[yy * w + xx] = label;
                }
            }
        }
    }

    // ----- GrabCut 步骤 -----

    private static double calcBeta(final double[] r, final double[] g, final double[] b,
                                   final int w, final int h) {
        // beta = 1 / (2 × mean squared colour difference) over all horizontal and vertical
        // neighbour pairs. A mean of 50 gives beta 0.01. A uniform image gives 0, which makes
        // every n-link equal to GAMMA.
        double sum = 0.0;
        long count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (x > 0) {
                    sum += dist2(r, g, b, i, i - 1);
                    count++;
                }
                if (y > 0) {
                    sum += dist2(r, g, b, i, i - w);
                    count++;
                }
            }
        }
        double mean = (count == 0 || sum <= 0) ? 0.0 : sum / count;
        return mean <= 0 ? 0.0 : 1.0 / (2.0 * mean);
    }

    /**
     * Squared Euclidean distance in RGB between pixels i and j.
     */
    private static double dist2(final double[] r, final double[] g, final double[] b,
                                final int i, final int j) {
        double dr = r[i] - r[j];
        double dg = g[i] - g[j];
        double db = b[i] - b[j];
        return dr * dr + dg * dg + db * db;
    }

    private static void initGMMs(final double[] r, final double[] g, final double[] b,
                                 final int[] trimap, final int[] comp,
                                 final Gmm bgdGmm, final Gmm fgdGmm) {
        // Splits pixels by isFg, so PR_BGD goes with BGD. Each model's k-means writes comp only at
        // its own pixels, so together they label every pixel.
        int n = trimap.length;
        int bgdN = 0;
        int fgdN = 0;
        for (int t : trimap) {
            if (isFg(t)) {
                fgdN++;
            } else {
                bgdN++;
            }
        }
        int[] bgdIdx = new int[bgdN];
        int[] fgdIdx = new int[fgdN];
        int ib = 0;
        int fb = 0;
        for (int i = 0; i < n; i++) {
            if (isFg(trimap[i])) {
                fgdIdx[fb++] = i;
            } else {
                bgdIdx[ib++] = i;
            }
        }
        bgdGmm.initKMeans(r, g, b, bgdIdx, comp);
        fgdGmm.initKMeans(r, g, b, fgdIdx, comp);
    }

    private static void assignGMMs(final double[] r, final double[] g, final double[] b,
                                   final int[] trimap, final int[] comp,
                                   final Gmm bgdGmm, final Gmm fgdGmm) {
        // Each pixel takes the most likely component of the model matching its current label.
        for (int i = 0; i < trimap.length; i++) {
            comp[i] = isFg(trimap[i])
                    ? fgdGmm.assign(r[i], g[i], b[i])
                    : bgdGmm.assign(r[i], g[i], b[i]);
        }
    }

    private static void learnGMMs(final double[] r, final double[] g, final double[] b,
                                  final int[] trimap, final int[] comp,
                                  final Gmm bgdGmm, final Gmm fgdGmm) {
        // Both models are cleared, fed the pixels on their side with the component in comp, and
        // refitted; a side with no pixels resets to defaults.
        bgdGmm.beginLearning();
        fgdGmm.beginLearning();
        for (int i = 0; i < trimap.length; i++) {
            if (isFg(trimap[i])) {
                fgdGmm.addSample(comp[i], r[i], g[i], b[i]);
            } else {
                bgdGmm.addSample(comp[i], r[i], g[i], b[i]);
            }
        }
        bgdGmm.endLearning();
        fgdGmm.endLearning();
    }

    private static Graph constructGraph(final double[] r, final double[] g, final double[] b,
                                        final int[] trimap, final Gmm bgdGmm, final Gmm fgdGmm,
                                        final double beta, final int w, final int h) {
        int n = w * h;
        int s = n;
        int t = n + 1;
        // 每像素最多 12 个边槽：t-link 4 个、n-link 8 个（均含反向边）。
        Graph graph = new Graph(n + 2, 12 * n + 16);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // t-link 权重。
                if (trimap[i] == BGD) {
                    // A definite pixel is tied to its terminal with LAMBDA and has no edge to the
                    // other terminal.
                    graph.addEdge(i, t, LAMBDA);
                } else if (trimap[i] == FGD) {
                    graph.addEdge(s, i, LAMBDA);
                } else {
                    // Cutting s→i leaves the pixel on the sink side, so that edge carries the
                    // background cost; i→t carries the foreground cost symmetrically.
                    graph.addEdge(s, i, bgdGmm.dataCost(r[i], g[i], b[i]));
                    graph.addEdge(i, t, fgdGmm.dataCost(r[i], g[i], b[i]));
                }
                if (x > 0) {
                    // Contrast-sensitive smoothing: identical colours give 50. With beta 0.01 and
                    // a squared difference of 100, the weight is 50·e^−1 ≈ 18.4. Only left and
                    // upper neighbours are linked, so each 4-connected pair is added once.
                    double e = GAMMA * Math.exp(-beta * dist2(r, g, b, i, i - 1));
                    graph.addUndirected(i, i - 1, e);
                }
                if (y > 0) {
                    double e = GAMMA * Math.exp(-beta * dist2(r, g, b, i, i - w));
                    graph.addUndirected(i, i - w, e);
                }
            }
        }
        return graph;
    }

    /**
     * 在独立线程上运行最大流/最小割，并使用 256 MB 栈，
     * 因为 Dinic 的递归 DFS 在大图上可能很深。
     */
    private static void runMaxFlow(final Graph graph, final int s, final int t) {
        // A one-slot array carries any Throwable out of the lambda. The thread constructor
        // requests a 256 MB stack, and the caller joins and rethrows the failure wrapped.
        final Throwable[] err = new Throwable[1];
        Thread worker = new Thread(null, () -> {
            try {
                graph.maxFlow(s, t);
            } catch (Throwable th) {
                err[0] = th;
            }
        }, "grabcut-maxflow", 256L * 1024 * 1024);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before converting the exception, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("GrabCut 最大流被中断", ex);
        }
        if (err[0] != null) {
            throw new RuntimeException("GrabCut 最大流失败", err[0]);
        }
    }

    /** 对 alpha mask 做 (2*radius+1) 方形的 box feather，使边缘更平滑。 */
    private static int[] feather(final int[] in, final int w, final int h, final int radius) {
        // Separable sliding box sum, with borders replicated by clampIndex. Integer division
        // truncates, so 255, 255, 0 gives 170.
        int[] tmp = new int[in.length];
        // radius 1 makes a 3×3 box. Clamped indices count edge pixels more than once: at x = 0 the
        // first sum is in[0] + in[0] + in[1].
        int[] out = new int[in.length];
        // 水平。
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sum = 0;
            // Primes the window for output position 0.
            for (int x = -radius; x <= radius; x++) {
                sum += in[row + clampIndex(x, w)];
            }
            for (int x = 0; x < w; x++) {
                tmp[row + x] = sum / (2 * radius + 1);
                // After writing x, the window slides by dropping x − radius and adding x + radius
                // + 1.
                int xOut = clampIndex(x - radius, w);
                int xIn = clampIndex(x + radius + 1, w);
                sum += in[row + xIn] - in[row + xOut];
            }
        }
        // 垂直。
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int y = -radius; y <= radius; y++) {
                sum += tmp[clampIndex(y, h) * w + x];
            }
            for (int y = 0; y < h; y++) {
                int v = sum / (2 * radius + 1);
                // Clamps to the 0..255 range of the mask.
                out[y * w + x] = v < 0 ? 0 : (v > 255 ? 255 : v);
                int yOut = clampIndex(y - radius, h);
                int yIn = clampIndex(y + radius + 1, h);
                sum += tmp[yIn * w + x] - tmp[yOut * w + x];
            }
        }
        return out;
    }

    /**
     * Replicates border pixels by clamping to [0, size−1].
     */
    private static int clampIndex(final int v, final int size) {
        if (v < 0) {
            return 0;
        }
        if (v >= size) {
            return size - 1;
        }
        return v;
    }
}
