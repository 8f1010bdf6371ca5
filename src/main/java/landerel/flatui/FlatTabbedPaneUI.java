/*
 * Restyles a tabbed pane. installDefaults shrinks the insets and sets the base class's 3D shading
 * colours to the background colour. The paint overrides draw the selected tab as a panel-coloured
 * rounded shape with an accent underline and give the hovered tab a raised fill. Tab borders are
 * not drawn, and a single 1px line below the tab area replaces the content border. Titles are
 * centred by paintText, and the focus indicator is left empty.
 */
package landerel.flatui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * 分组标签：选中态用面板底色 + 底部一道强调色，告别默认的厚重凹陷。
 */
public class FlatTabbedPaneUI extends BasicTabbedPaneUI {

    public static ComponentUI createUI(JComponent c) { return new FlatTabbedPaneUI(); }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        tabAreaInsets = new Insets(4, 6, 0, 6);
        tabInsets = new Insets(6, 12, 7, 12);
        selectedTabPadInsets = new Insets(0, 0, 0, 0);
        contentBorderInsets = new Insets(0, 0, 0, 0);
        tabRunOverlay = 0;
        lightHighlight = FlatTheme.BG;
        shadow = FlatTheme.BG;
        darkShadow = FlatTheme.BG;
        focus = FlatTheme.ACCENT;
    }

    @Override
    protected int calculateTabWidth(int placement, int index, FontMetrics fm) {
        // Adds six pixels per tab on top of the width the base class computes from title, icon and
        // tabInsets.
        return super.calculateTabWidth(placement, index, fm) + 6;
    }

    @Override
    protected void paintTabBackground(Graphics g, int placement, int tabIndex, int x, int y, int w, int h, boolean selected) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (selected) {
            g2.setColor(FlatTheme.BG_PANEL);
            // The extra 8px of height puts the lower rounded corners (ARC is 8) past the tab's
            // bottom edge, so within the tab only the top corners look rounded.
            g2.fillRoundRect(x, y, w, h + 8, FlatTheme.ARC, FlatTheme.ARC);
            g2.setColor(FlatTheme.ACCENT);
            // The accent bar is 2px high at the tab bottom and inset 8px each side; an 80px tab
            // gets a 64px bar.
            g2.fillRect(x + 8, y + h - 2, w - 16, 2);
        } else if (getRolloverTab() == tabIndex) {
            g2.setColor(FlatTheme.BG_RAISED);
            g2.fillRoundRect(x, y, w, h + 8, FlatTheme.ARC, FlatTheme.ARC);
        }
        g2.dispose();
    }

    @Override
    protected void paintTabBorder(Graphics g, int placement, int tabIndex, int x, int y, int w, int h, boolean selected) {
        // 无边框
    }

    @Override
    protected void paintContentBorder(Graphics g, int placement, int selectedIndex) {
        int w = tabPane.getWidth(), h = tabPane.getHeight();
        Insets in = tabPane.getInsets();
        int x = in.left, y = in.top;
        // The line goes just below the tab area, whose height is recomputed from the current run
        // count and tallest tab.
        int tabAreaH = calculateTabAreaHeight(placement, runCount, maxTabHeight);
        g.setColor(FlatTheme.BORDER_SOFT);
        g.fillRect(x, y + tabAreaH, w - in.left - in.right, 1);
    }

    @Override
    protected void paintText(Graphics g, int placement, Font font, FontMetrics metrics,
                             int tabIndex, String title, Rectangle textRect, boolean selected) {
        g.setFont(font);
        g.setColor(!tabPane.isEnabledAt(tabIndex) ? FlatTheme.TEXT_FAINT
                : selected ? FlatTheme.TEXT : FlatTheme.TEXT_DIM);
        // Centred horizontally by measured width; the baseline is the middle of textRect plus half
        // the ascent, raised 2px. For example, height 17 and ascent 13 give textRect.y + 13.
        g.drawString(title, textRect.x + (textRect.width - metrics.stringWidth(title)) / 2,
                textRect.y + (textRect.height + metrics.getAscent()) / 2 - 2);
    }

    @Override
    protected void paintIcon(Graphics g, int tabPlacement, int tabIndex, Icon icon, Rectangle iconRect, boolean selected) {
        if (icon != null) icon.paintIcon(tabPane, g, iconRect.x, iconRect.y);
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int placement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean selected) {
        // 焦点由选中态的强调色条体现，不额外描边
    }
}
