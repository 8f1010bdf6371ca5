/*
 * Builds small outline icons from code. of wraps a Drawer lambda in a VectorIcon. On each paint,
 * VectorIcon moves to the icon position, scales a 24-unit grid to the requested pixel size, and
 * sets antialiasing, a 1.7-unit round stroke and the component's foreground colour before running
 * the lambda. Each named factory, such as open, undo or histogram, is only a set of drawing calls
 * on that 24-unit grid, so the same shapes render at any size. Nothing is cached: every factory
 * call creates a new VectorIcon.
 */
package landerel.flatui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/** 纯代码绘制的轮廓图标（24 视口缩放），细线、圆端点。 */
public final class FlatIcons {
    private FlatIcons() {}

    /** size 为目标像素；内部按 24 视口缩放绘制。 */
    public static Icon of(int size, Drawer drawer) {
        return new VectorIcon(size, drawer);
    }

    @FunctionalInterface
    public interface Drawer {
        /**
         * Receives a private copy of the graphics that is already translated, scaled, stroked and
         * coloured; it draws in 0 to 24 coordinates and may change stroke or colour freely,
         * because the copy is disposed afterwards.
         */
        void draw(Graphics2D g2);
    }

    private static class VectorIcon implements Icon {
        private final int size;
        private final Drawer drawer;

        VectorIcon(int size, Drawer drawer) {
            this.size = size;
            this.drawer = drawer;
        }

        public int getIconWidth() { return size; }
        public int getIconHeight() { return size; }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            // Translating before scaling keeps x and y in device pixels while only the drawer's
            // coordinates are scaled.
            g2.translate(x, y);
            g2.scale(size / 24.0, size / 24.0);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // 颜色跟随组件前景色，缺省用主题文字色。
            Color fg = c == null ? FlatTheme.TEXT : c.getForeground();
            g2.setColor(fg == null ? FlatTheme.TEXT : fg);
            drawer.draw(g2);
            g2.dispose();
        }
    }

    /**
     * drawRect outlines w+1 by h+1 units, so strokeRect(g, 4, 4, 16, 16) spans 4 to 20 on the
     * 24-unit grid.
     */
    private static void strokeRect(Graphics2D g2, int x, int y, int w, int h) {
        g2.drawRect(x, y, w, h);
    }

    // ===== 文件 =====
    public static Icon open(int s) {
        return of(s, g -> { // 文件夹
            g.drawPolyline(new int[]{3, 3, 21, 21}, new int[]{8, 20, 20, 8}, 4);
            g.drawLine(3, 8, 9, 8); g.drawLine(9, 8, 11, 4); g.drawLine(11, 4, 17, 4); g.drawLine(17, 4, 19, 8); g.drawLine(19, 8, 21, 8);
        });
    }

    public static Icon save(int s) {
        return of(s, g -> { // 软盘
            strokeRect(g, 4, 4, 16, 16);
            g.drawRect(8, 4, 8, 5);
            g.drawRect(8, 14, 8, 6);
        });
    }

    public static Icon exportIcon(int s) {
        return of(s, g -> { // 导出：向下箭头 + 底线
            g.drawLine(12, 4, 12, 15);
            g.drawPolyline(new int[]{7, 12, 17}, new int[]{10, 15, 10}, 3);
            g.drawLine(4, 20, 20, 20);
        });
    }

    // ===== 编辑 =====
    public static Icon undo(int s) {
        return of(s, g -> { // 撤销：左弯箭头
            // Java arcs measure angles counter-clockwise from three o'clock, so this arc runs from
            // 100 degrees round to 360, leaving the top-right quarter open.
            g.drawArc(6, 6, 13, 13, 100, 260);
            g.drawPolyline(new int[]{11, 5, 5}, new int[]{3, 8, 14}, 3);
        });
    }

    public static Icon redo(int s) {
        return of(s, g -> { // 重做：右弯箭头（与撤销镜像）
            g.drawArc(5, 6, 13, 13, -170, 260);
            g.drawPolyline(new int[]{13, 19, 19}, new int[]{3, 8, 14}, 3);
        });
    }

    public static Icon crop(int s) {
        return of(s, g -> { // 裁剪：直角标记
            g.drawLine(6, 2, 6, 18);
            g.drawLine(6, 18, 22, 18);
            g.drawLine(2, 6, 18, 6);
            g.drawLine(18, 6, 18, 22);
        });
    }

    // ===== 图像变换 =====
    public static Icon rotate(int s) {
        return of(s, g -> { // 旋转：弧 + 箭头
            g.drawArc(4, 4, 15, 15, 40, 280);
            g.drawPolyline(new int[]{14, 20, 20}, new int[]{2, 5, 11}, 3);
        });
    }

    public static Icon flip(int s) {
        return of(s, g -> { // 水平翻转：中线 + 两个三角
            g.drawLine(12, 3, 12, 21);
            g.drawPolygon(new int[]{4, 10, 10}, new int[]{8, 5, 11}, 3);
            g.drawPolygon(new int[]{20, 14, 14}, new int[]{16, 13, 19}, 3);
        });
    }

    // ===== 模式 =====
    public static Icon text(int s) {
        return of(s, g -> { // 文字
            g.drawLine(5, 5, 19, 5);
            g.drawLine(12, 5, 12, 19);
            g.drawLine(8, 19, 16, 19);
        });
    }

    public static Icon wand(int s) {
        return of(s, g -> { // 魔棒：斜杆 + 星芒
            g.drawLine(5, 19, 16, 8);
            g.drawLine(16, 3, 17, 6); g.drawLine(20, 6, 17, 7); g.drawLine(19, 10, 17, 8);
            g.drawLine(6, 4, 7, 7); g.drawLine(10, 12, 13, 13);
        });
    }

    public static Icon brush(int s) {
        return of(s, g -> { // 画笔
            g.drawLine(14, 4, 19, 9);
            g.drawLine(19, 9, 10, 18);
            g.drawLine(10, 18, 5, 20);
            g.drawLine(5, 20, 6, 15);
            g.drawLine(6, 15, 10, 18);
        });
    }

    public static Icon eraser(int s) {
        return of(s, g -> { // 橡皮
            g.drawPolygon(new int[]{7, 15, 20, 20, 10, 5}, new int[]{15, 6, 11, 17, 17, 12}, 6);
            g.drawLine(4, 20, 20, 20);
        });
    }

    public static Icon move(int s) {
        return of(s, g -> { // 移动：十字 + 四向箭头
            g.drawLine(12, 3, 12, 21); g.drawLine(3, 12, 21, 12);
            g.drawPolyline(new int[]{8, 12, 16}, new int[]{7, 3, 7}, 3);
            g.drawPolyline(new int[]{8, 12, 16}, new int[]{17, 21, 17}, 3);
            g.drawPolyline(new int[]{7, 3, 7}, new int[]{8, 12, 16}, 3);
            g.drawPolyline(new int[]{17, 21, 17}, new int[]{8, 12, 16}, 3);
        });
    }

    public static Icon rect(int s) {
        return of(s, g -> { // 虚线选区框
            // The dash pattern is 4 units drawn and 3 skipped in grid units, so it scales with the
            // icon; this stroke replaces the shared one only inside this icon's graphics copy.
            g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    1f, new float[]{4, 3}, 0));
            strokeRect(g, 4, 6, 16, 12);
        });
    }

    // ===== 调色 =====
    public static Icon compare(int s) {
        return of(s, g -> { // 前后对比：分屏矩形
            strokeRect(g, 3, 5, 18, 14);
            g.drawLine(12, 5, 12, 19);
        });
    }

    public static Icon sliders(int s) {
        return of(s, g -> { // 滑块
            g.drawLine(4, 7, 20, 7); g.drawLine(4, 12, 20, 12); g.drawLine(4, 17, 20, 17);
            // Each 4-unit dot sits centred on its line as a slider knob, e.g. (8,5,4,4) is centred
            // at (10,7) on the top line.
            g.fillOval(8, 5, 4, 4); g.fillOval(14, 10, 4, 4); g.fillOval(6, 15, 4, 4);
        });
    }

    public static Icon curve(int s) {
        return of(s, g -> { // 色阶曲线
            g.drawLine(4, 4, 4, 20); g.drawLine(4, 20, 20, 20);
            g.drawPolyline(new int[]{4, 10, 15, 20}, new int[]{20, 18, 8, 5}, 4);
            g.fillOval(8, 16, 4, 4); g.fillOval(13, 6, 4, 4);
        });
    }

    public static Icon histogram(int s) {
        return of(s, g -> { // 直方图
            g.drawLine(4, 20, 20, 20);
            g.fillRect(6, 12, 3, 8); g.fillRect(11, 7, 3, 13); g.fillRect(16, 10, 3, 10);
        });
    }

    // ===== 主页 =====
    public static Icon image(int s) {
        return of(s, g -> { // 图片 + 山形
            strokeRect(g, 3, 5, 18, 14);
            g.fillOval(8, 8, 3, 3);
            g.drawPolyline(new int[]{3, 9, 14, 21}, new int[]{17, 11, 15, 10}, 4);
        });
    }

    public static Icon plus(int s) {
        return of(s, g -> { g.drawLine(12, 5, 12, 19); g.drawLine(5, 12, 19, 12); });
    }

    public static Icon minus(int s) {
        return of(s, g -> g.drawLine(5, 12, 19, 12));
    }

    public static Icon check(int s) {
        return of(s, g -> {
            // Replaces the shared 1.7-unit stroke with a 2.2-unit one for this icon only.
            g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawPolyline(new int[]{4, 10, 20}, new int[]{13, 18, 6}, 3);
        });
    }
}
