/*
 * Restyles JComboBox. installUI swaps the base border for plain padding and makes the box
 * non-opaque. paint fills and outlines a rounded shape itself, using the accent colour while the
 * box has focus, and then lets the base class draw only the current value. The factory overrides
 * supply an arrow button that paints just a triangle and a popup list in panel colours.
 */
package landerel.flatui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/** 下拉框：自绘圆角背景 + 简洁箭头，弹出列表用面板底色。 */
public class FlatComboBoxUI extends BasicComboBoxUI {
    public static ComponentUI createUI(JComponent c) {
        return new FlatComboBoxUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        comboBox.setOpaque(false);
        // Set after super.installUI so it replaces the installed border; these insets also bound
        // the value rectangle the base class computes for painting.
        comboBox.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 4));
        comboBox.setForeground(FlatTheme.TEXT);
        comboBox.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = c.getWidth(), h = c.getHeight();
        RoundRectangle2D.Float shape = new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, FlatTheme.ARC, FlatTheme.ARC);
        g2.setColor(FlatTheme.BG_RAISED);
        g2.fill(shape);
        g2.setColor(comboBox.hasFocus() ? FlatTheme.ACCENT : FlatTheme.BORDER_SOFT);
        g2.draw(shape);
        g2.dispose();
        // 选中项背景与文字交给基类绘制。
        // Both go in the value area only, inside the border and left of the arrow, so the
        // rounded shape and outline stay.
        paintCurrentValueBackground(g, rectangleForCurrentValue(), false);
        paintCurrentValue(g, rectangleForCurrentValue(), false);
    }

    @Override
    protected JButton createArrowButton() {
        JButton b = new JButton() {
            @Override
            public void paint(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(FlatTheme.TEXT_DIM);
                // The filled triangle is 8 pixels wide and 5 tall around the centre, e.g. a 20 by
                // 20 button gives corners (6,8) and (14,8) and a tip at (10,13).
                int cx = getWidth() / 2, cy = getHeight() / 2;
                Polygon tri = new Polygon(
                        new int[]{cx - 4, cx + 4, cx}, new int[]{cy - 2, cy - 2, cy + 3}, 3);
                g2.fill(tri);
                g2.dispose();
            }
        };
        b.setBorder(BorderFactory.createEmptyBorder());
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setPreferredSize(new Dimension(20, 20));
        return b;
    }

    @Override
    protected ComboPopup createPopup() {
        // The cast relies on the base class creating a BasicComboPopup, whose JList is then
        // recoloured.
        BasicComboPopup popup = (BasicComboPopup) super.createPopup();
        popup.getList().setBackground(FlatTheme.BG_PANEL);
        popup.getList().setForeground(FlatTheme.TEXT);
        popup.getList().setSelectionBackground(FlatTheme.ACCENT_SOFT);
        popup.getList().setSelectionForeground(FlatTheme.TEXT);
        popup.setBorder(BorderFactory.createLineBorder(FlatTheme.BORDER));
        return popup;
    }
}
