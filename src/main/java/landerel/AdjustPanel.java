/*
 * Builds a scrollable column of labelled image-adjustment sliders, grouped under section headers
 * and followed by a reset-all button and a hint label. Every slider change goes through onChange,
 * which reads all thirteen sliders into an AdjustParams via collect. While a slider is being
 * dragged, that snapshot is sent to the frame as a preview. On release it is committed, and a
 * successful commit zeroes every row. resetRows raises the syncing flag so this zeroing does not
 * re-enter onChange.
 */
package landerel;

import static landerel.flatui.FlatWidgets.section;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import landerel.core.AdjustParams;
import landerel.flatui.FlatTheme;
import landerel.flatui.FlatWidgets.SliderRow;

/** 调节滑块面板; 可由 addSection 追加分组卡片. */
public class AdjustPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Owner that receives previews and commits, and is asked whether an image is loaded.
     */
    private final MainFrame frame;
    /**
     * Column holding every row; addSection appends here, so later cards land below the hint label.
     */
    private JPanel body;

    private final SliderRow exposure, brightness, contrast, temperature, tint;
    private final SliderRow saturation, vibrance;
    private final SliderRow highlights, shadows, whites, blacks;
    private final SliderRow clarity, sharpen;

    /**
     * True only while resetRows runs; onChange returns early while it is set, so programmatic
     * zeroing never triggers a preview or commit.
     */
    private boolean syncing;

    public AdjustPanel(MainFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        setOpaque(false);

        body = new TrackPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);

        // These five rows sit before any section header; exposure alone uses a -30..30 range with
        // step hint 0.1.
        exposure = row(body, "曝光", -30, 30, 0.1);
        brightness = row(body, "亮度", -100, 100, 1);
        contrast = row(body, "对比度", -100, 100, 1);
        temperature = row(body, "色温", -100, 100, 1);
        tint = row(body, "色调", -100, 100, 1);

        body.add(section("颜色"));
        saturation = row(body, "饱和度", -100, 100, 1);
        vibrance = row(body, "自然饱和", -100, 100, 1);

        body.add(section("影调"));
        highlights = row(body, "高光", -100, 100, 1);
        shadows = row(body, "阴影", -100, 100, 1);
        whites = row(body, "白色", -100, 100, 1);
        blacks = row(body, "黑色", -100, 100, 1);

        body.add(section("细节"));
        clarity = row(body, "清晰度", -100, 100, 1);
        // Sharpen starts its range at 0, so it cannot go negative.
        sharpen = row(body, "锐化", 0, 100, 1);

        JButton resetAll = new JButton("重置全部");
        // Zeroes the rows without firing onChange, then has the frame drop its preview; nothing is
        // committed.
        resetAll.addActionListener(e -> {
            resetRows();
            frame.clearPreview();
        });
        JPanel resetRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        resetRow.setOpaque(false);
        resetRow.setAlignmentX(LEFT_ALIGNMENT);
        resetRow.add(resetAll);
        body.add(resetRow);

        JLabel hint = new JLabel("拖动预览 · 松手应用 · 双击名称重置单项");
        hint.setAlignmentX(LEFT_ALIGNMENT);
        hint.setForeground(FlatTheme.TEXT_FAINT);
        hint.setFont(hint.getFont().deriveFont(11f));
        hint.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 0));
        body.add(hint);

        JScrollPane sp = new JScrollPane(body);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setUnitIncrement(16);
        add(sp, BorderLayout.CENTER);
    }

    /** 向滑动列表末尾追加一个分组卡片. */
    public void addSection(String title, JComponent content) {
        body.add(section(title));
        content.setAlignmentX(LEFT_ALIGNMENT);
        Dimension pref = content.getPreferredSize();
        // Caps height at preferred plus 48 (preferred 120 gives 168), so BoxLayout cannot stretch
        // the card into leftover space while width stays unbounded.
        content.setMaximumSize(new Dimension(Integer.MAX_VALUE, pref.height + 48));
        body.add(content);
    }

    private SliderRow row(JPanel parent, String name, int min, int max, double stepHint) {
        SliderRow r = new SliderRow(name, min, max, 0, stepHint);
        r.setAlignmentX(LEFT_ALIGNMENT);
        // 单行紧凑: 占满宽度, 高度上限 30
        r.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        // Listener is wired before the row is added; every row starts at value 0.
        r.slider.addChangeListener(e -> onChange(r));
        parent.add(r);
        return r;
    }

    private void onChange(SliderRow row) {
        // Without an image, changes are ignored but the sliders keep their positions.
        if (syncing || !frame.hasImage()) return;
        AdjustParams p = collect();
        // True during a drag; any change that is not part of a drag is treated as a release and
        // commits.
        if (row.slider.getValueIsAdjusting()) {
            frame.previewAdjust(p);
        } else {
            // 松手: 提交调节, 成功则重置滑块
            boolean applied = frame.commitAdjust(p);
            // On a failed commit the sliders keep their values, so the next change sends them all
            // again.
            if (applied) resetRows();
        }
    }

    /**
     * Reads every row each time, so a preview or commit carries all current values, not only the
     * moved slider.
     */
    private AdjustParams collect() {
        AdjustParams p = new AdjustParams();
        p.exposure = exposure.value();
        p.brightness = brightness.value();
        p.contrast = contrast.value();
        p.temperature = temperature.value();
        p.tint = tint.value();
        p.saturation = saturation.value();
        p.vibrance = vibrance.value();
        p.highlights = highlights.value();
        p.shadows = shadows.value();
        p.whites = whites.value();
        p.blacks = blacks.value();
        p.clarity = clarity.value();
        p.sharpen = sharpen.value();
        return p;
    }

    public void resetRows() {
        syncing = true;
        for (SliderRow r : new SliderRow[]{exposure, brightness, contrast, temperature, tint, saturation, vibrance,
                highlights, shadows, whites, blacks, clarity, sharpen}) {
            r.setValueSilently(0);
        }
        syncing = false;
    }
}
