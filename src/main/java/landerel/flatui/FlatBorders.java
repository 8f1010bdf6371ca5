/*
 * Supplies rounded AbstractBorder instances for flat-styled components. The nested Round border
 * holds a corner arc, optional line and fill colours and fixed insets. The static factories field,
 * card and line preset those values from FlatTheme constants. Swing reads a Round's insets through
 * either getBorderInsets form and calls paintBorder on each repaint, which draws the fill before
 * the outline.
 */
package landerel.flatui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/** 构造扁平风格的圆角边框。 */
public final class FlatBorders {
    private FlatBorders() {}

    /** 圆角边框：line=线颜色（null 不画线），fill=填充（null 透明）；组件有焦点时线用强调色。 */
    public static class Round extends AbstractBorder {
        private static final long serialVersionUID = 1L;
        private final int arc;
        private final Color line;
        private final Color fill;
        /**
         * Never handed out directly: both getBorderInsets forms copy its four values, so layout
         * code that mutates a returned Insets cannot change this border.
         */
        private final Insets insets;

        public Round(int arc, Color line, Color fill, Insets insets) {
            this.arc = arc;
            this.line = line;
            this.fill = fill;
            this.insets = insets;
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(insets.top, insets.left, insets.bottom, insets.right);
        }

        /** Basic 外观的标签/按钮等经此两参形式取内边距，须与单参形式一致。 */
        @Override
        public Insets getBorderInsets(Component c, Insets into) {
            into.set(insets.top, insets.left, insets.bottom, insets.right);
            return into;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The half-pixel offset and one-pixel shrink centre a one-pixel stroke on pixels and
            // keep the right and bottom edges inside the area, e.g. x=0, w=100 gives an outline
            // from 0.5 to 99.5.
            RoundRectangle2D.Float shape = new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1f, h - 1f, arc, arc);
            if (fill != null) {
                g2.setColor(fill);
                g2.fill(shape);
            }
            if (line != null) {
                g2.setColor(c.hasFocus() ? FlatTheme.ACCENT : line);
                g2.draw(shape);
            }
            g2.dispose();
        }
    }

    /** 文本输入/下拉框用的描边边框。 */
    public static Round field() {
        return new Round(FlatTheme.ARC, FlatTheme.BORDER, null, new Insets(4, 8, 4, 8));
    }

    /** 卡片/面板用，带填充与浅描边。 */
    public static Round card() {
        return new Round(10, FlatTheme.BORDER_SOFT, FlatTheme.BG_PANEL, new Insets(8, 10, 8, 10));
    }

    /** 指定圆角的描边边框，不填充。 */
    public static Round line(int arc) {
        return new Round(arc, FlatTheme.BORDER, null, new Insets(4, 8, 4, 8));
    }
}
