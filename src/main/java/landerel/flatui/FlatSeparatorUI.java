/*
 * Paints a separator as a single 1px line in the soft border colour, centred across the component
 * and inset 2px from each end, with a preferred thickness of 5px.
 */
package landerel.flatui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * 扁平分隔符：一条 1px 的柔和分界线（不带任何 3D 立体效果）。
 */
public class FlatSeparatorUI extends BasicSeparatorUI {

    public static ComponentUI createUI(JComponent c) { return new FlatSeparatorUI(); }

    @Override
    public void paint(Graphics g, JComponent c) {
        g.setColor(FlatTheme.BORDER_SOFT);
        if (((JSeparator) c).getOrientation() == JSeparator.VERTICAL) {
            // For a 5px-wide separator the line sits at x = 2, and its length is the height minus
            // both 2px insets.
            g.fillRect(c.getWidth() / 2, 2, 1, c.getHeight() - 4);
        } else {
            g.fillRect(2, c.getHeight() / 2, c.getWidth() - 4, 1);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Zero along the length leaves the length to the layout.
        return ((JSeparator) c).getOrientation() == JSeparator.VERTICAL
                ? new Dimension(5, 0) : new Dimension(0, 5);
    }
}
