/*
 * Refines a 0–255 alpha mask so its edges follow edges in the image's brightness. `filter` turns
 * the image into a 0–1 gray guide and the mask into a 0–1 source. It fits, in each window, a
 * linear model from guide to source. It then averages those models over overlapping windows and
 * maps the result back to 0–255. Every window mean comes from `boxFilter`.
 */
package landerel.grabcut;

import java.awt.image.BufferedImage;

/** Edge-aware refinement of an alpha mask, guided by the image's luminance. */
public final class GuidedFilter {

  private GuidedFilter() {}

  /**
   * The result has one entry per pixel, in row-major order, whatever length `alpha` has.
   */
  public static int[] filter(BufferedImage image, int[] alpha, int radius, double epsilon) {
    int width = image.getWidth();
    int height = image.getHeight();
    int size = width * height;
    // A radius of zero or less becomes 1, so every window is at least 3×3 away from the borders.
    int clampedRadius = Math.max(1, radius);
    double[] guide = new double[size];
    double[] source = new double[size];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int index = y * width + x;
        int rgb = image.getRGB(x, y);
        // Rec. 601 luma weights on the red, green and blue bytes. The top alpha byte is ignored,
        // which keeps gray in 0–1.
        double gray = (0.299 * ((rgb >> 16) & 0xFF)
            + 0.587 * ((rgb >> 8) & 0xFF)
            + 0.114 * (rgb & 0xFF)) / 255.0;
        guide[index] = gray;
        // A null or short mask reads as 0. Values are clamped before scaling, so 300 becomes 1.0
        // and -5 becomes 0.0.
        int value = alpha != null && index < alpha.length ? alpha[index] : 0;
        source[index] = Math.max(0, Math.min(255, value)) / 255.0;
      }
    }

    double[] meanGuide = boxFilter(guide, width, height, clampedRadius);
    double[] meanSource = boxFilter(source, width, height, clampedRadius);
    double[] guideSource = new double[size];
    double[] guideSquare = new double[size];
    for (int index = 0; index < size; index++) {
      guideSource[index] = guide[index] * source[index];
      guideSquare[index] = guide[index] * guide[index];
    }
    double[] meanGuideSource = boxFilter(guideSource, width, height, clampedRadius);
    double[] meanGuideSquare = boxFilter(guideSquare, width, height, clampedRadius);
    double[] coefficientA = new double[size];
    double[] coefficientB = new double[size];
    // Local linear model: source ~ a * guide + b within each window.
    for (int index = 0; index < size; index++) {
      double covariance = meanGuideSource[index] - meanGuide[index] * meanSource[index];
      double variance = meanGuideSquare[index] - meanGuide[index] * meanGuide[index];
      // Where the guide is flat, variance is near zero, so epsilon pushes a toward 0 and b toward
      // the local mask mean. A larger epsilon smooths more.
      coefficientA[index] = covariance / (variance + epsilon);
      coefficientB[index] = meanSource[index] - coefficientA[index] * meanGuide[index];
    }
    double[] meanA = boxFilter(coefficientA, width, height, clampedRadius);
    double[] meanB = boxFilter(coefficientB, width, height, clampedRadius);
    int[] result = new int[size];
    for (int index = 0; index < size; index++) {
      double value = meanA[index] * guide[index] + meanB[index];
      if (value < 0.0) {
        value = 0.0;
      }
      if (value > 1.0) {
        value = 1.0;
      }
      // Clamping keeps the output in 0–255. For example, 0.5 gives 127.5, which rounds to 128.
      result[index] = (int) Math.round(value * 255.0);
    }
    return result;
  }

  /** Mean over a square window clipped to the image bounds, computed with an integral image. */
  static double[] boxFilter(double[] values, int width, int height, int radius) {
    // The integral table has an extra leading row and column of zeros, so the four-corner lookups
    // need no bounds checks.
    int stride = width + 1;
    double[] integral = new double[stride * (height + 1)];
    for (int y = 0; y < height; y++) {
      double rowSum = 0.0;
      int sourceBase = y * width;
      int integralBase = (y + 1) * stride;
      int previousBase = y * stride;
      for (int x = 0; x < width; x++) {
        rowSum += values[sourceBase + x];
        integral[integralBase + x + 1] = integral[previousBase + x + 1] + rowSum;
      }
    }

    double[] out = new double[width * height];
    for (int y = 0; y < height; y++) {
      int top = Math.max(0, y - radius);
      int bottom = Math.min(height - 1, y + radius);
      for (int x = 0; x < width; x++) {
        int left = Math.max(0, x - radius);
        int right = Math.min(width - 1, x + radius);
        double sum = integral[(bottom + 1) * stride + right + 1]
            - integral[top * stride + right + 1]
            - integral[(bottom + 1) * stride + left]
            + integral[top * stride + left];
        // Windows are clipped at the border. With radius 1 at pixel (0,0), the window spans x 0–1
        // and y 0–1, so the area is 4, not 9.
        double area = (double) (right - left + 1) * (bottom - top + 1);
        out[y * width + x] = sum / area;
      }
    }
    return out;
  }
}
