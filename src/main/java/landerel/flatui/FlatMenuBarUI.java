/*
 * Paints the menu bar without calling the base paint: it fills the full bounds with
 * FlatTheme.BG_PANEL, then draws a one-pixel FlatTheme.BORDER_SOFT line along the bottom row.
 */
package landerel.flatui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

/** 菜单条：面板底色 + 底部细分隔线。 */
public class FlatMenuBarUI extends BasicMenuBarUI {
    public static ComponentUI createUI(JComponent c) {
        return new FlatMenuBarUI();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        g.setColor(FlatTheme.BG_PANEL);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
        g.setColor(FlatTheme.BORDER_SOFT);
        g.fillRect(0, c.getHeight() - 1, c.getWidth(), 1);
    }
}
