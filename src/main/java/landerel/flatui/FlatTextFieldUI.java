package landerel.flatui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * 皮肤化输入框：圆角凹陷底 + 扁平边框，去掉厚重的默认边框。
 */
public class FlatTextFieldUI extends BasicTextFieldUI {

    public static ComponentUI createUI(JComponent c) { return new FlatTextFieldUI(); }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        JTextField tf = (JTextField) getComponent();
        tf.setBackground(FlatTheme.BG_DARK);
        tf.setForeground(FlatTheme.TEXT);
        tf.setCaretColor(FlatTheme.ACCENT);
        tf.setSelectionColor(FlatTheme.ACCENT_SOFT);
        tf.setSelectedTextColor(FlatTheme.TEXT);
        tf.setDisabledTextColor(FlatTheme.TEXT_FAINT);
        // A border set by the application (not a UIResource) is kept; only a null border or a
        // look-and-feel border is replaced.
        if (tf.getBorder() == null || tf.getBorder() instanceof UIResource) {
            tf.setBorder(FlatBorders.field());
        }
        // The base text UI calls paintBackground only for opaque components.
        tf.setOpaque(true);
    }

    @Override
    protected void paintBackground(Graphics g) {
        JTextField tf = (JTextField) getComponent();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Disabled fields drop to the lighter panel tone instead of the sunken dark fill.
        g2.setColor(tf.isEnabled() ? FlatTheme.BG_DARK : FlatTheme.BG_PANEL);
        g2.fillRoundRect(0, 0, tf.getWidth(), tf.getHeight(), 8, 8);
        g2.dispose();
    }
}
