/*
 * Replaces the tool bar's painting with a solid fill in the theme background and draws no drag
 * outline; docking and layout stay with the base class.
 */
package landerel.flatui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * 暗色扁平工具条：整块填充底色，不画边框线。
 */
public class FlatToolBarUI extends BasicToolBarUI {

    public static ComponentUI createUI(JComponent c) { return new FlatToolBarUI(); }

    @Override
    protected void paintDragWindow(Graphics g) {
        // 不绘制拖拽幽灵窗口
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        g.setColor(FlatTheme.BG);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
    }
}
