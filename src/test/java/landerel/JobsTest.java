/*
 * Runs each user job end to end against a real MainFrame: a fresh frame is opened before every
 * test and disposed after it, and UI work happens inside edt calls. Most tests first load the
 * 960×640 sample image through the button labelled 示例图. They then click buttons by their visible
 * labels and check the MainFrame's committed base image, the canvas's displayed image, the tool
 * and compare state, and the status text. Pixels are probed at fixed sample coordinates, masked to
 * the low 24 bits for colour or shifted right by 24 for alpha. Files go to a per-test temporary
 * directory.
 */
package landerel;

import static landerel.Ui.answer;
import static landerel.Ui.button;
import static landerel.Ui.choose;
import static landerel.Ui.click;
import static landerel.Ui.clickAt;
import static landerel.Ui.drag;
import static landerel.Ui.edt;
import static landerel.Ui.first;
import static landerel.Ui.okMessage;
import static landerel.Ui.row;
import static landerel.Ui.shownRgb;
import static landerel.Ui.status;
import static landerel.Ui.statusBar;
import static landerel.Ui.tabs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.PasswordView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import landerel.core.Histogram;
import landerel.filters.Filters;
import landerel.flatui.FlatBorders;
import landerel.flatui.FlatButtonUI;
import landerel.flatui.FlatWidgets.SliderRow;

/** ../shared/jobs.md 中每项用户操作一个测试，经真实主窗口与其面板按钮完成。 */
class JobsTest {
    /**
     * JUnit supplies a new empty directory for each test, so files written by one test never meet
     * another's.
     */
    @TempDir Path dir;
    MainFrame f;
    CanvasPanel canvas;

    /**
     * Each test gets its own frame, and canvas is cached from it so tests can query tool, zoom,
     * compare mode and the screen mapping directly.
     */
    @BeforeEach void open() throws Exception {
        f = Ui.openFrame();
        canvas = f.canvas();
    }

    @AfterEach void close() throws Exception {
        // Disposing in the after hook releases the window even when an assertion failed partway
        // through.
        edt(() -> f.dispose());
    }

    /**
     * The expected coordinates, colours and the 960×640 size checked in job02 all depend on this
     * sample.
     */
    private void sample() { click(f, "示例图"); }

    /**
     * Reads the committed base image, not the canvas, so a preview that only changes what the
     * canvas shows is invisible here; fractional coordinates are truncated toward zero.
     */
    private int argb(double x, double y) { return f.baseImage().getRGB((int) x, (int) y); }

    /**
     * Counts pixels whose colour, ignoring alpha, equals rgb; rgb must be given without an alpha
     * byte, so 0xFF0000 matches both an opaque and a half-transparent pure red.
     */
    private static int countRgb(BufferedImage img, int rgb) {
        int n = 0;
        // One bulk read with scansize equal to the width returns the whole image row by row.
        for (int p : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth())) {
            if ((p & 0xFFFFFF) == rgb) n++;
        }
        return n;
    }

    /**
     * Counts positions whose full ARGB value differs; only a's bounds are walked, so b must be at
     * least as large or getRGB throws.
     */
    private static int differing(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        return n;
    }

    /**
     * Checks the window skeleton before any image is loaded: title, icon, menu and tab order, the
     * logo, every toolbar button, the idle status and a few themed widgets.
     */
    @Test void job01StartShowsWindowParts() throws Exception {
        edt(() -> {
            assertEquals("喵图 LandeRel", f.getTitle());
            assertNotNull(f.getIconImage());
            List<String> menus = new ArrayList<>();
            for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) menus.add(f.getJMenuBar().getMenu(i).getText());
            assertEquals(List.of("文件", "编辑", "帮助"), menus);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs(f).getTabCount(); i++) titles.add(tabs(f).getTitleAt(i));
            assertEquals(List.of("调节", "滤镜", "几何", "文字", "抠图"), titles);
            // 工具栏顶部的 logo：按 44 像素宽缩放的图标。
            JLabel logo = Ui.all(f.getContentPane(), JLabel.class).stream()
                    .filter(l -> l.getIcon() instanceof ImageIcon).findFirst().orElseThrow();
            assertEquals(44, logo.getIcon().getIconWidth());
            for (String b : new String[] { "打开", "保存", "导出", "示例图", "撤销", "重做", "对比", "适配",
                    "浏览", "裁剪", "文字", "抠图", "透视" }) {
                // isShowing only holds for a component in a visible hierarchy, so a button that
                // exists but is not placed in the toolbar fails; the label doubles as the failure
                // message.
                assertTrue(button(f.getContentPane(), b).isShowing(), b);
            }
            assertTrue(canvas.isShowing());
            // Main 先装上扁平主题：按钮用主题的自绘 UI。
            assertTrue(button(f.getContentPane(), "打开").getUI() instanceof FlatButtonUI);
            assertEquals("就绪", status(f));
            // 主题控件：密码框用掩码视图；圆角边框两种取内边距一致；下拉框只画圆角，角落留透明。
            JPasswordField pw = new JPasswordField("秘密");
            // The root view's first child is the text view the UI installed for the field, and it
            // must be the masking one.
            assertTrue(pw.getUI().getRootView(pw).getView(0) instanceof PasswordView);
            JLabel carded = new JLabel("卡片");
            carded.setBorder(FlatBorders.card());
            assertEquals(carded.getInsets(), carded.getInsets(new Insets(0, 0, 0, 0)));
            JComboBox<?> box = first(f.getContentPane(), JComboBox.class);
            // The shot starts fully transparent, so a zero alpha at (0, 0) means the combo painted
            // nothing in that corner.
            BufferedImage shot = new BufferedImage(box.getWidth(), box.getHeight(), BufferedImage.TYPE_INT_ARGB);
            box.paint(shot.createGraphics());
            assertEquals(0, shot.getRGB(0, 0) >>> 24);
        });
    }

    /**
     * Loading the sample twice around a wheel event proves a reload sets the view back to 100
     * percent.
     */
    @Test void job02SampleImageIsDrawnAndFitted() throws Exception {
        edt(() -> {
            sample();
            assertEquals(960, f.baseImage().getWidth());
            assertEquals(640, f.baseImage().getHeight());
            assertEquals(0xffd93d, argb(835, 115) & 0xFFFFFF); // 太阳
            // A wheel notch between the two loads means the 1.0 after the second load comes from
            // reloading, not from the view being left alone.
            canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 50, 50, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
            sample();
            assertEquals(1.0, canvas.getZoom());
            // The east status label joins file name, pixel size and zoom with middle dots.
            assertEquals("示例图.png · 960×640 · 缩放 100%", statusBar(f, BorderLayout.EAST).getText());
        });
    }

    /**
     * Opening accepts a plain-text PGM and keeps the current image when a file cannot be decoded.
     */
    @Test void job03OpenReadsFilesAndReportsFailure() throws Exception {
        File pgm = dir.resolve("gray.pgm").toFile();
        // A 3×1 plain PGM with a comment line and maximum 4; the middle sample 2 of 4 is 127.5 on
        // the 0 to 255 scale, which the assertion below expects as gray 0x80.
        Files.write(pgm.toPath(), "P2\n# 注释\n3 1\n4\n0 2 4\n".getBytes());
        File bad = dir.resolve("bad.png").toFile();
        // Five arbitrary bytes under a .png name, so opening must fail.
        Files.write(bad.toPath(), new byte[] { 1, 2, 3, 4, 5 });
        List<String> messages = new ArrayList<>();
        edt(() -> {
            answer(choose(pgm));
            click(f, "打开");
            assertEquals(3, f.baseImage().getWidth());
            assertEquals(0xFF808080, argb(1, 0));
            assertEquals("已打开 gray.pgm", status(f));

            answer(choose(bad), okMessage(messages));
            click(f, "打开");
            // A width still of 3 shows the failed open left the previous image in place.
            assertEquals(3, f.baseImage().getWidth());
        });
        // The first message shown must be the open-failure text.
        assertTrue(messages.get(0).startsWith("打开失败"), messages.toString());
    }

    /**
     * Saving draws live text objects into the written file but not into the base image, and a name
     * lacking .png gets .png appended even when it has another extension.
     */
    @Test void job04SaveDrawsTextAndAppendsPng() throws Exception {
        edt(() -> {
            sample();
            assertEquals(0, f.textObjects().size());
            click(f, "添加文字");
            TextObject t = f.textObjects().get(0);
            // Bold, no outline and pure red give a text layer whose exact-red pixels can be
            // counted in the saved file.
            t.text = "MM";
            t.bold = true;
            t.outline = false;
            t.color = Color.RED;
            answer(choose(dir.resolve("out.webp").toFile()));
            click(f, "保存");
            // out.webp became out.webp.png, so the extension is appended rather than replaced.
            assertEquals("已保存 out.webp.png", status(f));
        });
        BufferedImage saved = ImageIO.read(dir.resolve("out.webp.png").toFile());
        assertEquals(960, saved.getWidth());
        // 存下的图画进了红字，基准图本身不变。
        assertTrue(countRgb(saved, 0xFF0000) > 100);
        // Zero exact-red pixels in the base also shows the sample itself has none, so the count
        // above comes from the text alone.
        edt(() -> assertEquals(0, countRgb(f.baseImage(), 0xFF0000)));
    }

    /**
     * Export takes format and scale from an options dialog, not from the file name: a .bmp path
     * receives GIF data at half size.
     */
    @Test void job05ExportUsesChosenFormatAndScale() throws Exception {
        File out = dir.resolve("export.bmp").toFile();
        edt(() -> {
            sample();
            // The options reply picks gif and scale 50 and confirms by setting the pane's value to
            // OK_OPTION.
            answer(d -> {
                first(d, JComboBox.class).setSelectedItem("gif");
                first(d, JSpinner.class).setValue(50);
                first(d, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
            }, choose(out));
            click(f, "导出");
            assertEquals("已导出 export.bmp", status(f));
        });
        try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
            ImageReader r = ImageIO.getImageReaders(in).next();
            // The format is detected from the file content, so a .bmp name holding GIF data
            // passes.
            assertEquals("gif", r.getFormatName().toLowerCase());
        }
        BufferedImage img = ImageIO.read(out);
        // Scale 50 halves 960×640 to 480×320.
        assertEquals(480, img.getWidth());
        assertEquals(320, img.getHeight());
    }

    /**
     * Undo and redo move between the 960-wide sample and its 640-wide left rotation, and each
     * button is enabled only while a step exists in its direction.
     */
    @Test void job06UndoRedoFollowHistory() throws Exception {
        edt(() -> {
            sample();
            var undo = button(f.getContentPane(), "撤销");
            var redo = button(f.getContentPane(), "重做");
            assertFalse(undo.isEnabled());
            click(f, "左旋 90°");
            assertTrue(undo.isEnabled());
            assertFalse(redo.isEnabled());
            // doClick(0) fires the action with no visible press delay.
            undo.doClick(0);
            assertEquals(960, f.baseImage().getWidth());
            assertFalse(undo.isEnabled());
            assertTrue(redo.isEnabled());
            redo.doClick(0);
            assertEquals(640, f.baseImage().getWidth());
            assertFalse(redo.isEnabled());
        });
    }

    /**
     * Compare mode advances SPLIT, SLIDE, HOLD, OFF on each click, and each active mode shows the
     * pre-filter original somewhere while the rest shows the current image.
     */
    @Test void job07CompareCyclesAndHoldShowsOriginal() throws Exception {
        edt(() -> {
            sample();
            // Black and white makes the current image gray, so any green pixel seen must come from
            // the original.
            f.commitFilter("bw", 1.0);
            List<CanvasPanel.Compare> seen = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                click(f, "对比");
                seen.add(canvas.getCompare());
            }
            assertEquals(List.of(CanvasPanel.Compare.SPLIT, CanvasPanel.Compare.SLIDE,
                    CanvasPanel.Compare.HOLD, CanvasPanel.Compare.OFF), seen);
            // The fifth click starts the cycle again at SPLIT.
            click(f, "对比");
            // 左右分屏：左半是原图（草地仍是绿色），右半是当前黑白图。
            assertEquals(0x77b255, shownRgb(canvas, 300, 600));
            int right = shownRgb(canvas, 800, 600);
            // Gray means equal channels; this relies on shownRgb returning colour without alpha,
            // as its comparison with 0x77b255 shows, so right >> 16 is red and right & 0xFF is
            // blue.
            assertEquals(right >> 16, right & 0xFF);
            click(f, "对比");
            // 滑块擦除：把分界线从中间拖到右侧，之间的区域改显示原图。
            assertNotEquals(0x77b255, shownRgb(canvas, 650, 600));
            // Dragging from the centre (480, 320) to x 700 moves the divider right, so x 650,
            // lying between the two, switches to the original.
            drag(canvas, 480, 320, 700, 320);
            assertEquals(0x77b255, shownRgb(canvas, 650, 600));
            click(f, "对比");
            // HOLD shows the original only while the mouse is pressed on the canvas and reverts on
            // release.
            Ui.mouse(canvas, MouseEvent.MOUSE_PRESSED, 600, 550);
            assertEquals(0x77b255, shownRgb(canvas, 600, 550));
            Ui.mouse(canvas, MouseEvent.MOUSE_RELEASED, 600, 550);
            assertNotEquals(0x77b255, shownRgb(canvas, 600, 550));
        });
    }

    /**
     * A wheel notch zooms about the pointer, a drag pans by the same screen offset, and fit
     * returns to the exact first placement.
     */
    @Test void job08WheelZoomPanAndFit() throws Exception {
        edt(() -> {
            sample();
            Point fitted = canvas.toScreen(0, 0);
            // The image centre (480, 320) converted to screen coordinates becomes the wheel
            // event's position.
            Point p = canvas.toScreen(480, 320);
            canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, p.x, p.y, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
            // One notch with rotation -1 lifts zoom from 1.0 to exactly 1.12, which the status
            // shows as 112%.
            assertEquals(1.12, canvas.getZoom(), 1e-9);
            assertTrue(statusBar(f, BorderLayout.EAST).getText().endsWith("缩放 112%"));
            Point before = canvas.toScreen(0, 0);
            Ui.mouse(canvas, MouseEvent.MOUSE_PRESSED, new Point(300, 300));
            Ui.mouse(canvas, MouseEvent.MOUSE_DRAGGED, new Point(340, 330));
            Ui.mouse(canvas, MouseEvent.MOUSE_RELEASED, new Point(340, 330));
            // The drag moved 40 right and 30 down, and the image origin must follow by exactly
            // that much.
            assertEquals(new Point(before.x + 40, before.y + 30), canvas.toScreen(0, 0));
            click(f, "适配");
            assertEquals(1.0, canvas.getZoom());
            // fitted was taken right after loading, so fit restores both the 1.0 zoom and the
            // origin.
            assertEquals(fitted, canvas.toScreen(0, 0));
        });
    }

    /**
     * Each toolbar tool sets the canvas tool, jumps to its tab and stays selected; 裁剪 and 透视 share
     * the geometry tab.
     */
    @Test void job09ToolsSelectCanvasToolAndTab() throws Exception {
        edt(() -> {
            sample();
            Object[][] cases = {
                { "裁剪", CanvasPanel.Tool.CROP, MainFrame.TAB_GEOMETRY },
                { "文字", CanvasPanel.Tool.TEXT, MainFrame.TAB_TEXT },
                { "抠图", CanvasPanel.Tool.CUTOUT_RECT, MainFrame.TAB_CUTOUT },
                { "透视", CanvasPanel.Tool.PERSPECTIVE, MainFrame.TAB_GEOMETRY },
            };
            for (Object[] c : cases) {
                // Resetting to the adjust tab first makes each tab switch observable as the effect
                // of that click.
                tabs(f).setSelectedIndex(MainFrame.TAB_ADJUST);
                click(f, (String) c[0]);
                assertEquals(c[1], canvas.getTool());
                assertEquals(c[2], tabs(f).getSelectedIndex());
                assertTrue(button(f.getContentPane(), (String) c[0]).isSelected());
            }
            click(f, "浏览");
            assertEquals(CanvasPanel.Tool.BROWSE, canvas.getTool());
        });
    }

    /**
     * Adjust rows preview while a slider is dragged and commit on release or Enter; a commit snaps
     * the row back to zero, and 重置全部 drops an uncommitted preview.
     */
    @Test void job10AdjustPreviewsThenCommits() throws Exception {
        edt(() -> {
            // 双击名称重置该行
            SliderRow contrast = row(f.getContentPane(), "对比度");
            // This part runs before any image is loaded: a typed value plus Enter moves the
            // slider.
            contrast.valueBox.setText("30");
            contrast.valueBox.postActionEvent();
            assertEquals(30, contrast.slider.getValue());
            JLabel name = (JLabel) contrast.getComponent(0);
            // A clicked event with click count 2 on the row's first component, its name label.
            name.dispatchEvent(new MouseEvent(name, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
            assertEquals(0, contrast.slider.getValue());
            assertEquals("0", contrast.valueBox.getText());

            sample();
            BufferedImage base = f.baseImage();
            SliderRow brightness = row(f.getContentPane(), "亮度");
            // While valueIsAdjusting is true a change only previews: the base stays the same
            // object and the canvas gets a new image.
            brightness.slider.setValueIsAdjusting(true);
            brightness.slider.setValue(60);
            assertSame(base, f.baseImage());
            assertNotSame(base, canvas.getImage());
            // Ending the drag commits the 60 and resets the slider to 0, after which the pixel
            // (480, 20) has a larger blue byte than before.
            brightness.slider.setValueIsAdjusting(false);
            assertTrue((argb(480, 20) & 0xFF) > (base.getRGB(480, 20) & 0xFF));
            assertEquals(0, brightness.slider.getValue());

            // 输入框回车即应用
            BufferedImage brighter = f.baseImage();
            // Enter in the value box commits at once, without any drag.
            contrast.valueBox.setText("-50");
            contrast.valueBox.postActionEvent();
            assertNotSame(brighter, f.baseImage());
            assertEquals("调节已应用", status(f));

            // 重置全部：拖动中的预览被丢弃，各行归零
            BufferedImage current = f.baseImage();
            JSlider exposure = row(f.getContentPane(), "曝光").slider;
            exposure.setValueIsAdjusting(true);
            exposure.setValue(12);
            assertNotSame(current, canvas.getImage());
            click(f, "重置全部");
            // The drag ends only after the reset; because the row is already zero the release
            // commits nothing, leaving base and canvas on the same object.
            exposure.setValueIsAdjusting(false);
            assertEquals(0, exposure.getValue());
            assertSame(current, f.baseImage());
            assertSame(current, canvas.getImage());
        });
    }

    /**
     * The curve editor adds points by left double-click, moves them by drag and deletes them by
     * right press; edits preview on the canvas, and 应用曲线 commits and resets the curves.
     */
    @Test void job11CurvesEditPreviewAndApply() throws Exception {
        edt(() -> {
            sample();
            CurvesPanel panel = first(f.getContentPane(), CurvesPanel.class);
            JComponent editor = (JComponent) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
            @SuppressWarnings("unchecked")
            JComboBox<String> channel = (JComboBox<String>) Ui.all(panel, JComboBox.class).get(0);
            @SuppressWarnings("unchecked")
            JComboBox<String> preset = (JComboBox<String>) Ui.all(panel, JComboBox.class).get(1);
            // The plot square has side s, the smaller editor dimension minus 16, inset 8 pixels
            // with y flipped; with s = 240, value 128 maps to x 8 + round(120.47) = 128 and y 8 +
            // round(119.53) = 128.
            int s = Math.min(editor.getWidth(), editor.getHeight()) - 16;
            java.util.function.BiFunction<Integer, Integer, Point> at =
                    (vx, vy) -> new Point(8 + Math.round(vx / 255f * s), 8 + Math.round((255 - vy) / 255f * s));

            // 选通道 R，双击加点，拖动移点，右键删点
            channel.setSelectedIndex(1);
            Point p = at.apply(128, 128);
            editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 2, false, MouseEvent.BUTTON1));
            // Only channel 1 gains a point; channel 0 still has its two endpoints.
            assertEquals(3, f.curves().points(1).size());
            assertEquals(2, f.curves().points(0).size());
            // Press, drag and release starting on the new point move it from value 128 up to 200,
            // so the red lut at 128 rises above 190.
            Ui.mouse(editor, MouseEvent.MOUSE_PRESSED, p);
            Point q = at.apply(128, 200);
            Ui.mouse(editor, MouseEvent.MOUSE_DRAGGED, q);
            Ui.mouse(editor, MouseEvent.MOUSE_RELEASED, q);
            assertTrue(f.curves().lut(1)[128] > 190);
            assertNotSame(f.baseImage(), canvas.getImage());
            // 在已有点上双击不再加点
            Ui.mouse(editor, MouseEvent.MOUSE_PRESSED, q);
            Ui.mouse(editor, MouseEvent.MOUSE_RELEASED, q);
            // The press and release before the clicked event follow the order of a real double
            // click on that same point.
            editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_CLICKED, 0, 0, q.x, q.y, 2, false, MouseEvent.BUTTON1));
            assertEquals(3, f.curves().points(1).size());
            // A button-3 press with its down mask deletes the point under the cursor, leaving two.
            editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, q.x, q.y, 1, false, MouseEvent.BUTTON3));
            assertEquals(2, f.curves().points(1).size());
            // 右键双击不把刚删的点加回来
            editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_CLICKED, 0, 0, q.x, q.y, 2, false, MouseEvent.BUTTON3));
            assertEquals(2, f.curves().points(1).size());

            // 预设预览，应用曲线入历史并重置曲线
            BufferedImage base = f.baseImage();
            // Choosing a preset changes only the preview; the base is still the same object.
            preset.setSelectedItem("提亮");
            assertSame(base, f.baseImage());
            click(f, "应用曲线");
            assertNotSame(base, f.baseImage());
            // Applying commits a new base and leaves every curve at identity, while the pixel
            // (480, 20) is brighter in blue than before.
            assertTrue(f.curves().isIdentity());
            assertTrue((argb(480, 20) & 0xFF) > (base.getRGB(480, 20) & 0xFF));

            // 重置
            preset.setSelectedItem("压暗");
            assertFalse(f.curves().isIdentity());
            // Reset restores identity and points the canvas back at the base object.
            click(f, "重置");
            assertTrue(f.curves().isIdentity());
            assertSame(f.baseImage(), canvas.getImage());
        });
    }

    /**
     * Histogram stats show a dash before any image, then numbers that change after a filter
     * commit.
     */
    @Test void job12HistogramRefreshesAfterChange() throws Exception {
        edt(() -> {
            HistogramPanel panel = first(f.getContentPane(), HistogramPanel.class);
            JLabel stats = (JLabel) ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
            assertEquals("—", stats.getText());
            assertEquals(List.of("红", "绿", "蓝", "明度"),
                    Ui.all(panel, JCheckBox.class).stream().map(JCheckBox::getText).toList());
            sample();
            String colour = stats.getText();
            assertTrue(colour.contains("明度 均值"), colour);
            f.commitFilter("bw", 1.0);
            // After the black-and-white commit the three channel means are equal, so the red mean
            // fills all three places in the expected text, rounded with %.0f and separated by the
            // panel's full-width spaces.
            Histogram h = Histogram.compute(f.baseImage());
            String gray = String.format("R %.0f　G %.0f　B %.0f", h.mean[0], h.mean[0], h.mean[0]);
            assertTrue(stats.getText().contains(gray), stats.getText());
            assertNotEquals(colour, stats.getText());
        });
    }

    /**
     * All 18 filters are listed with an icon; selecting one previews at full strength, the
     * strength row blends it, and 应用滤镜 commits the blended result.
     */
    @Test void job13FiltersListPreviewStrengthAndApply() throws Exception {
        edt(() -> {
            sample();
            FiltersPanel panel = first(f.getContentPane(), FiltersPanel.class);
            @SuppressWarnings("unchecked")
            JList<Filters.Def> list = first(panel, JList.class);
            assertEquals(18, list.getModel().getSize());
            for (int i = 0; i < 18; i++) {
                // Rendering each cell through the list's own renderer checks every icon without
                // scrolling; the filter name is the failure message.
                JLabel cell = (JLabel) list.getCellRenderer().getListCellRendererComponent(
                        list, list.getModel().getElementAt(i), i, false, false);
                assertNotNull(cell.getIcon(), list.getModel().getElementAt(i).name);
            }
            BufferedImage base = f.baseImage();
            // Index 2 is the black-and-white filter, whose full-strength preview makes red equal
            // blue at (300, 600).
            int bw = 2;
            assertEquals("bw", list.getModel().getElementAt(bw).id);
            list.setSelectedIndex(bw);
            int shown = canvas.getImage().getRGB(300, 600);
            assertEquals((shown >> 16) & 0xFF, shown & 0xFF);
            assertSame(base, f.baseImage());
            // Strength 50 weakens the preview so the pixel is no longer gray.
            row(panel, "强度").slider.setValue(50);
            int half = canvas.getImage().getRGB(300, 600);
            assertNotEquals((half >> 16) & 0xFF, half & 0xFF);
            click(f, "应用滤镜");
            assertNotSame(base, f.baseImage());
            assertEquals("滤镜已应用", status(f));
            // The committed pixel equals Filters.apply at 0.5, so slider value 50 maps to strength
            // 0.5.
            assertEquals(Filters.apply("bw", base, 0.5).getRGB(300, 600), argb(300, 600));
        });
    }

    /**
     * Quarter turns and flips move known corner pixels, and a 30 degree turn enlarges the canvas
     * with transparent corners.
     */
    @Test void job14GeometryRotatesAndFlips() throws Exception {
        edt(() -> {
            sample();
            int topLeft = argb(0, 0), bottomLeft = argb(0, 639);
            click(f, "右旋 90°");
            assertEquals(640, f.baseImage().getWidth());
            // A right turn puts the former bottom-left pixel (0, 639) at (0, 0) and makes the
            // width 640.
            assertEquals(bottomLeft, argb(0, 0));
            click(f, "左旋 90°");
            assertEquals(topLeft, argb(0, 0));
            click(f, "水平翻转");
            // The horizontal flip sends the original top-left to x 959; the vertical flip then
            // sends it to (959, 639).
            assertEquals(topLeft, argb(959, 0));
            click(f, "垂直翻转");
            assertEquals(topLeft, argb(959, 639));
            row(f.getContentPane(), "角度").slider.setValue(30);
            click(f, "应用任意角度旋转");
            // A 30 degree turn of 960×640 needs a width of 960 cos 30 + 640 sin 30, about 831 +
            // 320 = 1151, hence more than 1100, with the corner (0, 0) fully transparent.
            assertTrue(f.baseImage().getWidth() > 1100);
            assertEquals(0, argb(0, 0) >>> 24);
        });
    }

    /**
     * Cropping without a box only reports it; with ratio 1:1 a dragged box stays square, cancel
     * clears it, applying crops to about 200 on a side, and a box pushed against the bottom edge
     * stays square inside the image.
     */
    @Test void job15CropWithRatioAndStatus() throws Exception {
        edt(() -> {
            sample();
            click(f, "应用裁剪");
            assertTrue(status(f).startsWith("还没有裁剪框"));
            assertEquals(960, f.baseImage().getWidth());
            // The ratio combo is the first one on the geometry tab page.
            first((java.awt.Container) tabs(f).getComponentAt(MainFrame.TAB_GEOMETRY), JComboBox.class).setSelectedItem("1:1");
            click(f, "开始框选");
            assertEquals(CanvasPanel.Tool.CROP, canvas.getTool());
            drag(canvas, 100, 100, 300, 180);
            // A 200×80 drag under 1:1 still yields equal width and height.
            assertEquals(canvas.getCropRect().width, canvas.getCropRect().height);
            click(f, "取消选框");
            assertEquals(null, canvas.getCropRect());
            drag(canvas, 100, 100, 300, 180);
            click(f, "应用裁剪");
            assertEquals(f.baseImage().getWidth(), f.baseImage().getHeight());
            // Applying the square from the 200-wide drag gives about 200×200, within 2 pixels.
            assertTrue(Math.abs(f.baseImage().getWidth() - 200) <= 2);
            assertEquals("裁剪 已应用", status(f));
            // A successful crop also clears the box.
            assertEquals(null, canvas.getCropRect());
            // 贴近底边横向拖宽：高度被图像挡住，框仍是 1:1 且不出图
            drag(canvas, 20, 150, 180, 190);
            java.awt.Rectangle r = canvas.getCropRect();
            assertEquals(r.width, r.height);
            assertEquals(f.baseImage().getHeight(), r.y + r.height);
        });
    }

    /**
     * Perspective correction refuses fewer than four points and maps a quadrilateral picked on the
     * canvas to an upright image.
     */
    @Test void job16PerspectiveNeedsFourPoints() throws Exception {
        edt(() -> {
            sample();
            click(f, "点选四角");
            clickAt(canvas, 100, 100);
            clickAt(canvas, 500, 100);
            click(f, "执行矫正");
            // Two clicked points give the shortage message with the current count.
            assertEquals("透视点不足 4 个（当前 2 个）", status(f));
            click(f, "清除点");
            assertTrue(canvas.getPerspectivePoints().isEmpty());
            // The four clicks bound a 300×300 square from (600, 100) to (900, 400), so the result
            // is about 300 on each side.
            clickAt(canvas, 600, 100);
            clickAt(canvas, 900, 100);
            clickAt(canvas, 900, 400);
            clickAt(canvas, 600, 400);
            assertEquals("已点选 4 / 4 个透视点", status(f));
            int sun = argb(795, 115);
            click(f, "执行矫正");
            BufferedImage out = f.baseImage();
            assertEquals(300, out.getWidth(), 2);
            assertEquals(300, out.getHeight(), 2);
            // Source pixel (795, 115) lands at (195, 15) after subtracting the corner (600, 100).
            assertEquals(sun, out.getRGB(195, 15));
        });
    }

    /**
     * Barrel and swirl keep the 960 width but change more than 1000 pixels each, and the wave's
     * transparent edge follows its travel direction.
     */
    @Test void job17DistortionsChangeTheImage() throws Exception {
        edt(() -> {
            sample();
            row(f.getContentPane(), "畸变").slider.setValue(60);
            row(f.getContentPane(), "旋涡").slider.setValue(80);
            // Each button is compared with the image just before its own click, so swirl is
            // measured on top of the barrel result.
            for (String b : new String[] { "应用畸变（正=桶形 负=枕形）", "应用旋涡" }) {
                BufferedImage before = f.baseImage();
                click(f, b);
                assertEquals(960, f.baseImage().getWidth());
                assertTrue(differing(before, f.baseImage()) > 1000, b);
            }
            // 波浪默认沿横向传播，上边缘被拉出透明；勾选竖直传播后改为左边缘。
            click(f, "应用波浪");
            assertEquals(0, argb(97, 0) >>> 24);
            // Undo first so the second wave runs on the unwaved image; otherwise the transparent
            // top edge from the first pass would remain.
            f.undo();
            button(f.getContentPane(), "波纹竖直传播").doClick(0);
            click(f, "应用波浪");
            // Vertical travel leaves (97, 0) opaque and clears (0, 97) instead.
            assertEquals(255, argb(97, 0) >>> 24);
            assertEquals(0, argb(0, 97) >>> 24);
        });
    }

    /**
     * Text objects follow the text panel's controls live, move by canvas drag, can be deleted, and
     * 栅格化到图像 burns them into the base as one undoable step.
     */
    @Test void job18TextObjectsFollowControlsDragAndRasterize() throws Exception {
        edt(() -> {
            sample();
            TextPanel panel = first(f.getContentPane(), TextPanel.class);
            click(f, "添加文字");
            TextObject t = f.textObjects().get(0);
            assertSame(t, panel.selected());
            assertEquals(CanvasPanel.Tool.TEXT, canvas.getTool());
            first(panel, JTextField.class).setText("喵喵");
            assertEquals("喵喵", t.text);
            @SuppressWarnings("unchecked")
            JComboBox<String> font = first(panel, JComboBox.class);
            font.setSelectedItem("Monospaced");
            assertEquals("Monospaced", t.fontName);
            first(panel, JSpinner.class).setValue(60);
            assertEquals(60, t.size);
            button(panel, "粗体").doClick(0);
            button(panel, "斜体").doClick(0);
            button(panel, "描边").doClick(0);
            assertTrue(t.bold && t.italic && !t.outline);
            // The colour dialog reply sets red on the chooser and presses the button labelled with
            // the look and feel's ColorChooser.okText.
            answer(d -> {
                first(d, JColorChooser.class).setColor(Color.RED);
                button(d, UIManager.getString("ColorChooser.okText")).doClick(0);
            });
            button(panel, "颜色").doClick(0);
            assertEquals(Color.RED, t.color);

            double x0 = t.x, y0 = t.y;
            // Pressing 10 pixels inside the object's origin and dragging by (100, 50) moves it by
            // that much, within 1.5 pixels.
            drag(canvas, x0 + 10, y0 + 10, x0 + 110, y0 + 60);
            assertEquals(x0 + 100, t.x, 1.5);
            assertEquals(y0 + 50, t.y, 1.5);

            click(f, "删除选中");
            assertTrue(f.textObjects().isEmpty());

            // 新对象沿用控件里的内容与样式（红色、粗体、无描边）
            first(panel, JTextField.class).setText("MM");
            click(f, "添加文字");
            // The added object is a new instance even though it takes the red, bold, no-outline
            // style left in the controls.
            assertNotSame(t, f.textObjects().get(0));
            BufferedImage base = f.baseImage();
            click(f, "栅格化到图像");
            assertTrue(f.textObjects().isEmpty());
            // More than 100 exact-red pixels in the base prove the text was drawn into it.
            assertTrue(countRgb(f.baseImage(), 0xFF0000) > 100);
            f.undo();
            // Undo restores the very image object that existed before rasterizing.
            assertSame(base, f.baseImage());
        });
    }

    /**
     * Cutout needs a box, finishes later with the status 抠图完成, previews on a chosen backdrop,
     * exports a transparent PNG and can replace the base with the cut subject.
     */
    @Test void job19CutoutSeparatesTheBoxedSubject() throws Exception {
        File png = dir.resolve("cut.png").toFile();
        edt(() -> {
            sample();
            click(f, "执行抠图");
            assertTrue(status(f).startsWith("还没有框选"));
            click(f, "应用为当前图");
            assertEquals("还没有抠图结果", status(f));
            click(f, "框选主体");
            assertEquals(CanvasPanel.Tool.CUTOUT_RECT, canvas.getTool());
            drag(canvas, 100, 440, 230, 570); // 红花 (120,460) 90×90
            // 用补背景笔在红花左侧竖着涂一笔
            click(f, "补背景笔");
            assertEquals(CanvasPanel.Tool.CUTOUT_BG, canvas.getTool());
            // One press, 50 one-pixel drags and a release deliver the brush stroke point by point.
            Ui.mouse(canvas, MouseEvent.MOUSE_PRESSED, 125, 480);
            for (int y = 481; y <= 530; y++) Ui.mouse(canvas, MouseEvent.MOUSE_DRAGGED, 125, y);
            Ui.mouse(canvas, MouseEvent.MOUSE_RELEASED, 125, 530);
            click(f, "执行抠图");
        });
        // The result arrives later, so the status is polled every 100 ms for up to 60 seconds; the
        // one-element array carries the value out of the lambda.
        long end = System.currentTimeMillis() + 60_000;
        String[] st = new String[1];
        do {
            Thread.sleep(100);
            edt(() -> st[0] = status(f));
        } while (!st[0].equals("抠图完成") && System.currentTimeMillis() < end);
        // Asserting after the loop makes a timeout fail with the last status seen.
        assertEquals("抠图完成", st[0]);
        edt(() -> {
            click(f, "白色");
            // With the white backdrop, (700, 600), outside the box, shows pure white.
            assertEquals(0xFFFFFF, shownRgb(canvas, 700, 600));
            answer(choose(png));
            click(f, "导出透明 PNG");
            click(f, "应用为当前图");
            // After applying, the flower pixel (165, 505) keeps its exact colour while the brushed
            // column (125, 505) and the outside point (700, 600) are fully transparent.
            assertEquals(0xFFe5534b, argb(165, 505));
            assertEquals(0, argb(125, 505) >>> 24);
            assertEquals(0, argb(700, 600) >>> 24);
        });
        BufferedImage exported = ImageIO.read(png);
        // The exported file agrees: opaque on the flower, transparent outside the box.
        assertEquals(255, exported.getRGB(165, 505) >>> 24);
        assertEquals(0, exported.getRGB(700, 600) >>> 24);
    }

    /**
     * About shows a message starting with the window title and leaves the frame open; 退出 in the
     * first menu disposes it.
     */
    @Test void job20AboutAndExitMenu() throws Exception {
        List<String> messages = new ArrayList<>();
        edt(() -> {
            // Menu 2 is 帮助, per the order checked in job01.
            JMenu help = f.getJMenuBar().getMenu(2);
            answer(okMessage(messages));
            button(help.getPopupMenu(), "关于喵图").doClick(0);
            assertTrue(f.isDisplayable());
            button(f.getJMenuBar().getMenu(0).getPopupMenu(), "退出").doClick(0);
            // isDisplayable turning false shows the frame was disposed.
            assertFalse(f.isDisplayable());
        });
        assertTrue(messages.get(0).startsWith("喵图 LandeRel"), messages.toString());
    }
}
