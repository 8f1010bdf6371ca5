/*
 * A five-component Gaussian mixture over three-value colour vectors, where each component has a
 * full covariance matrix. Learning runs as a cycle. beginLearning clears the per-component count,
 * sum and outer-product sum, addSample adds a point to a component the caller picks, and
 * endLearning turns the totals into weights, means and covariances. updateComponent regularises
 * each covariance and caches its inverse and a log normalising term, and logDensity, assign and
 * dataCost read both. initKMeans labels samples by k-means and then runs the same learning cycle.
 */
package landerel.grabcut;

/**
 * 使用全协方差矩阵的混合高斯模型：5 个分量、3 维 RGB。
 */
public final class Gmm {
    public static final int K = 5;
    private static final int DIM = 3;
    /**
     * Log of (2π)^(3/2), the constant part of the three-dimensional Gaussian normaliser.
     */
    private static final double LOG_2PI3 = DIM * 0.5 * Math.log(2 * Math.PI);

    /**
     * Added to the covariance diagonal on every updateComponent call, so the default variance of
     * 100 is stored as 101.
     */
    private static final double REG = 1.0;
    /**
     * Any covariance whose determinant is below this is inflated along the diagonal until it
     * reaches it.
     */
    private static final double MIN_DET = 1.0;

    /**
     * pi, mean and cov are package-visible; after changing cov or pi directly, updateComponent
     * must run, or inv and logCoef go stale.
     */
    final double[] pi = new double[K];
    final double[][] mean = new double[K][DIM];
    final double[][][] cov = new double[K][DIM][DIM];

    /**
     * Derived from cov and pi by updateComponent and read by logDensity.
     */
    private final double[][][] inv = new double[K][DIM][DIM];
    private final double[] logCoef = new double[K];

    /**
     * Learning accumulators: sample count, coordinate sums and sums of x·xᵀ per component, filled
     * between beginLearning and endLearning.
     */
    private final int[] cnt = new int[K];
    private final double[][] sum = new double[K][DIM];
    private final double[][][] sq = new double[K][DIM][DIM];

    public Gmm() {
        resetDefault();
    }

    /**
     * Equal weights of 0.2, zero means and an isotropic variance of 100; used when there are no
     * samples to learn from.
     */
    private void resetDefault() {
        for (int k = 0; k < K; k++) {
            pi[k] = 1.0 / K;
            for (int i = 0; i < DIM; i++) {
                mean[k][i] = 0.0;
                for (int j = 0; j < DIM; j++) {
                    cov[k][i][j] = (i == j) ? 100.0 : 0.0;
                }
            }
            updateComponent(k);
        }
    }

    /**
     * Mutates cov[k] in place, so each call adds REG again. For example, a one-sample component
     * has covariance 0, becomes the identity with det 1, and passes without further inflation.
     */
    private void updateComponent(final int k) {
        double[][] c = cov[k];
        c[0][0] += REG;
        c[1][1] += REG;
        c[2][2] += REG;

        double det = det3(c);
        int guard = 0;
        // At most 20 extra diagonal bumps of 10 each, because guard is post-incremented against
        // 20.
        while ((det < MIN_DET || !Double.isFinite(det)) && guard++ < 20) {
            c[0][0] += 10.0 * REG;
            c[1][1] += 10.0 * REG;
            c[2][2] += 10.0 * REG;
            det = det3(c);
        }
        // If the determinant is still unusable, MIN_DET is substituted both in the inverse below
        // and in logCoef.
        if (!Double.isFinite(det) || det <= 0) {
            det = MIN_DET;
        }
        double[][] iv = inv[k];
        // Adjugate divided by the determinant. The lower triangle is copied from the upper one,
        // which matches the true inverse when cov is symmetric, as the covariances built in this
        // class are.
        iv[0][0] = (c[1][1] * c[2][2] - c[1][2] * c[2][1]) / det;
        iv[0][1] = (c[0][2] * c[2][1] - c[0][1] * c[2][2]) / det;
        iv[0][2] = (c[0][1] * c[1][2] - c[0][2] * c[1][1]) / det;
        iv[1][0] = iv[0][1];
        iv[1][1] = (c[0][0] * c[2][2] - c[0][2] * c[2][0]) / det;
        iv[1][2] = (c[0][2] * c[1][0] - c[0][0] * c[1][2]) / det;
        iv[2][0] = iv[0][2];
        iv[2][1] = iv[1][2];
        iv[2][2] = (c[0][0] * c[1][1] - c[0][1] * c[1][0]) / det;

        // Log of the weight times the normaliser 1/((2π)^(3/2)·√det). A zero-weight component gets
        // -inf so it can never be chosen.
        logCoef[k] = (pi[k] > 0)
                ? Math.log(pi[k]) - LOG_2PI3 - 0.5 * Math.log(det)
                : Double.NEGATIVE_INFINITY;
    }

    private static double det3(final double[][] m) {
        // Cofactor expansion along the first row.
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    /** 第 k 个高斯分量对 (x,y,z) 的 log 密度；若 pi[k] 为 0 则返回 -inf。 */
    private double logDensity(final int k, final double x, final double y, final double z) {
        // Zero-weight components are excluded before any arithmetic on their stale parameters.
        if (pi[k] <= 0) {
            return Double.NEGATIVE_INFINITY;
        }
        double dx = x - mean[k][0];
        double dy = y - mean[k][1];
        double dz = z - mean[k][2];
        double[][] iv = inv[k];
        // Mahalanobis quadratic form dᵀ·inv·d with d = point − mean.
        double mahal = dx * (iv[0][0] * dx + iv[0][1] * dy + iv[0][2] * dz)
                + dy * (iv[1][0] * dx + iv[1][1] * dy + iv[1][2] * dz)
                + dz * (iv[2][0] * dx + iv[2][1] * dy + iv[2][2] * dz);
        return logCoef[k] - 0.5 * mahal;
    }

    /** 返回最可能的分量下标。 */
    public int assign(final double x, final double y, final double z) {
        // Strict > keeps the lowest index on ties; if every component is -inf, component 0 is
        // returned.
        int best = 0;
        double bestLog = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < K; k++) {
            double lp = logDensity(k, x, y, z);
            if (lp > bestLog) {
                bestLog = lp;
                best = k;
            }
        }
        return best;
    }

    /** -log 混合概率（GrabCut 的数据项权重）。 */
    public double dataCost(final double x, final double y, final double z) {
        // 用 log-sum-exp 保证数值稳定
        double m = Double.NEGATIVE_INFINITY;
        // Log-sum-exp: subtracting the maximum m before exp avoids underflow. For example, log
        // densities −10 and −12 give s = 1 + e^−2 ≈ 1.135, so the cost is about 10 − 0.127 = 9.87.
        double[] logp = new double[K];
        for (int k = 0; k < K; k++) {
            logp[k] = logDensity(k, x, y, z);
            if (logp[k] > m) {
                m = logp[k];
            }
        }
        // Every weight is zero, so the highest cost is returned.
        if (m == Double.NEGATIVE_INFINITY) {
            return 10000.0;
        }
        double s = 0.0;
        for (int k = 0; k < K; k++) {
            if (logp[k] != Double.NEGATIVE_INFINITY) {
                s += Math.exp(logp[k] - m);
            }
        }
        double lse = m + Math.log(s);
        double cost = -lse;
        // Costs are clamped to [0, 10000]; a negative −log arises when the density is above 1.
        if (cost < 0) {
            cost = 0.0;
        }
        return Math.min(cost, 10000.0);
    }

    // ---------- 参数学习 ----------

    public void beginLearning() {
        // Must come before addSample. It leaves pi, mean and cov alone, so the model still scores
        // pixels until endLearning.
        for (int k = 0; k < K; k++) {
            cnt[k] = 0;
            for (int i = 0; i < DIM; i++) {
                sum[k][i] = 0.0;
                for (int j = 0; j < DIM; j++) {
                    sq[k][i][j] = 0.0;
                }
            }
        }
    }

    /**
     * k must lie in 0..K-1; sq accumulates the full outer product v·vᵀ.
     */
    public void addSample(final int k, final double x, final double y, final double z) {
        cnt[k]++;
        double[] v = {x, y, z};
        for (int i = 0; i < DIM; i++) {
            sum[k][i] += v[i];
            for (int j = 0; j < DIM; j++) {
                sq[k][i][j] += v[i] * v[j];
            }
        }
    }

    public void endLearning() {
        int total = 0;
        for (int k = 0; k < K; k++) {
            total += cnt[k];
        }
        // No samples at all: revert to the defaults instead of dividing by zero.
        if (total == 0) {
            resetDefault();
            return;
        }
        for (int k = 0; k < K; k++) {
            // An empty component keeps its old mean and covariance (with REG added again) but
            // weight 0, which makes it invisible to logDensity.
            if (cnt[k] == 0) {
                // 空分量 -> 权重置零
                pi[k] = 0.0;
                updateComponent(k);
                continue;
            }
            // Weight is the share of samples; counts 30, 10, 0, 0, 0 give 0.75, 0.25, 0, 0, 0.
            pi[k] = (double) cnt[k] / total;
            for (int i = 0; i < DIM; i++) {
                mean[k][i] = sum[k][i] / cnt[k];
            }
            for (int i = 0; i < DIM; i++) {
                for (int j = 0; j < DIM; j++) {
                    // Population covariance E[x·xᵀ] − μ·μᵀ; rounding can make it slightly
                    // indefinite, which updateComponent's regularisation absorbs.
                    cov[k][i][j] = sq[k][i][j] / cnt[k] - mean[k][i] * mean[k][j];
                }
            }
            updateComponent(k);
        }
    }

    /**
     * 简单的 k-means 初始化：把 {@code indices} 处的像素划分成 K 簇，
     * 更新 GMM 参数，并把每个像素映射到对应的分量下标。
     */
    public void initKMeans(final double[] r, final double[] g, final double[] b,
                           final int[] indices, final int[] assignOut) {
        // With no indices, the model falls back to its defaults and assignOut is left untouched.
        int n = indices.length;
        if (n == 0) {
            resetDefault();
            return;
        }
        double[][] centers = new double[K][DIM];
        for (int k = 0; k < K; k++) {
            // Seeds are taken at evenly spaced positions floor((k+0.5)·n/5). For n = 10 these are
            // 1, 3, 5, 7, 9; for n = 3 they are 0, 0, 1, 2, 2. Duplicate seeds tie, and the higher
            // index then gets no points.
            int idx = indices[Math.min(n - 1, (int) ((k + 0.5) * n / K))];
            centers[k][0] = r[idx];
            centers[k][1] = g[idx];
            centers[k][2] = b[idx];
        }
        // Labels start at 0, so the first pass reports a change for every sample not nearest to
        // seed 0.
        int[] local = new int[n];
        int[] counts = new int[K];
        double[][] sums = new double[K][DIM];

        // At most 20 rounds, ending early once no label changes.
        for (int iter = 0; iter < 20; iter++) {
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                int idx = indices[i];
                int best = 0;
                double bd = Double.MAX_VALUE;
                for (int k = 0; k < K; k++) {
                    double dx = r[idx] - centers[k][0];
                    double dy = g[idx] - centers[k][1];
                    double dz = b[idx] - centers[k][2];
                    double d = dx * dx + dy * dy + dz * dz;
                    if (d < bd) {
                        bd = d;
                        best = k;
                    }
                }
                if (local[i] != best) {
                    changed = true;
                }
                local[i] = best;
            }
            for (int k = 0; k < K; k++) {
                counts[k] = 0;
                sums[k][0] = sums[k][1] = sums[k][2] = 0;
            }
            for (int i = 0; i < n; i++) {
                int idx = indices[i];
                int k = local[i];
                counts[k]++;
                sums[k][0] += r[idx];
                sums[k][1] += g[idx];
                sums[k][2] += b[idx];
            }
            for (int k = 0; k < K; k++) {
                // An empty cluster keeps its previous centre.
                if (counts[k] > 0) {
                    centers[k][0] = sums[k][0] / counts[k];
                    centers[k][1] = sums[k][1] / counts[k];
                    centers[k][2] = sums[k][2] / counts[k];
                }
            }
            if (!changed) {
                break;
            }
        }
        beginLearning();
        for (int i = 0; i < n; i++) {
            int idx = indices[i];
            // assignOut is indexed by pixel index, not position in indices, so only the listed
            // entries are written.
            assignOut[idx] = local[i];
            addSample(local[i], r[idx], g[idx], b[idx]);
        }
        endLearning();
    }
}
