/*
 * Builds the editor window and owns all image state: the committed base image, the image first
 * loaded (kept for comparison), bounded undo and redo stacks of whole images, the live text-object
 * list and the shared curves. Panels call back into it in two modes. Preview methods draw onto the
 * canvas from a downscaled copy without touching history. Commit methods run the operation at full
 * size and go through commitImage, which pushes the old base onto the undo stack. Every base
 * change ends in afterImageChange, which drops stale preview caches and refreshes the canvas,
 * histogram, filter thumbnails, history buttons and info line, while save and export write
 * composite() so unrasterized text is included.
 */
package landerel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import landerel.core.AdjustParams;
import landerel.core.Curves;
import landerel.core.Formats;
import landerel.core.Img;
import landerel.core.LutEngine;
import landerel.filters.Filters;
import landerel.flatui.FlatIcons;
import landerel.flatui.FlatTheme;
import landerel.flatui.FlatWidgets;

/**
 * 主窗口：菜单、工具栏、居中画布、右侧多标签功能面板、底部状态栏。
 * 持有全部图像状态（原始/当前/撤销重做历史），并提供给面板调用的统一接口：
 * 预览（不入栈）/应用（入栈）/栅格化文字。
 */
public class MainFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    /** 功能区标签索引。 */
    public static final int TAB_ADJUST = 0, TAB_FILTERS = 1, TAB_GEOMETRY = 2,
            TAB_TEXT = 3, TAB_CUTOUT = 4;

    /** 对比模式的显示顺序：不对比→左右分屏→滑块擦除→长按原图。 */
    private static final String[] COMPARE_NAMES = {
            "不对比", "左右分屏", "滑块擦除", "长按原图" };
    /**
     * Index into COMPARE_NAMES; cycleCompare advances it modulo the array length and maps 1, 2, 3
     * to SPLIT, SLIDE, HOLD and any other value to OFF.
     */
    private int compareIndex = 0;
    /**
     * Assigned while the toolbar is built; cycleCompare dereferences it, so it only works after
     * buildToolBar has run.
     */
    private JButton compareBtn;

    private final CanvasPanel canvas = new CanvasPanel();
    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP,
            JTabbedPane.SCROLL_TAB_LAYOUT);
    private final JLabel statusLabel = new JLabel("就绪");
    private final JLabel infoLabel = new JLabel("");
    private final JButton undoBtn = new JButton("撤销", FlatIcons.undo(16));
    private final JButton redoBtn = new JButton("重做", FlatIcons.redo(16));

    /** 已应用到的当前图像（不含未栅格化的文字对象）。 */
    private BufferedImage baseImage;
    /** 打开时的原始图像（对比用）。 */
    private BufferedImage originalImage;
    /**
     * Empty until an image is opened or generated; saveFile suggests landerel.png while it is
     * empty, and a successful save replaces it with the chosen file name.
     */
    private String fileName = "";

    /**
     * Whole-image snapshots with the newest at the head: push adds at the front and commitImage
     * trims from the back, so the oldest snapshot is dropped first.
     */
    private final Deque<BufferedImage> undoStack = new ArrayDeque<>();
    private final Deque<BufferedImage> redoStack = new ArrayDeque<>();
    /**
     * Cap on undo snapshots, enforced only in commitImage; with 20 already stored, pushing a 21st
     * removes the oldest one.
     */
    private static final int HISTORY_MAX = 20;

    /**
     * The same list instance is handed to the canvas in the constructor and returned by
     * textObjects(), so it is cleared in place and never replaced.
     */
    private final List<TextObject> textObjects = new ArrayList<>();
    private final Curves curves = new Curves();

    // —— 各面板的实时预览基准（首次预览时取当前图；预览用降采样图加速）——
    private BufferedImage adjustBase, adjustPreviewSrc;
    /**
     * A non-null curvesBase marks a curves preview in progress; commit applies the curve to this
     * full-size image, while curvesPreviewSrc is the downscaled copy actually drawn.
     */
    private BufferedImage curvesBase, curvesPreviewSrc;
    /**
     * Reused across filter previews until afterImageChange nulls it; clearPreview leaves it alone
     * because it still derives from the unchanged base image.
     */
    private BufferedImage filterPreviewSrc;

    // —— 面板与子面板 ——
    private AdjustPanel adjustPanel;
    private CurvesPanel curvesPanel;
    private FiltersPanel filtersPanel;
    private HistogramPanel histogramPanel;
    private TextPanel textPanel;
    /**
     * Filled in buildToolBar in the order BROWSE, CROP, TEXT, CUTOUT_RECT, PERSPECTIVE; setTool
     * indexes it with a parallel array in that same order.
     */
    private final JToggleButton[] toolButtons = new JToggleButton[5];

    public MainFrame() {
        super("喵图 LandeRel");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1320, 840);
        setMinimumSize(new Dimension(980, 620));
        setLocationRelativeTo(null);
        loadWindowIcon();

        // Menu and layout are built before the listener is set; buildLayout creates the histogram,
        // filter and text panels that later image changes refresh.
        buildMenu();
        buildLayout();

        // Zoom changes and finished canvas interactions refresh the info line; each new
        // perspective point reports progress out of four.
        canvas.setListener(new CanvasPanel.Listener() {
            @Override public void onInteractionEnd() { updateInfo(); }
            @Override public void onZoomChanged() { updateInfo(); }
            @Override public void onPerspectivePointsChanged() {
                setStatus("已点选 " + canvas.getPerspectivePoints().size() + " / 4 个透视点");
            }
        });
        // Shares the frame's text list with the canvas; the history buttons start disabled because
        // both stacks are empty.
        canvas.setTextObjects(textObjects);
        updateHistoryButtons();
    }

    // ------------------------------------------------------------------
    // 窗口图标与菜单
    // ------------------------------------------------------------------
    private void loadWindowIcon() {
        // try-with-resources closes the stream; a missing resource yields null and simply leaves
        // the default icon.
        try (InputStream in = getClass().getResourceAsStream("/landerel-logo-final.png")) {
            if (in != null) setIconImage(ImageIO.read(in));
        } catch (Exception ignore) {
            // 图标只是体验增强，资源异常不阻塞编辑。
        }
    }

    private void buildMenu() {
        JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu("文件");
        file.add(item("打开…", "ctrl O", e -> openFile()));
        file.add(item("保存", "ctrl S", e -> saveFile()));
        file.add(item("导出…", null, e -> exportFile()));
        file.addSeparator();
        file.add(item("退出", null, e -> dispose()));

        JMenu edit = new JMenu("编辑");
        edit.add(item("撤销", "ctrl Z", e -> undo()));
        edit.add(item("重做", "ctrl Y", e -> redo()));

        JMenu help = new JMenu("帮助");
        help.add(item("关于喵图", null, e -> showAbout()));

        bar.add(file);
        bar.add(edit);
        bar.add(help);
        setJMenuBar(bar);
    }

    /**
     * accel is parsed by KeyStroke.getKeyStroke, e.g. "ctrl O"; null means the item gets no
     * shortcut.
     */
    private JMenuItem item(String text, String accel, ActionListener l) {
        JMenuItem it = new JMenuItem(text);
        if (accel != null) it.setAccelerator(KeyStroke.getKeyStroke(accel));
        it.addActionListener(l);
        return it;
    }

    // ------------------------------------------------------------------
    // 布局：工具栏 | 画布 | 功能面板 ; 底部状态栏
    // ------------------------------------------------------------------
    private void buildLayout() {
        // Toolbar west, canvas center, tabs east, status bar south; buildToolBar runs first here,
        // assigning compareBtn and filling toolButtons.
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(FlatTheme.BG);
        root.add(buildToolBar(), BorderLayout.WEST);

        canvas.setBorder(BorderFactory.createEmptyBorder());
        root.add(canvas, BorderLayout.CENTER);
        root.add(buildRightPanel(), BorderLayout.EAST);
        root.add(buildStatusBar(), BorderLayout.SOUTH);

        setContentPane(root);
    }

    /** 切换下一个对比模式（不对比→左右→滑块→长按）并同步按钮提示。 */
    private void cycleCompare() {
        // Example: from index 3 (hold) the next index is (3 + 1) % 4 = 0, which maps to OFF
        // through the default branch.
        compareIndex = (compareIndex + 1) % COMPARE_NAMES.length;
        CanvasPanel.Compare mode = switch (compareIndex) {
            case 1 -> CanvasPanel.Compare.SPLIT;
            case 2 -> CanvasPanel.Compare.SLIDE;
            case 3 -> CanvasPanel.Compare.HOLD;
            default -> CanvasPanel.Compare.OFF;
        };
        canvas.setCompare(mode);
        // 按钮始终显示固定标题，模式名只放进 tooltip，避免按钮被文字撑变形。
        compareBtn.setText("对比");
        compareBtn.setToolTipText("对比模式：" + COMPARE_NAMES[compareIndex] + "（点一下切换）");
        // Only hold mode gets a hint, because in that mode the original appears only while the
        // mouse is pressed on the canvas.
        if (mode == CanvasPanel.Compare.HOLD) {
            setStatus("在画布上按住鼠标即可查看原图");
        }
    }

    private JPanel buildToolBar() {
        JPanel bar = new JPanel();
        bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
        bar.setBackground(FlatTheme.BG);
        bar.setBorder(BorderFactory.createEmptyBorder(6, 4, 6, 4));

        // 品牌 logo
        try (InputStream lin = getClass().getResourceAsStream("/landerel-logo-final.png")) {
            // The logo is scaled to 44 px wide with its aspect ratio kept: a 200×100 logo gives
            // round(44 × 100 / 200) = 22 px high, and Math.max keeps a very wide logo at least 1
            // px tall.
            if (lin != null) {
                BufferedImage logo = ImageIO.read(lin);
                int w = 44;
                int h = Math.max(1, (int) Math.round(w * (double) logo.getHeight() / logo.getWidth()));
                JLabel logoLabel = new JLabel(new ImageIcon(
                        logo.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
                logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
                logoLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 4, 0));
                bar.add(logoLabel);
            }
        } catch (Exception ignore) {
            // logo 只是图标资源，加载失败时工具栏其它功能仍应可用。
        }

        // 命令按钮（不入 group）——文件、历史、缩放
        JButton openBtn = FlatWidgets.commandButton("打开", FlatIcons.open(16), "打开图片");
        openBtn.addActionListener(e -> openFile());
        bar.add(openBtn);
        JButton saveBtn = FlatWidgets.commandButton("保存", FlatIcons.save(16), "保存当前图片");
        saveBtn.addActionListener(e -> saveFile());
        bar.add(saveBtn);
        JButton exportBtn = FlatWidgets.commandButton("导出", FlatIcons.exportIcon(16), "导出为其它格式");
        exportBtn.addActionListener(e -> exportFile());
        bar.add(exportBtn);
        // 测试数据：生成一张内置示例图，无需素材就能试用各功能
        JButton sampleBtn = FlatWidgets.commandButton("示例图", FlatIcons.image(16), "生成一张测试图");
        sampleBtn.addActionListener(e -> makeSampleImage());
        bar.add(sampleBtn);
        // Undo and redo are fields, not locals, so updateHistoryButtons can enable them; they are
        // styled here by hand with the text under the icon.
        bar.add(undoBtn);
        undoBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        undoBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        undoBtn.setFont(undoBtn.getFont().deriveFont(10.5f));
        undoBtn.addActionListener(e -> undo());
        bar.add(redoBtn);
        redoBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        redoBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        redoBtn.setFont(redoBtn.getFont().deriveFont(10.5f));
        redoBtn.addActionListener(e -> redo());
        // 对比：点一下在 关闭→左右分屏→滑块擦除→长按原图 间循环，tooltip 同步当前模式
        compareBtn = FlatWidgets.commandButton("对比", FlatIcons.image(16), "对比模式：不对比（点一下切换）");
        compareBtn.addActionListener(e -> cycleCompare());
        bar.add(compareBtn);
        JButton fitBtn = FlatWidgets.commandButton("适配", FlatIcons.rect(16), "把图片缩放到窗口大小");
        fitBtn.addActionListener(e -> canvas.fitZoom());
        bar.add(fitBtn);
        bar.add(Box.createVerticalStrut(6));
        bar.add(new JSeparator(SwingConstants.HORIZONTAL));
        bar.add(Box.createVerticalStrut(6));

        // 工具按钮——互斥成组
        ButtonGroup tools = new ButtonGroup();
        // The four arrays are parallel: index i gives the tool, label, icon and tooltip of the
        // i-th button, and the button is stored at the same index in toolButtons.
        CanvasPanel.Tool[] toolList = { CanvasPanel.Tool.BROWSE, CanvasPanel.Tool.CROP,
                CanvasPanel.Tool.TEXT, CanvasPanel.Tool.CUTOUT_RECT, CanvasPanel.Tool.PERSPECTIVE };
        String[] toolNames  = { "浏览", "裁剪", "文字", "抠图", "透视" };
        Icon[]   toolIcons  = { FlatIcons.move(20), FlatIcons.crop(20), FlatIcons.text(20),
                                FlatIcons.wand(20), FlatIcons.rect(20) };
        String[] toolTips   = {
            "浏览/平移/缩放（滚轮）",
            "裁剪：拖出选框后到几何页应用",
            "文字：添加后拖动定位",
            "抠图：框选主体后到抠图页执行",
            "透视：点选四角后到几何页矫正"
        };
        for (int i = 0; i < toolList.length; i++) {
            JToggleButton b = FlatWidgets.toolButton(toolNames[i], toolIcons[i], toolTips[i]);
            tools.add(b);
            final CanvasPanel.Tool tool = toolList[i];
            b.addActionListener(e -> setTool(tool));
            toolButtons[i] = b;
            bar.add(b);
            bar.add(Box.createVerticalStrut(4));
        }
        toolButtons[0].setSelected(true); // 默认浏览

        return bar;
    }

    /**
     * Every panel is created here, so histogramPanel, filtersPanel, curvesPanel and textPanel are
     * non-null only after this runs; the methods that refresh them depend on the constructor
     * having called buildLayout.
     */
    private JPanel buildRightPanel() {
        adjustPanel = new AdjustPanel(this);
        curvesPanel = new CurvesPanel(this);
        filtersPanel = new FiltersPanel(this);
        histogramPanel = new HistogramPanel();
        textPanel = new TextPanel(this);

        // 调节标签内再堆叠曲线与直方图两个分区
        adjustPanel.addSection("曲线", curvesPanel);
        adjustPanel.addSection("直方图", histogramPanel);
        // 切换标签时清除未应用的预览。
        tabs.addTab("调节", adjustPanel);
        tabs.addTab("滤镜", filtersPanel);
        tabs.addTab("几何", new GeometryPanel(this));
        tabs.addTab("文字", textPanel);
        tabs.addTab("抠图", new CutoutPanel(this));
        tabs.setPreferredSize(new Dimension(304, 0));
        // setTool selecting a different tab fires this too, so picking crop or text mid-preview
        // drops an uncommitted adjustment or curve.
        tabs.addChangeListener(e -> clearPreview());

        JPanel container = new JPanel(new BorderLayout());
        container.setBackground(FlatTheme.BG);
        container.add(tabs, BorderLayout.CENTER);
        return container;
    }

    private JPanel buildStatusBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(FlatTheme.BG_PANEL);
        bar.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        statusLabel.setForeground(FlatTheme.TEXT_DIM);
        infoLabel.setForeground(FlatTheme.TEXT_FAINT);
        bar.add(statusLabel, BorderLayout.WEST);
        bar.add(infoLabel, BorderLayout.EAST);
        return bar;
    }

    private void showAbout() {
        JOptionPane.showMessageDialog(this,
                "喵图 LandeRel\n"
                        + "纯 Java 图像编辑工具（JDK 17，零第三方库）\n"
                        + "网页版由 CheerpJ 在浏览器中运行同一个 JAR。",
                "关于喵图", JOptionPane.INFORMATION_MESSAGE);
    }

    // ==================================================================
    // 状态访问（供面板读取）
    // ==================================================================
    public boolean hasImage() { return baseImage != null; }
    /**
     * These accessors return the live fields, not copies, so changes made through them act
     * directly on the editor state.
     */
    public BufferedImage baseImage() { return baseImage; }
    public CanvasPanel canvas() { return canvas; }
    public Curves curves() { return curves; }
    public List<TextObject> textObjects() { return textObjects; }

    public void setStatus(String s) { statusLabel.setText(s); }

    public void setTool(CanvasPanel.Tool tool) {
        canvas.setTool(tool);
        // 同步各工具按钮的高亮。
        CanvasPanel.Tool[] tools = { CanvasPanel.Tool.BROWSE, CanvasPanel.Tool.CROP,
                CanvasPanel.Tool.TEXT, CanvasPanel.Tool.CUTOUT_RECT, CanvasPanel.Tool.PERSPECTIVE };
        // Highlighting is recomputed for all five buttons rather than left to the ButtonGroup,
        // because CUTOUT_FG and CUTOUT_BG have no button of their own and must still light up the
        // cutout button.
        for (int i = 0; i < tools.length; i++) {
            CanvasPanel.Tool t = tools[i];
            // 抠图两种子工具都高亮「抠图」按钮
            boolean hit = (t == tool)
                    || (t == CanvasPanel.Tool.CUTOUT_RECT
                        && (tool == CanvasPanel.Tool.CUTOUT_FG || tool == CanvasPanel.Tool.CUTOUT_BG));
            toolButtons[i].setSelected(hit);
        }
        // 选中工具对应的功能面板标签自动切过去，避免「画框了却找不到按钮」。
        switch (tool) {
            // Tools that need a commit button on a panel jump to that tab; BROWSE keeps whichever
            // tab is showing.
            case CROP, PERSPECTIVE -> tabs.setSelectedIndex(TAB_GEOMETRY);
            case TEXT -> tabs.setSelectedIndex(TAB_TEXT);
            case CUTOUT_RECT, CUTOUT_FG, CUTOUT_BG -> tabs.setSelectedIndex(TAB_CUTOUT);
            default -> { }
        }
    }

    // ==================================================================
    // 图像管线
    // ==================================================================
    /** 应用一次新状态：旧基准压入撤销栈，清空重做栈。 */
    private void commitImage(BufferedImage newImg) {
        // The very first image has no predecessor, so nothing is pushed; any new commit still
        // invalidates the redo branch.
        if (baseImage != null) {
            undoStack.push(baseImage);
            while (undoStack.size() > HISTORY_MAX) undoStack.removeLast();
        }
        redoStack.clear();
        baseImage = newImg;
        afterImageChange(false);
    }

    /**
     * Entry point for panels that compute a finished image themselves; name is only used in the
     * status text.
     */
    public void applyCommitted(BufferedImage img, String name) {
        commitImage(img);
        setStatus(name + " 已应用");
    }

    /** 丢弃未应用的调节/曲线预览，画布恢复显示当前基准图。 */
    public void clearPreview() {
        // Nulling the bases makes the next adjust or curves preview take a fresh snapshot of the
        // current base.
        adjustBase = null;
        curvesBase = null;
        if (baseImage != null) canvas.setImage(baseImage);
    }

    // —— 实时预览（不入栈）与应用 ——

    public void previewAdjust(AdjustParams p) {
        // The first previewAdjust snapshots the base and a downscaled copy; later calls with new
        // parameters reuse that copy, so each slider move reruns LutEngine.apply only on the small
        // image.
        if (baseImage == null) return;
        if (adjustBase == null) {
            adjustBase = baseImage;
            adjustPreviewSrc = Img.downscale(baseImage, 1100);
        }
        canvas.setImage(LutEngine.apply(adjustPreviewSrc, p));
    }

    public boolean commitAdjust(AdjustParams p) {
        if (baseImage == null) return false;
        // Commit uses the full-size snapshot taken at preview time, not the preview copy, so the
        // result keeps full resolution; both caches are cleared before any return.
        BufferedImage src = (adjustBase != null) ? adjustBase : baseImage;
        adjustBase = null; adjustPreviewSrc = null;
        // Identity parameters create no history entry, and the canvas drops the preview; false
        // tells the caller nothing was committed.
        if (p.isIdentity()) { canvas.setImage(baseImage); return false; }
        commitImage(LutEngine.apply(src, p));
        setStatus("调节已应用");
        return true;
    }

    public void previewCurves() {
        if (baseImage == null) return;
        if (curvesBase == null) {
            curvesBase = baseImage;
            curvesPreviewSrc = Img.downscale(baseImage, 1100);
        }
        canvas.setImage(curves.apply(curvesPreviewSrc));
    }

    public void commitCurves() {
        if (baseImage == null) return;
        BufferedImage src = (curvesBase != null) ? curvesBase : baseImage;
        curvesBase = null; curvesPreviewSrc = null;
        // Identity curves commit nothing; otherwise the curve is reset after applying so the next
        // edit starts from a fresh curve, and the panel repaints to show that.
        if (curves.isIdentity()) { canvas.setImage(baseImage); return; }
        BufferedImage out = curves.apply(src);
        curves.reset(); // 应用后曲线重置，可继续调下一条曲线
        curvesPanel.repaint();
        commitImage(out);
        setStatus("曲线已应用");
    }

    public void previewFilter(String id, double strength) {
        if (baseImage == null) return;
        // The downscaled source is built once per base image; the filter id and strength can
        // change freely between previews.
        if (filterPreviewSrc == null) filterPreviewSrc = Img.downscale(baseImage, 1100);
        canvas.setImage(Filters.apply(id, filterPreviewSrc, strength));
    }

    public void commitFilter(String id, double strength) {
        if (baseImage == null) return;
        // Filters run on the full base image directly; no snapshot is needed because any base
        // change goes through afterImageChange, which clears the preview cache.
        commitImage(Filters.apply(id, baseImage, strength));
        setStatus("滤镜已应用");
    }

    /** 把所有文字对象栅格化进基准图，并清空对象列表。 */
    public void rasterizeTexts() {
        if (baseImage == null || textObjects.isEmpty()) {
            setStatus("没有可栅格化的文字");
            return;
        }
        // The composite must be taken before the list is cleared, or it would contain no text; the
        // text panel is refreshed so it stops listing the removed objects.
        BufferedImage out = composite();
        textObjects.clear();
        textPanel.refreshList();
        commitImage(out);
        setStatus("文字已栅格化到图像");
    }

    /** 合成最终输出：基准图 + 全部文字对象（保存/导出用）。 */
    public BufferedImage composite() {
        if (baseImage == null) return null;
        // With no text the base image itself is returned, not a copy, so writing to the result
        // would alter the committed image; with text, drawing goes onto a copy.
        if (textObjects.isEmpty()) return baseImage;
        BufferedImage out = Img.copy(baseImage);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Objects render in list order, so later ones paint over earlier ones.
        for (TextObject t : textObjects) t.render(g);
        g.dispose();
        return out;
    }

    // —— 撤销/重做 ——

    public void undo() {
        // The current base moves to the redo stack before the older snapshot replaces it; redo
        // mirrors this, so undo followed by redo restores the very same image object.
        if (undoStack.isEmpty()) return;
        redoStack.push(baseImage);
        baseImage = undoStack.pop();
        afterImageChange(false);
        setStatus("已撤销");
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        undoStack.push(baseImage);
        baseImage = redoStack.pop();
        afterImageChange(false);
        setStatus("已重做");
    }

    private void updateHistoryButtons() {
        // Called from afterImageChange, so every commit, undo, redo, open or sample image updates
        // the buttons.
        undoBtn.setEnabled(!undoStack.isEmpty());
        redoBtn.setEnabled(!redoStack.isEmpty());
    }

    /** 基准图变化后的统一收尾：清掉过期的预览基准，刷新画布/直方图/滤镜缩略图/信息栏。 */
    private void afterImageChange(boolean fit) {
        // Preview snapshots refer to the old base and would feed stale pixels into later previews
        // and commits, so all three are dropped and the overlay is cleared.
        adjustBase = null; curvesBase = null; filterPreviewSrc = null;
        canvas.setOverlayImage(null);
        canvas.setImage(baseImage);
        canvas.setOriginal(originalImage);
        // fit is true only when an image is opened or generated; edits keep the user's zoom.
        if (fit) canvas.fitZoom();
        histogramPanel.refresh(baseImage);
        filtersPanel.refreshThumbs(false);
        updateHistoryButtons();
        updateInfo();
    }

    private void updateInfo() {
        // Example: a 1920×1080 image at zoom 0.5 shows the file name, 1920×1080 and 缩放 50%.
        if (baseImage == null) { infoLabel.setText(""); return; }
        infoLabel.setText(String.format("%s · %d×%d · 缩放 %.0f%%",
                fileName, baseImage.getWidth(), baseImage.getHeight(), canvas.getZoom() * 100));
    }

    // ==================================================================
    // 文件打开/保存/导出
    // ==================================================================
    private void openFile() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter(
                "图片文件", "png", "jpg", "jpeg", "bmp", "gif", "tiff", "tif", "ppm", "pgm"));
        // Cancelling the dialog leaves all state untouched.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        try {
            // Loading happens before any field is assigned, so a failed load keeps the current
            // image, history and text and only shows the error.
            BufferedImage img = Formats.load(f);
            baseImage = img;
            originalImage = img;
            fileName = f.getName();
            // A new document starts with empty history, no text objects, no canvas selections and
            // a reset curve.
            undoStack.clear(); redoStack.clear();
            textObjects.clear();
            textPanel.refreshList();
            canvas.clearCrop(); canvas.clearCutout(); canvas.clearPerspective();
            curves.reset();
            afterImageChange(true);
            setStatus("已打开 " + f.getName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "打开失败：" + ex.getMessage(), "喵图",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveFile() {
        if (baseImage == null) { setStatus("先打开一张图片"); return; }
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File(fileName.isEmpty() ? "landerel.png" : fileName));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        // An unknown or missing extension falls back to PNG by appending .png, e.g. photo.xyz
        // becomes photo.xyz.png, and fileName then follows the new name.
        String ext = Formats.extension(f);
        if (!List.of(Formats.SAVE_FORMATS).contains(ext)) {
            ext = "png";
            f = new File(f.getParentFile(), f.getName() + ".png");
        }
        try {
            // 0.92 and 100 match the export dialog's defaults for JPEG quality and scale percent,
            // which are passed in the same argument positions.
            Formats.save(f, composite(), ext, 0.92f, 100);
            fileName = f.getName();
            updateInfo();
            setStatus("已保存 " + f.getName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "保存失败：" + ex.getMessage(), "喵图",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void exportFile() {
        if (baseImage == null) { setStatus("先打开一张图片"); return; }
        // 选项面板：格式 / JPEG 质量 / 输出缩放
        JPanel opts = new JPanel(new GridLayout(3, 2, 6, 6));
        JComboBox<String> fmt = new JComboBox<>(Formats.SAVE_FORMATS);
        // The slider is in percent from 10 to 100 and is divided by 100 before saving, so 92
        // becomes 0.92; the spinner allows 5% to 400% in steps of 5.
        JSlider quality = new JSlider(10, 100, 92);
        JSpinner scale = new JSpinner(new SpinnerNumberModel(100, 5, 400, 5));
        opts.add(new JLabel("格式"));   opts.add(fmt);
        opts.add(new JLabel("JPEG 质量")); opts.add(quality);
        opts.add(new JLabel("缩放 %"));opts.add(scale);
        if (JOptionPane.showConfirmDialog(this, opts, "导出选项",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;

        JFileChooser fc = new JFileChooser();
        String ext = (String) fmt.getSelectedItem();
        // Export suggests a fixed name with the chosen format's extension and, unlike save, leaves
        // fileName and the info line unchanged.
        fc.setSelectedFile(new File("landerel-export." + ext));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        try {
            Formats.save(fc.getSelectedFile(), composite(), ext,
                    quality.getValue() / 100f, (Integer) scale.getValue());
            setStatus("已导出 " + fc.getSelectedFile().getName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "导出失败：" + ex.getMessage(), "喵图",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** 生成一张内置示例图：无需任何素材就能立刻试用调节/滤镜/文字等功能。 */
    private void makeSampleImage() {
        int w = 960, h = 640;
        // Drawing order matters: sky, sun, both mountains, then the grass strip from y = 430
        // covering the mountain bases, with flowers and semi-transparent clouds painted last.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The gradient runs from y = 0 to 640 × 2 / 3 = 426; below that a GradientPaint holds its
        // end color.
        g.setPaint(new GradientPaint(0, 0, new Color(0x7ec8e3), 0, h * 2 / 3,
                new Color(0xf7e8c3)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xffd93d)); g.fillOval(w - 220, 60, 110, 110); // 太阳
        g.setColor(new Color(0x5b8c5a));
        g.fillPolygon(new int[] { 0, 260, 520 }, new int[] { 430, 210, 430 }, 3); // 左侧山
        g.setColor(new Color(0x49744a));
        g.fillPolygon(new int[] { 300, 560, 820 }, new int[] { 440, 240, 440 }, 3); // 右侧山
        g.setColor(new Color(0x77b255)); g.fillRect(0, 430, w, h - 430); // 草地
        g.setColor(new Color(0xe5534b)); g.fillOval(120, 460, 90, 90);   // 红花
        g.setColor(new Color(0x4a9eff)); g.fillOval(240, 480, 60, 60);   // 蓝花
        g.setColor(new Color(255, 255, 255, 200));
        g.fillOval(80, 90, 150, 44); g.fillOval(150, 70, 110, 40);       // 白云
        g.dispose();
        // This reset mirrors openFile: the same state is cleared and the view is fitted to the
        // window.
        baseImage = img;
        originalImage = img;
        fileName = "示例图.png";
        undoStack.clear(); redoStack.clear();
        textObjects.clear();
        textPanel.refreshList();
        canvas.clearCrop(); canvas.clearCutout(); canvas.clearPerspective();
        curves.reset();
        afterImageChange(true);
        setStatus("示例图已生成，可以开始试用各功能");
    }
}
