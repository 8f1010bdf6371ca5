/*
 * Renders AbstractButtons as flat rounded shapes. installUI turns off Swing's own opacity, border
 * and focus painting and adds padding and a hand cursor. paint then draws the whole button without
 * calling the base paint: it picks a background from the enabled, pressed or selected, primary,
 * danger and rollover states in that order, with the client properties flat.primary, flat.danger
 * and flat.filled choosing among them, and then centres the icon and text on top.
 */
package landerel.flatui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * 按钮 UI：以 {@link BasicButtonUI} 为底，自绘圆角背景与状态色。
 * 主按钮（client property {@code flat.primary = true}）用强调色填充。
 */
public class FlatButtonUI extends BasicButtonUI {
    public static ComponentUI createUI(JComponent c) {
        return new FlatButtonUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton b = (AbstractButton) c;
        b.setOpaque(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setRolloverEnabled(true);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Only a missing or look-and-feel-supplied border is replaced, so a border the application
        // set explicitly keeps its own padding.
        if (b.getBorder() == null || b.getBorder() instanceof UIResource) {
            b.setBorder(BorderFactory.createEmptyBorder(5, 12, 5, 12));
        }
        b.setForeground(FlatTheme.TEXT);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel m = b.getModel();
        int w = c.getWidth(), h = c.getHeight();
        boolean primary = Boolean.TRUE.equals(b.getClientProperty("flat.primary"));
        boolean danger = Boolean.TRUE.equals(b.getClientProperty("flat.danger"));
        boolean selected = b instanceof JToggleButton && b.isSelected();
        // A selected toggle button counts as pressed, so it keeps the pressed colour after the
        // mouse is released.
        boolean pressed = m.isPressed() || selected;

        Color bg;
        if (!b.isEnabled()) bg = FlatTheme.BG_PANEL;
        else if (pressed) bg = primary ? FlatTheme.ACCENT_DARK : FlatTheme.BG_PRESS;
        else if (primary) bg = FlatTheme.ACCENT;
        else if (danger) bg = FlatTheme.DANGER;
        else if (m.isRollover()) bg = FlatTheme.BG_HOVER;
        else bg = FlatTheme.BG_RAISED;

        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        RoundRectangle2D.Float shape = new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, FlatTheme.ARC, FlatTheme.ARC);
        // 普通静止按钮：浅底 + 描边；其余状态（含禁用）用状态色填充。
        if (b.isEnabled() && !primary && !danger && !selected && !m.isRollover()
                && !Boolean.TRUE.equals(b.getClientProperty("flat.filled"))) {
            g2.setColor(FlatTheme.BG_RAISED);
            g2.fill(shape);
            g2.setColor(FlatTheme.BORDER_SOFT);
            g2.draw(shape);
        } else {
            // Reached by disabled buttons, which get the BG_PANEL fill chosen above with no
            // outline, and by any button with flat.filled set, which shows its state colour even
            // when idle.
            g2.setColor(bg);
            g2.fill(shape);
        }
        // 选中的切换按钮加强调色描边。
        if (selected) {
            g2.setColor(FlatTheme.ACCENT);
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, FlatTheme.ARC, FlatTheme.ARC));
        }
        // installUI turns focus painting off, so this ring appears only if focus painting is
        // re-enabled afterwards; it is inset one more pixel so it sits inside the outer outline.
        if (b.hasFocus() && b.isFocusPainted()) {
            g2.setColor(FlatTheme.ACCENT);
            g2.setStroke(new BasicStroke(1.4f));
            g2.draw(new RoundRectangle2D.Float(1.5f, 1.5f, w - 3f, h - 3f, FlatTheme.ARC, FlatTheme.ARC));
        }
        g2.dispose();

        // 内容（图标+文字居中）
        String text = b.getText();
        Icon icon = b.getIcon();
        FontMetrics fm = c.getFontMetrics(c.getFont());
        boolean hasText = text != null && !text.isEmpty();
        int gap = (icon != null && hasText) ? b.getIconTextGap() : 0;
        int textW = hasText ? fm.stringWidth(text) : 0;
        int iconW = icon == null ? 0 : icon.getIconWidth();
        int iconH = icon == null ? 0 : icon.getIconHeight();
        Color fg = !b.isEnabled() ? FlatTheme.TEXT_FAINT : (primary || danger ? Color.WHITE : FlatTheme.TEXT);
        Icon paintIcon = icon;
        if (!b.isEnabled() && b.getDisabledIcon() != null) paintIcon = b.getDisabledIcon();

        // Only BOTTOM stacks the icon above the text; every other vertical text position falls
        // through to the side-by-side layout below, which always puts the icon left of the text.
        if (icon != null && hasText && b.getVerticalTextPosition() == SwingConstants.BOTTOM) {
            // 图标在上、文字在下。
            int cy = (h - (iconH + gap + fm.getHeight())) / 2;
            paintIcon.paintIcon(c, g, (w - iconW) / 2, cy);
            g.setColor(fg);
            g.setFont(c.getFont());
            g.drawString(text, (w - textW) / 2, cy + iconH + gap + fm.getAscent());
            return;
        }

        int contentW = iconW + (iconW > 0 && textW > 0 ? gap : 0) + textW;
        // Centres icon, gap and text as one block: with w=100, a 16-pixel icon, gap 4 and text 40
        // wide, contentW is 60, so the icon starts at x=20 and the text at x=40.
        int x = (w - contentW) / 2;
        int cy = h / 2;
        if (icon != null) {
            paintIcon.paintIcon(c, g, x, cy - iconH / 2);
            x += iconW + gap;
        }
        if (hasText) {
            g.setColor(fg);
            g.setFont(c.getFont());
            // Estimates a centred baseline from the ascent alone, e.g. h=30 and ascent 12 give
            // ty=20; content goes on the caller's Graphics rather than the disposed antialiased
            // copy, leaving its colour and font changed.
            int ty = cy + fm.getAscent() / 2 - 1;
            g.drawString(text, x, ty);
        }
    }
}
