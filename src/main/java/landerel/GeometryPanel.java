/*
 * Builds a scrolling column of geometry tools: rotation and flips, cropping, perspective
 * correction, lens distortion, wave and swirl. Each tool acts on the frame's base image. Every
 * button comes from btn, which runs its action only while the frame has an image. Each action
 * computes a new image through Geometry and passes any non-null result to applyCommitted with a
 * history name. Crop and perspective take two steps: one button switches the canvas tool so the
 * user can mark the area, and a second reads the canvas state, applies it and clears the marks.
 */
package landerel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import landerel.core.Geometry;
import landerel.flatui.FlatWidgets;

/** 旋转 / 透视 / 裁剪 / 畸变 / 扭曲。 */
public class GeometryPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final MainFrame frame;
    private final FlatWidgets.SliderRow angleRow, lensRow, waveRow, swirlRow;
    /**
     * Entries are "w:h" strings that aspect() parses. The first entry stands for a free ratio.
     */
    private final JComboBox<String> ratioBox = new JComboBox<>(
            new String[]{"自由", "1:1", "4:3", "3:2", "16:9", "3:4", "2:3", "9:16"});
    private final JCheckBox waveVertical = new JCheckBox("波纹竖直传播", false);

    public GeometryPanel(MainFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        setOpaque(false);
        JPanel col = new TrackPanel();
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.setOpaque(false);
        col.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));

        col.add(FlatWidgets.section("旋转与翻转"));
        JPanel rotRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2)); rotRow.setOpaque(false);
        rotRow.add(btn("左旋 90°", () -> apply(Geometry.rotate90(frame.baseImage(), false), "左旋90°")));
        rotRow.add(btn("右旋 90°", () -> apply(Geometry.rotate90(frame.baseImage(), true), "右旋90°")));
        col.add(rotRow);
        // 四个按钮一行放不下，翻转另起一行，免得折行后被 BoxLayout 藏掉。
        JPanel flipRow = leftRow(btn("水平翻转", () -> apply(Geometry.flipH(frame.baseImage()), "水平翻转")));
        flipRow.add(btn("垂直翻转", () -> apply(Geometry.flipV(frame.baseImage()), "垂直翻转")));
        col.add(flipRow);
        angleRow = new FlatWidgets.SliderRow("角度", -180, 180, 0, 1.0);
        col.add(angleRow);
        col.add(leftRow(btn("应用任意角度旋转", () -> {
            // A zero angle is skipped, so no history step is recorded for a rotation that changes
            // nothing. The slider value is passed to rotate unchanged.
            if (angleRow.value() != 0) apply(Geometry.rotate(frame.baseImage(), angleRow.value()), "旋转");
        })));

        col.add(FlatWidgets.section("裁剪"));
        JPanel cropRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2)); cropRow.setOpaque(false);
        cropRow.add(new JLabel("比例"));
        cropRow.add(ratioBox);
        cropRow.add(btn("开始框选", () -> {
            frame.setTool(CanvasPanel.Tool.CROP);
            // The current ratio is sent to the canvas when cropping starts, and the combo listener
            // below sends it again whenever the ratio changes.
            frame.canvas().setCropAspect(aspect());
            frame.setStatus("在画布上拖出裁剪框，再点「应用裁剪」");
        }));
        col.add(cropRow);
        ratioBox.addActionListener(e -> frame.canvas().setCropAspect(aspect()));
        JPanel cropBtn = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2)); cropBtn.setOpaque(false);
        cropBtn.add(btn("应用裁剪", () -> {
            Rectangle r = frame.canvas().getCropRect();
            // getCropRect gives null until a box has been dragged out. In that case the user gets
            // a status hint and nothing is applied.
            if (r == null) { frame.setStatus("还没有裁剪框：先在画布上拖出选框"); return; }
            apply(Geometry.crop(frame.baseImage(), r), "裁剪");
            // The box is cleared only after the crop is committed, so it does not stay drawn over
            // the smaller image.
            frame.canvas().clearCrop();
        }));
        cropBtn.add(btn("取消选框", () -> frame.canvas().clearCrop()));
        col.add(cropBtn);

        col.add(FlatWidgets.section("透视矫正"));
        JPanel prow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2)); prow.setOpaque(false);
        prow.add(btn("点选四角", () -> {
            // Old points are cleared first, so the next four clicks start a fresh set.
            frame.canvas().clearPerspective();
            frame.setTool(CanvasPanel.Tool.PERSPECTIVE);
            frame.setStatus("依次点击要矫正区域的四角：左上、右上、右下、左下");
        }));
        prow.add(btn("执行矫正", () -> {
            List<Point> pts = frame.canvas().getPerspectivePoints();
            // Exactly four points are required. With three, for example, the status shows "3" and
            // no image is produced.
            if (pts.size() != 4) { frame.setStatus("透视点不足 4 个（当前 " + pts.size() + " 个）"); return; }
            Point2D[] p = new Point2D[4];
            // Points keep their click order, which the status prompt asks to be top-left,
            // top-right, bottom-right, bottom-left.
            for (int i = 0; i < 4; i++) p[i] = new Point2D.Double(pts.get(i).x, pts.get(i).y);
            apply(Geometry.perspective(frame.baseImage(), p), "透视矫正");
            frame.canvas().clearPerspective();
        }));
        prow.add(btn("清除点", () -> frame.canvas().clearPerspective()));
        col.add(prow);

        col.add(FlatWidgets.section("畸变与扭曲"));
        lensRow = new FlatWidgets.SliderRow("畸变", -100, 100, 0, 1.0);
        col.add(lensRow);
        col.add(leftRow(btn("应用畸变（正=桶形 负=枕形）", () -> {
            // The slider range of -100 to 100 is scaled to -1 to 1, so 50 is passed as 0.5.
            if (lensRow.value() != 0) apply(Geometry.lensDistort(frame.baseImage(), lensRow.value() / 100.0), "畸变");
        })));
        waveRow = new FlatWidgets.SliderRow("波浪", 0, 40, 12, 1.0);
        col.add(waveRow);
        JPanel wrow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0)); wrow.setOpaque(false);
        waveVertical.setOpaque(false);
        wrow.add(waveVertical);
        wrow.add(btn("应用波浪", () -> {
            // A zero amplitude is skipped. The slider value and the fixed 130.0 are passed
            // unchanged, and the checkbox selects the vertical variant.
            if (waveRow.value() != 0) apply(Geometry.wave(frame.baseImage(), waveRow.value(), 130.0, waveVertical.isSelected()), "波浪");
        }));
        col.add(wrow);
        swirlRow = new FlatWidgets.SliderRow("旋涡", -100, 100, 0, 1.0);
        col.add(swirlRow);
        col.add(leftRow(btn("应用旋涡", () -> {
            // The slider is scaled to a range of -2.6 to 2.6, so 50 gives 0.5 × 2.6 = 1.3.
            if (swirlRow.value() != 0) apply(Geometry.swirl(frame.baseImage(), swirlRow.value() / 100.0 * 2.6), "旋涡");
        })));

        // BoxLayout 按各行的 X 对齐排布：全部左对齐，滑块和标题才铺满整列。
        for (Component c : col.getComponents()) ((JComponent) c).setAlignmentX(LEFT_ALIGNMENT);

        JScrollPane sp = new JScrollPane(col);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Scrolls 16 pixels per wheel step rather than the much smaller default.
        sp.getVerticalScrollBar().setUnitIncrement(16);
        add(sp, BorderLayout.CENTER);
    }

    /**
     * Returns width divided by height, or 0 for the free ratio. For example, "16:9" gives about
     * 1.778 and "3:4" gives 0.75.
     */
    private double aspect() {
        String s = (String) ratioBox.getSelectedItem();
        if (s == null || s.equals("自由")) return 0;
        String[] q = s.split(":");
        return Double.parseDouble(q[0]) / Double.parseDouble(q[1]);
    }

    private JButton btn(String txt, Runnable r) {
        JButton b = new JButton(txt);
        // Checking for an image here lets every action call baseImage without its own check.
        // Without an image, the user only sees a prompt.
        b.addActionListener(e -> { if (frame.hasImage()) r.run(); else frame.setStatus("先打开一张图片"); });
        return b;
    }

    private JPanel leftRow(JComponent c) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        p.setOpaque(false);
        p.add(c);
        return p;
    }

    private void apply(BufferedImage r, String name) {
        // If a Geometry call returns null, nothing is committed and the history is left unchanged.
        if (r != null) frame.applyCommitted(r, name);
    }
}
