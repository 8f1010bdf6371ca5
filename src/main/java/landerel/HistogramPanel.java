/*
 * Shows a histogram of the image passed to refresh. Luminance and the red, green and blue channels
 * are drawn as overlapping translucent bars on a log scale, with summary statistics below. refresh
 * computes a Histogram once and stores it, and the inner view only reads that stored result when
 * painting. The checkboxes only trigger repaints that show or hide channels. A null image clears
 * both the graph and the statistics.
 */
package landerel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import landerel.core.Histogram;
import landerel.flatui.FlatTheme;

/** 直方图面板：RGB 分通道 + 亮度，对数尺度绘制。 */
public class HistogramPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Null until refresh receives an image. While it is null, the view paints a placeholder
     * message.
     */
    private Histogram hist;
    private final JCheckBox cbR = new JCheckBox("红", true);
    private final JCheckBox cbG = new JCheckBox("绿", true);
    private final JCheckBox cbB = new JCheckBox("蓝", true);
    private final JCheckBox cbL = new JCheckBox("明度", true);
    private final JLabel stats = new JLabel("—");
    private final HistView view = new HistView();

    public HistogramPanel() {
        super(new BorderLayout(0, 6));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        top.setOpaque(false);
        for (JCheckBox b : new JCheckBox[]{cbR, cbG, cbB, cbL}) {
            b.setOpaque(false);
            b.addActionListener(e -> view.repaint());
            top.add(b);
        }
        add(top, BorderLayout.NORTH);

        view.setPreferredSize(new Dimension(280, 170));
        add(view, BorderLayout.CENTER);

        stats.setForeground(FlatTheme.TEXT_DIM);
        stats.setFont(stats.getFont().deriveFont(12f));
        add(stats, BorderLayout.SOUTH);
    }

    public void refresh(BufferedImage img) {
        if (img == null) {
            hist = null;
            stats.setText("—");
        } else {
            hist = Histogram.compute(img);
            // Values are printed without decimals. The HTML lets the label break onto two lines.
            stats.setText(String.format(
                "<html>明度 均值 %.0f · 中位数 %.0f · 标准差 %.0f<br>R %.0f　G %.0f　B %.0f（通道均值）</html>",
                hist.mean[Histogram.LUM], hist.median[Histogram.LUM], hist.std[Histogram.LUM],
                hist.mean[Histogram.R], hist.mean[Histogram.G], hist.mean[Histogram.B]));
        }
        view.repaint();
    }

    private class HistView extends JComponent {
        private static final long serialVersionUID = 1L;
        @Override
        protected void paintComponent(Graphics gg) {
            Graphics2D g = (Graphics2D) gg;
            g.setColor(FlatTheme.BG_DARK);
            g.fillRoundRect(0, 0, getWidth(), getHeight(), FlatTheme.ARC, FlatTheme.ARC);
            if (hist == null) {
                g.setColor(FlatTheme.TEXT_FAINT);
                g.drawString("无图像", 12, 24);
                return;
            }
            // Insets of 8 pixels on the left, right and top. Subtracting 24 from the height leaves
            // 16 pixels below the baseline.
            int w = getWidth() - 16, h = getHeight() - 24, x0 = 8, y0 = 8;
            // Luminance is drawn first, so the translucent colour channels are painted over it.
            drawChannel(g, Histogram.LUM, new Color(200, 200, 200, 110), x0, y0, w, h, cbL.isSelected());
            drawChannel(g, Histogram.R, new Color(255, 90, 90, 120), x0, y0, w, h, cbR.isSelected());
            drawChannel(g, Histogram.G, new Color(90, 230, 120, 120), x0, y0, w, h, cbG.isSelected());
            drawChannel(g, Histogram.B, new Color(90, 140, 255, 120), x0, y0, w, h, cbB.isSelected());
            g.setColor(FlatTheme.BORDER_SOFT);
            g.drawLine(x0, y0 + h, x0 + w, y0 + h);
        }
        /** 对数尺度绘制单个通道直方图。 */
        private void drawChannel(Graphics2D g, int ch, Color c, int x0, int y0, int w, int h, boolean on) {
            if (!on) return;
            // Adding 1 before the log keeps empty bins at zero height and stops one large bin from
            // flattening the rest. With a maximum count of 99, counts of 0, 9 and 99 give heights
            // of 0, 0.5 and 1 times h.
            double maxlog = Math.log(hist.maxCount(ch) + 1);
            g.setColor(c);
            for (int i = 0; i < 256; i++) {
                double v = Math.log(hist.count[ch][i] + 1) / maxlog;
                int bh = (int) (v * h);
                // Multiplying before dividing spreads the 256 bins evenly across w. Each bar is at
                // least 1 pixel wide when w is below 256.
                int x = x0 + i * w / 256;
                g.fillRect(x, y0 + h - bh, Math.max(1, w / 256), bh);
            }
        }
    }
}
