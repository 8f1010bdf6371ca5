/*
 * Builds shared widgets: a section heading label, two icon-over-text buttons with fixed size
 * limits, and SliderRow. SliderRow pairs a label, an integer JSlider and a text box showing the
 * slider value times scale. The slider holds the state: the box is rewritten from it on each
 * change, and typed values are turned back into a clamped slider slot.
 */
package landerel.flatui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * 一组统一化的控件构建助手：分组标题、工具按钮、命令按钮、数值滑块行。
 */
public final class FlatWidgets {
    private FlatWidgets() {}

    /** 面板中的小节标题（粗体小字）。 */
    public static JLabel section(String text) {
        JLabel l = new JLabel(text);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setForeground(FlatTheme.TEXT_DIM);
        // Derived from the label's current font, so it keeps that family but becomes bold 12pt.
        l.setFont(l.getFont().deriveFont(Font.BOLD, 12f));
        l.setBorder(BorderFactory.createEmptyBorder(8, 2, 4, 2));
        return l;
    }

    /** 工具箱图标+文字切换按钮（文字位于图标下方）。 */
    public static JToggleButton toolButton(String label, Icon icon, String tip) {
        JToggleButton b = new JToggleButton(label, icon);
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        b.setFont(b.getFont().deriveFont(10.5f));
        b.setToolTipText(tip);
        b.setBorder(BorderFactory.createEmptyBorder(6, 2, 5, 2));
        // Preferred 56 x 52, with a 48 x 48 minimum and a 72 x 56 maximum, keeps tool buttons a
        // near-uniform tile in layouts that honour these limits.
        b.setPreferredSize(new Dimension(56, 52));
        b.setMaximumSize(new Dimension(72, 56));
        b.setMinimumSize(new Dimension(48, 48));
        b.setForeground(FlatTheme.TEXT_DIM);
        return b;
    }

    /** 图标+文字的命令型按钮。 */
    public static JButton commandButton(String label, Icon icon, String tip) {
        // Same construction and sizes as toolButton, but a plain JButton that does not stay
        // selected.
        JButton b = new JButton(label, icon);
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        b.setFont(b.getFont().deriveFont(10.5f));
        b.setToolTipText(tip);
        b.setBorder(BorderFactory.createEmptyBorder(6, 2, 5, 2));
        b.setPreferredSize(new Dimension(56, 52));
        b.setMaximumSize(new Dimension(72, 56));
        b.setMinimumSize(new Dimension(48, 48));
        b.setForeground(FlatTheme.TEXT_DIM);
        return b;
    }


    /**
     * 数值滑块行：标签（双击重置）+ 滑块 + 数值输入框。
     * scale 把整型槽位映射到显示数值。
     */
    public static class SliderRow extends JPanel {
        private static final long serialVersionUID = 1L;
        public final JSlider slider;
        public final JTextField valueBox;
        private final double scale;
        /**
         * True while this row updates the box itself, so the slider's change listener skips its
         * own rewrite.
         */
        private boolean syncing;

        public SliderRow(String label, int min, int max, int def, double scale) {
            super(new BorderLayout(6, 0));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            this.scale = scale;
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

            JLabel name = new JLabel(label);
            name.setForeground(FlatTheme.TEXT);
            name.setPreferredSize(new Dimension(64, 20));
            slider = new JSlider(min, max, def);
            slider.setOpaque(false);
            slider.setPreferredSize(new Dimension(90, 22));
            valueBox = new JTextField(format(def), 4);
            valueBox.setHorizontalAlignment(SwingConstants.CENTER);
            valueBox.setPreferredSize(new Dimension(46, 22));
            add(name, BorderLayout.WEST);
            add(slider, BorderLayout.CENTER);
            add(valueBox, BorderLayout.EAST);

            slider.addChangeListener(e -> {
                // Only this row's listener checks syncing; other change listeners on the slider
                // still see every value change.
                if (syncing) return;
                syncing = true;
                valueBox.setText(format(slider.getValue()));
                syncing = false;
            });
            valueBox.addActionListener(e -> {
                try {
                    double v = Double.parseDouble(valueBox.getText().trim());
                    // The typed value is divided by scale, rounded and clamped to the slider
                    // range. With scale 0.1 and range 0..100, "3.46" gives slot 35, shown as
                    // "3.5"; "20" clamps to 100, shown as "10".
                    int slot = Math.max(min, Math.min(max, (int) Math.round(v / scale)));
                    slider.setValue(slot);
                    // An unchanged slot fires no change event, so the box is set here too.
                    valueBox.setText(format(slider.getValue()));
                } catch (NumberFormatException ex) {
                    // Text that does not parse is replaced by the current slider value.
                    valueBox.setText(format(slider.getValue()));
                }
            });
            // 双击标签重置到默认
            name.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // setValue fires the change listener, which refreshes the box; nothing changes
                    // if the slider already sits at def.
                    if (e.getClickCount() == 2) slider.setValue(def);
                }
            });
            name.setToolTipText("双击重置");
        }

        private String format(int slot) {
            double v = slot * scale;
            // A scale of 1 or more shows a whole number, dropping any fraction. Smaller scales
            // show one decimal only when needed; with scale 0.1, slot 15 gives "1.5" and slot 20
            // gives "2".
            if (scale >= 1.0) return Integer.toString((int) v);
            return v == Math.floor(v) ? Integer.toString((int) v) : String.format("%.1f", v);
        }

        /** 当前显示数值（已应用 scale）。 */
        public double value() {
            return slider.getValue() * scale;
        }

        public void setValueSilently(double dvalue) {
            syncing = true;
            // Rounded to the nearest slot, which the slider clamps to its range. The box is set
            // directly because the row's listener skips while syncing is set.
            slider.setValue((int) Math.round(dvalue / scale));
            valueBox.setText(format(slider.getValue()));
            syncing = false;
        }
    }
}
