/*
 * Paints a dark flat scroll bar. The arrow buttons are replaced with zero-size buttons, so the
 * thumb can use the whole track. The track is filled with the theme background, and the thumb is a
 * padded rounded bar whose shade follows drag and rollover state. The base class still does layout
 * and scrolling; this class only changes sizes and painting.
 */
package landerel.flatui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * 暗色扁平滚动条：细轨迹、圆角滑块、悬停变亮，无上下箭头按钮。
 */
public class FlatScrollBarUI extends BasicScrollBarUI {

    public static ComponentUI createUI(JComponent c) { return new FlatScrollBarUI(); }

    @Override
    protected void configureScrollBarColors() {
        this.thumbColor = FlatTheme.BG_PRESS;
        this.thumbHighlightColor = FlatTheme.BG_HOVER;
        this.trackColor = FlatTheme.BG;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Ten pixels thick; 48 is the preferred length along the scroll direction.
        return scrollbar.getOrientation() == JScrollBar.VERTICAL
                ? new Dimension(10, 48) : new Dimension(48, 10);
    }

    @Override protected JButton createDecreaseButton(int o) { return zeroButton(); }
    @Override protected JButton createIncreaseButton(int o) { return zeroButton(); }

    /**
     * Zero preferred, minimum and maximum sizes leave the arrow buttons no room in the base
     * layout, so no step arrows appear.
     */
    private JButton zeroButton() {
        JButton b = new JButton();
        b.setPreferredSize(new Dimension(0, 0));
        b.setMinimumSize(new Dimension(0, 0));
        b.setMaximumSize(new Dimension(0, 0));
        return b;
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
        g.setColor(FlatTheme.BG);
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
        if (r.isEmpty() || !scrollbar.isEnabled()) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Dragging wins over rollover: a dragged thumb gets the faint text colour, a hovered one
        // the press shade and an idle one the hover shade.
        boolean hover = isDragging || isThumbRollover();
        g2.setColor(isDragging ? FlatTheme.TEXT_FAINT : (hover ? FlatTheme.BG_PRESS : FlatTheme.BG_HOVER));
        int pad = 2;
        // The 2px pad on every side shrinks the drawn bar, e.g. a 10px-wide thumb rect becomes a
        // 6px bar with 6px corner arcs.
        g2.fill(new RoundRectangle2D.Float(r.x + pad, r.y + pad, r.width - pad * 2, r.height - pad * 2, 6, 6));
        g2.dispose();
    }
}
