/*
 * Builds the cutout panel: tool toggles that switch the canvas between rectangle, foreground-brush
 * and background-brush modes, a run button, background-colour buttons for previewing, and apply
 * and export actions. runCutout reads the rectangle and brush strokes from the canvas and works
 * out an alpha mask on a reduced copy of the base image in a SwingWorker. That mask is resized to
 * full size and merged with the original RGB. The result is stored in resultImage. showPreview
 * overlays that result, either alone or over a solid bgColor, while apply and export both read
 * resultImage and report an error when it is still null.
 */
package landerel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import landerel.core.Formats;
import landerel.core.Img;
import landerel.flatui.FlatTheme;
import landerel.flatui.FlatWidgets;
import landerel.grabcut.GrabCut;

/* 抠图与透明面板：框选主体（矩形工具）→ 画笔修补前/背景 → GrabCut 一键抠图。
   结果可换背景预览、应用为当前图或导出透明 PNG。抠图在缩小图上计算再放大。 */
public class CutoutPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final MainFrame frame;
    private final JLabel status = new JLabel("先点「框选主体」，在画布上拖出矩形");
    private BufferedImage resultImage; // ARGB 透明结果（全尺寸）
    private Color bgColor;             // null=透明

    public CutoutPanel(MainFrame frame) {
        super(new BorderLayout(0, 6));
        this.frame = frame;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setOpaque(false);

        status.setForeground(FlatTheme.TEXT_DIM);
        status.setFont(status.getFont().deriveFont(12f));
        box.add(status);
        box.add(Box.createVerticalStrut(6));

        ButtonGroup tg = new ButtonGroup();
        JPanel toolRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        toolRow.setOpaque(false);
        // toolBtn switches the canvas tool only when an image is open, though the toggle itself
        // still changes selection.
        JToggleButton rect = toolBtn("框选主体", tg, () -> frame.setTool(CanvasPanel.Tool.CUTOUT_RECT));
        JToggleButton fg = toolBtn("补前景笔", tg, () -> frame.setTool(CanvasPanel.Tool.CUTOUT_FG));
        JToggleButton bg = toolBtn("补背景笔", tg, () -> frame.setTool(CanvasPanel.Tool.CUTOUT_BG));
        // Rectangle mode is preselected to match the status prompt.
        rect.setSelected(true);
        toolRow.add(rect);
        toolRow.add(fg);
        toolRow.add(bg);
        box.add(toolRow);

        box.add(leftRow(btn("清除框与画笔", () -> {
            frame.canvas().clearCutout();
            // Dropping the result makes apply and export report that no cutout exists until the
            // cutout is run again.
            resultImage = null;
        })));

        JButton run = new JButton("执行抠图");
        run.putClientProperty("flat.primary", Boolean.TRUE);
        run.addActionListener(e -> runCutout());
        box.add(leftRow(run));

        JLabel tip = new JLabel("框不准或边缘有误时，用画笔在错处涂抹后再次执行");
        tip.setForeground(FlatTheme.TEXT_FAINT);
        tip.setFont(tip.getFont().deriveFont(11f));
        box.add(tip);

        box.add(Box.createVerticalStrut(8));
        box.add(FlatWidgets.section("预览背景"));
        JPanel bgRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        bgRow.setOpaque(false);
        bgRow.add(btn("透明", () -> {
            bgColor = null;
            showPreview();
        }));
        bgRow.add(btn("白色", () -> {
            bgColor = Color.WHITE;
            showPreview();
        }));
        bgRow.add(btn("黑色", () -> {
            bgColor = Color.BLACK;
            showPreview();
        }));
        bgRow.add(btn("蓝色", () -> {
            bgColor = new Color(0x4A9EFF);
            showPreview();
        }));
        box.add(bgRow);
        // 五个按钮一行放不下，「自选…」另起一行，免得折行后被 BoxLayout 藏掉。
        box.add(leftRow(btn("自选…", () -> {
            Color c = JColorChooser.showDialog(this, "选择背景色", Color.WHITE);
            if (c != null) {
                bgColor = c;
                showPreview();
            }
        })));

        box.add(Box.createVerticalStrut(8));
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        bottom.setOpaque(false);
        JButton apply = new JButton("应用为当前图");
        apply.addActionListener(e -> {
            if (resultImage == null) {
                frame.setStatus("还没有抠图结果");
                return;
            }
            // The preview overlay is removed first, so the applied image is not covered by the
            // preview afterwards.
            frame.canvas().setOverlayImage(null);
            frame.applyCommitted(Img.copy(resultImage), "抠图");
        });
        JButton export = new JButton("导出透明 PNG");
        export.addActionListener(e -> exportPng());
        bottom.add(apply);
        bottom.add(export);
        box.add(bottom);

        // BoxLayout 按各行的 X 对齐排布：全部左对齐，各行才从左边排起。
        for (Component c : box.getComponents()) ((JComponent) c).setAlignmentX(LEFT_ALIGNMENT);
        add(box, BorderLayout.NORTH);
    }

    private JToggleButton toolBtn(String text, ButtonGroup group, Runnable action) {
        JToggleButton b = new JToggleButton(text);
        group.add(b);
        b.addActionListener(e -> {
            if (frame.hasImage()) {
                action.run();
            }
        });
        return b;
    }

    private JButton btn(String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    private JPanel leftRow(JComponent c) {
        JPanel r = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        r.setOpaque(false);
        r.add(c);
        return r;
    }

    private void runCutout() {
        if (!frame.hasImage()) {
            frame.setStatus("先打开一张图片");
            return;
        }
        Rectangle rect = frame.canvas().getCutoutRect();
        if (rect == null) {
            frame.setStatus("还没有框选：先在画布上拖出主体矩形");
            return;
        }
        // The base image and rectangle are read on the event thread before the worker starts.
        BufferedImage baseImg = frame.baseImage();
        status.setText("抠图计算中…（大图会先缩小计算）");
        frame.setStatus("抠图计算中…");
        new SwingWorker<BufferedImage, Void>() {
            @Override
            protected BufferedImage doInBackground() {
                BufferedImage small = Img.downscale(baseImg, 460);
                // Scale factors from the full image to the reduced copy, e.g. a 1840-wide image
                // reduced to 460 gives sx = 0.25, so a rectangle x of 400 becomes 100.
                double sx = small.getWidth() / (double) baseImg.getWidth();
                double sy = small.getHeight() / (double) baseImg.getHeight();
                Rectangle r = new Rectangle(
                        (int) (rect.x * sx), (int) (rect.y * sy),
                        Math.max(2, (int) (rect.width * sx)), Math.max(2, (int) (rect.height * sy)));
                int[] alpha = GrabCut.alpha(small, r,
                        scalePoints(frame.canvas().getFgStrokes(), sx, sy),
                        scalePoints(frame.canvas().getBgStrokes(), sx, sy), 3);
                BufferedImage alphaImg = new BufferedImage(small.getWidth(), small.getHeight(), BufferedImage.TYPE_INT_ARGB);
                int[] px = new int[alpha.length];
                for (int i = 0; i < px.length; i++) {
                    // Each alpha entry goes in the top byte over white RGB, e.g. 128 becomes
                    // 0x80FFFFFF; entries are expected in 0..255, or the shift spills into nothing
                    // useful.
                    px[i] = (alpha[i] << 24) | 0xFFFFFF;
                }
                alphaImg.setRGB(0, 0, small.getWidth(), small.getHeight(), px, 0, small.getWidth());
                // Scaling the mask rather than the result keeps the original full-resolution
                // colours; only the alpha edges are interpolated.
                BufferedImage fullAlpha = Img.resize(alphaImg, baseImg.getWidth(), baseImg.getHeight());
                // 原图 RGB + α
                int[] argb = Img.pixels(baseImg);
                int[] am = Img.pixels(fullAlpha);
                for (int i = 0; i < argb.length; i++) {
                    // The unsigned shift extracts the alpha byte as 0..255; the original RGB is
                    // kept and only its alpha is replaced, relying on fullAlpha having the base
                    // image's size.
                    int a = am[i] >>> 24;
                    argb[i] = (a << 24) | (argb[i] & 0xFFFFFF);
                }
                return Img.fromPixels(baseImg.getWidth(), baseImg.getHeight(), argb);
            }

            @Override
            protected void done() {
                try {
                    // get() wraps any exception from doInBackground, so the failure branch shows
                    // its cause rather than the wrapper.
                    resultImage = get();
                    status.setText("抠图完成：可换背景预览、应用或导出");
                    frame.setStatus("抠图完成");
                    showPreview();
                } catch (Exception ex) {
                    status.setText("抠图失败：" + ex.getCause());
                    frame.setStatus("抠图失败");
                }
            }
        }.execute();
    }

    private List<Point> scalePoints(List<List<Point>> strokes, double sx, double sy) {
        List<Point> out = new ArrayList<>();
        for (List<Point> s : strokes) {
            // Every second point of each stroke is taken (indices 0, 2, 4 of a 5-point stroke),
            // and the int casts truncate toward zero, matching the rectangle scaling.
            for (int i = 0; i < s.size(); i += 2) {
                Point p = s.get(i);
                out.add(new Point((int) (p.x * sx), (int) (p.y * sy)));
            }
        }
        return out;
    }

    private void showPreview() {
        if (resultImage == null) {
            return;
        }
        if (bgColor == null) {
            frame.canvas().setOverlayImage(resultImage); // 透明底直接叠加结果
        } else {
            // A solid fill with the result drawn over it lets transparent areas show the colour,
            // while resultImage itself stays unchanged, so switching colours never alters the
            // cutout.
            BufferedImage bg = new BufferedImage(resultImage.getWidth(), resultImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bg.createGraphics();
            g.setColor(bgColor);
            g.fillRect(0, 0, bg.getWidth(), bg.getHeight());
            g.drawImage(resultImage, 0, 0, null);
            g.dispose();
            frame.canvas().setOverlayImage(bg);
        }
    }

    private void exportPng() {
        if (resultImage == null) {
            frame.setStatus("还没有抠图结果");
            return;
        }
        JFileChooser fc = new JFileChooser();
        // Only a suggested name; the user may pick any file in the dialog.
        fc.setSelectedFile(new File("landerel-cutout.png"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                // Any save error is caught and shown in the status line instead of being thrown to
                // the caller.
                Formats.save(fc.getSelectedFile(), resultImage, "png", 1f, 100);
                frame.setStatus("已导出透明 PNG：" + fc.getSelectedFile().getName());
            } catch (Exception ex) {
                frame.setStatus("导出失败：" + ex.getMessage());
            }
        }
    }
}
