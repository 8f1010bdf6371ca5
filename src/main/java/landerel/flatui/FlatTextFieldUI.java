/*
 * Gives text fields, and the password fields that FlatTheme maps to this class, a dark rounded
 * fill. installDefaults supplies theme colours and a border only where the current value is null
 * or a UIResource default, then makes the field non-opaque. paintSafely paints the rounded
 * background before the base class draws text, caret and selection. For a JPasswordField, create
 * returns a PasswordView.
 */
package landerel.flatui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.Element;
import javax.swing.text.PasswordView;
import javax.swing.text.View;

/**
 * 皮肤化输入框：圆角凹陷底 + 扁平边框，去掉厚重的默认边框。
 */
public class FlatTextFieldUI extends BasicTextFieldUI {

    public static ComponentUI createUI(JComponent c) { return new FlatTextFieldUI(); }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // The cast needs the UI to sit on a JTextField; JPasswordField is a subclass, so it
        // qualifies.
        JTextField tf = (JTextField) getComponent();
        // Colours set by the application (not UIResource) are kept, like the border below.
        if (tf.getBackground() == null || tf.getBackground() instanceof UIResource) tf.setBackground(new ColorUIResource(FlatTheme.BG_DARK));
        if (tf.getForeground() == null || tf.getForeground() instanceof UIResource) tf.setForeground(new ColorUIResource(FlatTheme.TEXT));
        if (tf.getCaretColor() == null || tf.getCaretColor() instanceof UIResource) tf.setCaretColor(new ColorUIResource(FlatTheme.ACCENT));
        if (tf.getSelectionColor() == null || tf.getSelectionColor() instanceof UIResource) tf.setSelectionColor(new ColorUIResource(FlatTheme.ACCENT_SOFT));
        if (tf.getSelectedTextColor() == null || tf.getSelectedTextColor() instanceof UIResource) tf.setSelectedTextColor(new ColorUIResource(FlatTheme.TEXT));
        if (tf.getDisabledTextColor() == null || tf.getDisabledTextColor() instanceof UIResource) tf.setDisabledTextColor(new ColorUIResource(FlatTheme.TEXT_FAINT));
        if (tf.getBorder() == null || tf.getBorder() instanceof UIResource) {
            tf.setBorder(FlatBorders.field());
        }
        // Not opaque, so the parent shows through the corners outside the rounded fill; the base
        // text UI would call paintBackground only for opaque components, so paintSafely calls it.
        tf.setOpaque(false);
    }

    @Override
    protected void paintSafely(Graphics g) {
        // This has to come before super.paintSafely, which paints highlights and text; painting
        // the background afterwards would cover them.
        paintBackground(g);
        super.paintSafely(g);
    }

    /** 密码框共用本 UI 时用掩码视图，不显示明文。 */
    @Override
    public View create(Element elem) {
        // The choice is made from the component the UI is installed on, so one class serves both
        // field types.
        return getComponent() instanceof JPasswordField ? new PasswordView(elem) : super.create(elem);
    }

    @Override
    protected void paintBackground(Graphics g) {
        JTextField tf = (JTextField) getComponent();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Disabled fields use the panel shade instead of the sunken dark fill. The fill covers the
        // full component bounds, and the border is painted over it afterwards.
        g2.setColor(tf.isEnabled() ? FlatTheme.BG_DARK : FlatTheme.BG_PANEL);
        g2.fillRoundRect(0, 0, tf.getWidth(), tf.getHeight(), FlatTheme.ARC, FlatTheme.ARC);
        g2.dispose();
    }
}
