/*
 * Gives check boxes a 16-pixel painted indicator. getDefaultIcon hands BasicCheckBoxUI one shared
 * CheckIcon, which the base class paints beside the label. paint forces the theme text colour onto
 * the component before the base class draws the label.
 */
package landerel.flatui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/** 复选框：自绘圆角方框 + 强调色勾。 */
public class FlatCheckBoxUI extends BasicCheckBoxUI {
    public static ComponentUI createUI(JComponent c) {
        return new FlatCheckBoxUI();
    }

    /**
     * One instance serves every check box; it keeps no per-button state and reads selection,
     * enablement and rollover from the component passed to paintIcon, which must be an
     * AbstractButton.
     */
    private static final Icon ICON = new CheckIcon();

    @Override
    public Icon getDefaultIcon() {
        return ICON;
    }

    @Override
    public synchronized void paint(Graphics g, JComponent c) {
        c.setForeground(FlatTheme.TEXT);
        super.paint(g, c);
    }

    private static class CheckIcon implements Icon {
        public int getIconWidth() { return 16; }
        public int getIconHeight() { return 16; }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            AbstractButton b = (AbstractButton) c;
            ButtonModel m = b.getModel();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (m.isSelected()) {
                g2.setColor(b.isEnabled() ? FlatTheme.ACCENT : FlatTheme.ACCENT_SOFT);
                // The box is 15 by 15 inside the 16-pixel icon; the two strokes form a tick from
                // (4,8) down to (7,11) and up to (12,4), relative to the icon origin.
                g2.fillRoundRect(x, y, 15, 15, 5, 5);
                g2.setColor(Color.WHITE);
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.drawLine(x + 4, y + 8, x + 7, y + 11);
                g2.drawLine(x + 7, y + 11, x + 12, y + 4);
            } else {
                g2.setColor(FlatTheme.BG_DARK);
                g2.fillRoundRect(x, y, 15, 15, 5, 5);
                g2.setColor(m.isRollover() ? FlatTheme.TEXT_DIM : FlatTheme.BORDER);
                // drawRoundRect covers one pixel more than its size, so this outline spans the
                // full 16 pixels around the 15-pixel fill.
                g2.drawRoundRect(x, y, 15, 15, 5, 5);
            }
            g2.dispose();
        }
    }
}
