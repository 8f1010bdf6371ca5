/*
 * Paints a flat slider, while the base class still lays out trackRect and thumbRect and handles
 * input. This class draws a thin rounded bar, plus an accent-coloured filled part up to the thumb
 * centre for horizontal sliders. The thumb is a white circle with a focus ring. Ticks, labels and
 * the base focus rectangle are not drawn.
 */
package landerel.flatui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * 暗色扁平滑块：细轨迹（已填充部分用强调色）+ 亮色圆形滑块，无 3D。
 */
public class FlatSliderUI extends BasicSliderUI {

    public static ComponentUI createUI(JComponent c) { return new FlatSliderUI((JSlider) c); }

    public FlatSliderUI(JSlider slider) { super(slider); }

    @Override
    protected Dimension getThumbSize() { return new Dimension(14, 14); }

    @Override
    public void paintTrack(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cy = trackRect.y + trackRect.height / 2;
        int h = 4;
        // 整条轨迹
        g2.setColor(FlatTheme.BG_DARK);
        // The arc equals the 4px height so both ends are round, and cy - h/2f centres the bar in
        // trackRect. A vertical slider gets the same bar standing upright in trackRect.
        if (slider.getOrientation() == JSlider.VERTICAL) {
            g2.fill(new RoundRectangle2D.Float(trackRect.x + trackRect.width / 2 - h / 2f, trackRect.y, h, trackRect.height, h, h));
        } else {
            g2.fill(new RoundRectangle2D.Float(trackRect.x, cy - h / 2f, trackRect.width, h, h, h));
        }
        // 已填充
        int fill;
        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            // The filled length runs from the track start to the thumb centre; e.g. trackRect.x
            // 10, thumbRect.x 50 and width 14 give 57 - 10 = 47px.
            fill = thumbRect.x + thumbRect.width / 2 - trackRect.x;
        } else {
            fill = 0; // 垂直滑块仅做简化
        }
        // Nothing is drawn when fill is zero or negative, as for vertical sliders.
        if (fill > 0) {
            g2.setColor(slider.isEnabled() ? FlatTheme.ACCENT : FlatTheme.ACCENT_SOFT);
            g2.fill(new RoundRectangle2D.Float(trackRect.x, cy - h / 2f, fill, h, h, h));
        }
        g2.dispose();
    }

    @Override
    public void paintThumb(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int x = thumbRect.x, y = thumbRect.y, w = thumbRect.width, h = thumbRect.height;
        g2.setColor(slider.isEnabled() ? Color.WHITE : FlatTheme.TEXT_DIM);
        g2.fillOval(x, y, w, h);
        g2.setColor(FlatTheme.BORDER);
        g2.drawOval(x, y, w - 1, h - 1);
        if (slider.hasFocus()) {
            g2.setColor(FlatTheme.ACCENT);
            g2.setStroke(new BasicStroke(1.4f));
            // The focus ring starts 2px outside the thumb and spans w + 3, so it sits just beyond
            // the filled circle.
            g2.drawOval(x - 2, y - 2, w + 3, h + 3);
        }
        g2.dispose();
    }

    /**
     * These empty overrides drop the base tick marks, labels and dashed focus rectangle; focus
     * shows only as the ring from paintThumb.
     */
    @Override public void paintTicks(Graphics g) {}
    @Override public void paintLabels(Graphics g) {}
    @Override public void paintFocus(Graphics g) {}
}
