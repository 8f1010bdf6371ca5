/*
 * Builds the tone-curve panel: channel and preset selectors on top, a square editing canvas in the
 * middle, and apply and reset buttons below. The inner canvas reads the selected channel's point
 * list from frame.curves() and edits its points in place. After each edit it hands the same list
 * back through setPoints and asks the frame to rebuild the preview. The field channel is the state
 * shared by the channel box listener and the canvas, and every read or write of curve data uses it
 * as the index. Committing and clearing the preview are left to the frame.
 */
package landerel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import landerel.core.Curves;
import landerel.flatui.FlatTheme;

/* 曲线面板：色调映射的全部交互——通道选择、预设、点的新增/拖动/删除、实时预览。
   CurveEditor 是画布内部类，直接读写 MainFrame 的曲线数据。 */
public class CurvesPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final MainFrame frame;
    private final JComboBox<String> channelBox =
            new JComboBox<>(new String[]{"RGB 合成", "红 R", "绿 G", "蓝 B"});
    private final JComboBox<String> presetBox =
            new JComboBox<>(Curves.PRESET_NAMES);
    private final CurveEditor editor = new CurveEditor();

    /**
     * Selected index of channelBox, used directly as the channel index: 0 is the composite entry,
     * then red, green and blue in box order.
     */
    private int channel = 0;

    public CurvesPanel(MainFrame frame) {
        super(new BorderLayout(0, 6));
        this.frame = frame;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel top = new JPanel(new GridLayout(2, 2, 6, 6));
        top.setOpaque(false);
        top.add(new JLabel("通道"));
        top.add(channelBox);
        top.add(new JLabel("预设"));
        top.add(presetBox);
        add(top, BorderLayout.NORTH);

        editor.setPreferredSize(new Dimension(272, 272));
        add(editor, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        bottom.setOpaque(false);
        JButton apply = new JButton("应用曲线");
        apply.putClientProperty("flat.primary", Boolean.TRUE);
        // Apply only delegates; the frame decides how the edited curves reach the image.
        apply.addActionListener(e -> frame.commitCurves());
        JButton reset = new JButton("重置");
        // Order matters: the curve data is reset first so the repaint shows the neutral curve,
        // then the stale preview is dropped.
        reset.addActionListener(e -> {
            frame.curves().reset();
            editor.repaint();
            frame.clearPreview();
        });
        bottom.add(apply);
        bottom.add(reset);
        JLabel tip = new JLabel("拖动加点/移点，右键删点");
        tip.setForeground(FlatTheme.TEXT_FAINT);
        tip.setFont(tip.getFont().deriveFont(11f));
        bottom.add(tip);
        add(bottom, BorderLayout.SOUTH);

        channelBox.addActionListener(e -> {
            channel = channelBox.getSelectedIndex();
            editor.repaint();
        });
        presetBox.addActionListener(e -> {
            Curves preset = Curves.preset((String) presetBox.getSelectedItem());
            // A preset overwrites all four channels (c = 0..3), composite included, so per-channel
            // edits made earlier are lost; the preview is rebuilt so the image matches the canvas.
            for (int c = 0; c < 4; c++) {
                frame.curves().setPoints(c, preset.points(c));
            }
            editor.repaint();
            frame.previewCurves();
        });
    }

    /* 曲线编辑画布：方形区域，x=输入、y=输出（底左为 0,0） */
    private class CurveEditor extends JComponent {
        private static final long serialVersionUID = 1L;
        /**
         * Reference to a Point inside the live list for the current channel, not a copy, so
         * changing its x or y edits the curve directly; null when the last press missed every
         * point.
         */
        private Point dragPoint;
        /**
         * Set by onDrag and cleared on release, so a press and release without movement does not
         * trigger a preview rebuild.
         */
        private boolean moved;

        CurveEditor() {
            MouseAdapter ma = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    onPress(e);
                }

                public void mouseDragged(MouseEvent e) {
                    onDrag(e);
                }

                public void mouseReleased(MouseEvent e) {
                    // Preview is rebuilt once on release after a real drag; during the drag only
                    // the canvas repaints. dragPoint stays until the next press, so the click
                    // that follows still knows whether it landed on a point.
                    if (moved) {
                        frame.previewCurves();
                    }
                    moved = false;
                }

                public void mouseClicked(MouseEvent e) {
                    // Only a left double-click off the existing points adds one.
                    if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && dragPoint == null) {
                        Point v = toValue(e.getPoint());
                        frame.curves().points(channel).add(v);
                        // The new point is appended at the end of the list; passing that same list
                        // back through setPoints lets Curves take in the change before lut() is
                        // read for painting.
                        frame.curves().setPoints(channel, frame.curves().points(channel));
                        repaint();
                        frame.previewCurves();
                    }
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        private int editorSize() {
            // Side of the square plot: the smaller dimension minus an 8-pixel margin on each side,
            // e.g. a 272 by 300 canvas gives 256.
            return Math.min(getWidth(), getHeight()) - 16;
        }

        private int ox() {
            return 8;
        }

        private int oy() {
            return 8;
        }

        private Point toValue(Point p) {
            int s = editorSize();
            // Screen to curve value, e.g. with s = 256 a click at x = 136 gives 128/256*255 =
            // 127.5, rounded to 128; y is flipped, so a click at y = 8 gives 255. Clamping maps
            // clicks in the margin onto 0 or 255.
            int vx = (int) Math.round((p.x - ox()) / (double) s * 255);
            int vy = 255 - (int) Math.round((p.y - oy()) / (double) s * 255);
            return new Point(clamp(vx), clamp(vy));
        }

        private Point toScreen(Point v) {
            int s = editorSize();
            int sx = ox() + (int) Math.round(v.x / 255.0 * s);
            // Inverse of toValue: value (255, 255) lands at (8 + s, 8), the top-right corner of
            // the plot.
            int sy = oy() + (int) Math.round((255 - v.y) / 255.0 * s);
            return new Point(sx, sy);
        }

        private int clamp(int v) {
            return Math.max(0, Math.min(255, v));
        }

        private void onPress(MouseEvent e) {
            List<Point> pts = frame.curves().points(channel);
            dragPoint = null;
            for (Point p : pts) {
                // Hit radius is 9 pixels; when points overlap, the first one in list order wins.
                if (toScreen(p).distance(e.getPoint()) < 9) {
                    dragPoint = p;
                    break;
                }
            }
            // isPopupTrigger covers platforms that report the context-menu gesture on press.
            // Deletion requires more than two points and refuses points at x 0 or 255, so the
            // curve keeps both ends.
            if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                if (dragPoint != null && pts.size() > 2
                        && dragPoint.x != 0 && dragPoint.x != 255) {
                    pts.remove(dragPoint);
                    dragPoint = null;
                    repaint();
                    frame.previewCurves();
                }
            } else {
                // A left press starts a possible drag, so any earlier movement flag is discarded.
                moved = false;
            }
        }

        private void onDrag(MouseEvent e) {
            if (dragPoint == null) {
                return;
            }
            Point v = toValue(e.getPoint());
            // Points at the ends move only vertically. This keeps a point at input 0 and one at
            // 255.
            if (dragPoint.x == 0 || dragPoint.x == 255) {
                dragPoint.y = v.y; // 端点锁定横坐标
            } else {
                dragPoint.x = v.x;
                dragPoint.y = v.y;
            }
            moved = true;
            // The dragged point was changed in place, so the same list is handed back for Curves
            // to process on every drag step.
            frame.curves().setPoints(channel, frame.curves().points(channel));
            // 钳制后重新定位拖动中的点对象
            for (Point p : frame.curves().points(channel)) {
                // The 1-unit tolerance on each axis absorbs any small adjustment setPoints makes;
                // if no point is that close, dragPoint keeps its old object.
                if (Math.abs(p.x - dragPoint.x) <= 1 && Math.abs(p.y - dragPoint.y) <= 1) {
                    dragPoint = p;
                    break;
                }
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int s = editorSize();
            int ox = ox(), oy = oy();
            g2.setColor(FlatTheme.BG_DARK);
            g2.fillRoundRect(ox, oy, s, s, FlatTheme.ARC, FlatTheme.ARC);
            // 网格
            g2.setColor(FlatTheme.BORDER_SOFT);
            // Three inner lines per axis split the plot into quarters, e.g. offsets 64, 128 and
            // 192 when s = 256.
            for (int i = 1; i < 4; i++) {
                int p = ox + s * i / 4;
                g2.drawLine(p, oy, p, oy + s);
                int q = oy + s * i / 4;
                g2.drawLine(ox, q, ox + s, q);
            }
            // 基准对角线
            g2.setColor(FlatTheme.BG_PRESS);
            // Identity line from bottom-left (0,0) to top-right (255,255), the curve that leaves
            // tones unchanged.
            g2.drawLine(ox, oy + s, ox + s, oy);
            // 曲线
            int[] lut = frame.curves().lut(channel);
            Color curveColor;
            switch (channel) {
                case Curves.R: curveColor = new Color(0xFF6B6B); break;
                case Curves.G: curveColor = new Color(0x51CF66); break;
                case Curves.B: curveColor = new Color(0x74C0FF); break;
                // The composite channel, and any other index, uses the theme accent.
                default: curveColor = FlatTheme.ACCENT;
            }
            g2.setColor(curveColor);
            g2.setStroke(new BasicStroke(1.8f));
            // Polyline through all 256 input values: x follows the input, y rises from the bottom
            // with lut output, giving 255 segments.
            int lx = ox, ly = oy + s - (int) Math.round(lut[0] / 255.0 * s);
            for (int vx = 1; vx < 256; vx++) {
                int sx = ox + (int) Math.round(vx / 255.0 * s);
                int sy = oy + s - (int) Math.round(lut[vx] / 255.0 * s);
                g2.drawLine(lx, ly, sx, sy);
                lx = sx;
                ly = sy;
            }
            // 锚点
            for (Point p : new ArrayList<>(frame.curves().points(channel))) {
                Point sp = toScreen(p);
                g2.setColor(Color.WHITE);
                g2.fillOval(sp.x - 4, sp.y - 4, 8, 8);
                g2.setColor(curveColor);
                g2.fillOval(sp.x - 3, sp.y - 3, 6, 6);
            }
        }
    }
}
