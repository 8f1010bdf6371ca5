/*
 * Shows an image scaled to fit the panel, with wheel zoom and drag panning, and turns mouse
 * presses, drags and releases into tool drafts kept in image pixel coordinates. These drafts are a
 * crop or cutout rectangle, keep and remove brush strokes, up to four perspective points, and
 * moved text objects. Mouse handlers convert the pointer with toImage, and paintComponent maps the
 * drafts back with toScreen. Both rely on origin and scale of the shown image, which is the
 * overlay preview when one is set and otherwise the current image. A press starts a gesture, drags
 * update it, and the release commits a rectangle, clears the drag state and notifies the listener.
 */
package landerel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import landerel.flatui.FlatTheme;

public class CanvasPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /* ===== 工具与对比模式 ===== */
    public enum Tool { BROWSE, CROP, TEXT, CUTOUT_RECT, CUTOUT_FG, CUTOUT_BG, PERSPECTIVE }
    public enum Compare { OFF, SPLIT, SLIDE, HOLD }

    /**
     * Callbacks for the host; onInteractionEnd is called after every mouse release, whatever the
     * tool and whether or not anything changed.
     */
    public interface Listener {
        void onInteractionEnd();      // 交互结束
        void onZoomChanged();
        void onPerspectivePointsChanged();   // 新增透视点时通知
    }

    private BufferedImage image;      // 当前图片
    private BufferedImage original;   // 原图（对比用）
    private BufferedImage overlayImage; // 预览结果（覆盖显示）

    private Compare compare = Compare.OFF;
    private Tool tool = Tool.BROWSE;
    private Listener listener;

    /* ===== 视图 ===== */
    private double zoom = 1.0;        // 相对"适合窗口"的倍率
    /**
     * Pan offsets are screen pixels added after centring, so zooming does not rescale them.
     */
    private double panX, panY;        // 居中偏移（像素）
    private boolean holdingOriginal;  // 按住原图
    private double slidePos = 0.5;    // 滑竿位置 0..1

    /* ===== 各工具的进行中草稿（图像坐标） ===== */
    private Rectangle cropRect;       // 已定的裁剪框
    private double cropAspect = 0;    // 比例约束 w/h，0=自由
    private Rectangle cutoutRect;     // 抠图选区
    /**
     * Each inner list is one stroke of points in image pixels, kept inside the image by clampX and
     * clampY; the getters hand out these live lists.
     */
    private final List<List<Point>> fgStrokes = new ArrayList<>(); // 留笔画
    private final List<List<Point>> bgStrokes = new ArrayList<>(); // 去笔画
    /**
     * Filled in click order; presses after the fourth point are ignored.
     */
    private final List<Point> perspectivePoints = new ArrayList<>();
    private List<TextObject> textObjects = new ArrayList<>();

    /* ===== 拖拽状态 ===== */
    private Point dragStart;
    /**
     * Pan values captured at press, so a BROWSE drag sets pan to these plus the total pointer
     * offset from dragStart instead of adding up per-event steps.
     */
    private double dragPanX, dragPanY;
    private Rectangle dragRect;       // 拖拽中的选框
    private List<Point> currentStroke;
    private TextObject dragText;      // 拖动中的文字
    /**
     * Offset from the text anchor to the grab point in image units, so the text keeps its place
     * under the pointer instead of jumping to it.
     */
    private double textOffX, textOffY;

    public CanvasPanel() {
        setBackground(FlatTheme.CANVAS);
        setFocusable(true);
        // One adapter serves all mouse events, but it must be registered three times because press
        // and release, motion, and wheel events come through separate listener types.
        MouseAdapter ma = new MouseAdapter() {
            public void mousePressed(MouseEvent e) { onPress(e); }
            public void mouseReleased(MouseEvent e) { onRelease(e); }
            public void mouseDragged(MouseEvent e) { onDrag(e); }
            public void mouseWheelMoved(MouseWheelEvent e) { onWheel(e); }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
        addMouseWheelListener(ma);
    }

    public void setListener(Listener l) { this.listener = l; }
    public void setImage(BufferedImage img) { this.image = img; repaint(); }
    public BufferedImage getImage() { return image; }
    public void setOriginal(BufferedImage img) { this.original = img; repaint(); }
    public void setOverlayImage(BufferedImage img) { this.overlayImage = img; repaint(); }
    public void setCompare(Compare c) { this.compare = c; repaint(); }
    public Compare getCompare() { return compare; }
    public void setTool(Tool t) {
        this.tool = t;
        setCursor(t == Tool.BROWSE ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        repaint();
    }
    public Tool getTool() { return tool; }
    /**
     * Stores the given list itself; later entries are drawn on top and win hit tests.
     */
    public void setTextObjects(List<TextObject> l) { this.textObjects = l; repaint(); }

    public Rectangle getCropRect() { return cropRect; }
    public void setCropAspect(double a) { this.cropAspect = a; }
    public void clearCrop() { cropRect = null; dragRect = null; repaint(); }
    public Rectangle getCutoutRect() { return cutoutRect; }
    /**
     * Clears the committed cutout rectangle and both stroke lists together.
     */
    public void clearCutout() { cutoutRect = null; fgStrokes.clear(); bgStrokes.clear(); repaint(); }
    public List<List<Point>> getFgStrokes() { return fgStrokes; }
    public List<List<Point>> getBgStrokes() { return bgStrokes; }
    public List<Point> getPerspectivePoints() { return perspectivePoints; }
    public void clearPerspective() { perspectivePoints.clear(); repaint(); }

    public double getZoom() { return zoom; }
    /**
     * A zoom of 1 means the fit scale alone, and zero pan re-centres the image.
     */
    public void fitZoom() { zoom = 1.0; panX = panY = 0; repaint(); if (listener != null) listener.onZoomChanged(); }

    /* ===== 坐标变换 ===== */
    private BufferedImage shown() { return overlayImage != null ? overlayImage : image; }

    /**
     * Largest scale that fits the image with a 24-pixel margin on each side, capped at 8. For
     * example, an 848x648 panel and a 400x300 image give min(800/400, 600/300) = 2, while a 20x20
     * image there would give 30 and is capped to 8.
     */
    private double fitScale() {
        BufferedImage img = shown();
        if (img == null) return 1;
        return Math.min(Math.min((getWidth() - 48.0) / img.getWidth(),
                (getHeight() - 48.0) / img.getHeight()), 8.0);
    }

    public double scale() { return fitScale() * zoom; }

    /**
     * Top-left corner of the drawn image in panel pixels. With panel width 848, image width 400
     * and scale 2, dw is 800 and x is (848-800)/2 = 24, plus panX.
     */
    private Point2D origin() {
        BufferedImage img = shown();
        if (img == null) return new Point2D.Double(0, 0);
        double s = scale();
        double dw = img.getWidth() * s, dh = img.getHeight() * s;
        return new Point2D.Double((getWidth() - dw) / 2 + panX, (getHeight() - dh) / 2 + panY);
    }

    /**
     * Inverse of toScreen with fractional results; points outside the image give negative or
     * oversized values, so callers clamp them.
     */
    public Point2D toImage(Point p) {
        Point2D o = origin();
        double s = scale();
        return new Point2D.Double((p.x - o.getX()) / s, (p.y - o.getY()) / s);
    }

    public Point toScreen(double ix, double iy) {
        Point2D o = origin();
        double s = scale();
        return new Point((int) Math.round(o.getX() + ix * s), (int) Math.round(o.getY() + iy * s));
    }

    /* ===== 交互 ===== */
    private void onWheel(MouseWheelEvent e) {
        // 滚轮缩放
        if (shown() == null) return;
        double old = zoom;
        // Only the sign of the rotation counts, so each event is one step of ×1.12 or ÷1.12, kept
        // within 0.1..32.
        zoom = Math.max(0.1, Math.min(32, zoom * (e.getWheelRotation() < 0 ? 1.12 : 1 / 1.12)));
        // At a limit the zoom stays the same, so no repaint or notification is sent.
        if (zoom != old) { repaint(); if (listener != null) listener.onZoomChanged(); }
    }

    private void onPress(MouseEvent e) {
        // Focus is taken on every press, even with no image shown.
        requestFocusInWindow();
        dragStart = e.getPoint();
        dragPanX = panX; dragPanY = panY;
        BufferedImage img = shown();
        if (img == null) return;
        Point2D ip = toImage(e.getPoint());

        // In HOLD mode a press only shows the original until release, and no tool acts; in SLIDE
        // mode a press within 10 px of the divider grabs it ahead of any tool.
        if (compare == Compare.HOLD) { holdingOriginal = true; repaint(); return; }
        if (compare == Compare.SLIDE && Math.abs(slideScreenX() - e.getX()) < 10) {
            draggingSlide = true; return;
        }

        switch (tool) {
            case CROP:
            case CUTOUT_RECT:
                // The rectangle starts empty at the press corner, snapped to a pixel edge.
                dragRect = new Rectangle(clampEdge(ip.getX(), img.getWidth()), clampEdge(ip.getY(), img.getHeight()), 0, 0);
                break;
            case CUTOUT_FG:
            case CUTOUT_BG:
                // The stroke is added to its list at press time, so it is painted live while
                // dragging; the tool selects the keep or remove list.
                currentStroke = new ArrayList<>();
                currentStroke.add(new Point(clampX(ip.getX(), img), clampY(ip.getY(), img)));
                (tool == Tool.CUTOUT_FG ? fgStrokes : bgStrokes).add(currentStroke);
                break;
            case PERSPECTIVE:
                if (perspectivePoints.size() < 4) {
                    perspectivePoints.add(new Point(clampX(ip.getX(), img), clampY(ip.getY(), img)));
                    if (listener != null) listener.onPerspectivePointsChanged();
                }
                break;
            case TEXT:
                Graphics2D g = (Graphics2D) getGraphics();
                // Searched from last to first so the object drawn on top gets the drag; each
                // object's bounds are compared with the press point in image coordinates.
                for (int i = textObjects.size() - 1; i >= 0; i--) {
                    TextObject t = textObjects.get(i);
                    if (t.bounds(g).contains(ip)) {
                        dragText = t; textOffX = ip.getX() - t.x; textOffY = ip.getY() - t.y; break;
                    }
                }
                if (g != null) g.dispose();
                break;
            default: break;
        }
        repaint();
    }

    /**
     * Set by a press near the slide divider and cleared on release; while set, drags move the
     * divider and no tool acts.
     */
    private boolean draggingSlide;

    private void onDrag(MouseEvent e) {
        if (dragStart == null) return;
        BufferedImage img = shown();
        if (img == null) return;
        Point2D ip = toImage(e.getPoint());
        if (draggingSlide) {
            Point2D o = origin();
            // Pointer x relative to the image's left edge over the displayed width. With origin 24
            // and displayed width 800, a pointer at 424 gives 0.5.
            slidePos = clamp01((e.getX() - o.getX()) / (img.getWidth() * scale()));
            repaint(); return;
        }
        switch (tool) {
            case CROP:
            case CUTOUT_RECT:
                if (dragRect != null) {
                    // The press corner stays fixed, and only the opposite corner follows the
                    // pointer.
                    int x0 = dragRect.x, y0 = dragRect.y;
                    int x1 = clampEdge(ip.getX(), img.getWidth()), y1 = clampEdge(ip.getY(), img.getHeight());
                    // With an aspect lock, height follows the dragged width. For example, with
                    // aspect 1.5 a width of 300 gives a height of 200. Where that height runs past
                    // the image edge, it is cut to the room left and the width follows it back.
                    if (tool == Tool.CROP && cropAspect > 0) {
                        int w = Math.abs(x1 - x0);
                        int h = (int) Math.round(w / cropAspect);
                        // Room is the distance from y0 to the image edge in the drag direction.
                        // With aspect 1.5, y0=100 in a 300-high image, dragging down 450 wide
                        // gives h=300, more than the room of 200, so h becomes 200 and x1 becomes
                        // x0+300.
                        int room = y1 >= y0 ? img.getHeight() - y0 : y0;
                        if (h > room) { h = room; x1 = x0 + (int) Math.round((x1 >= x0 ? h : -h) * cropAspect); }
                        y1 = y0 + (y1 >= y0 ? h : -h);
                    }
                    // rectFrom normalises the corners, so dragging up or left still gives a
                    // positive width and height.
                    dragRect = rectFrom(x0, y0, x1, y1);
                }
                break;
            case CUTOUT_FG:
            case CUTOUT_BG:
                if (currentStroke != null)
                    currentStroke.add(new Point(clampX(ip.getX(), img), clampY(ip.getY(), img)));
                break;
            case TEXT:
                if (dragText != null) {
                    dragText.x = ip.getX() - textOffX;
                    dragText.y = ip.getY() - textOffY;
                }
                break;
            case BROWSE:
                // Pan is measured from the press, so a drag that returns to its start restores the
                // original pan.
                panX = dragPanX + e.getX() - dragStart.x;
                panY = dragPanY + e.getY() - dragStart.y;
                break;
            default: break;
        }
        repaint();
    }

    private void onRelease(MouseEvent e) {
        if (holdingOriginal) { holdingOriginal = false; repaint(); }
        if (dragRect != null) {
            // Rectangles under 4 px on either side are discarded, so a plain click leaves the
            // committed crop or cutout as it was.
            if (dragRect.width >= 4 && dragRect.height >= 4) {
                if (tool == Tool.CROP) cropRect = dragRect;
                else if (tool == Tool.CUTOUT_RECT) cutoutRect = dragRect;
            }
            dragRect = null;
        }
        currentStroke = null;
        dragText = null;
        draggingSlide = false;
        dragStart = null;
        repaint();
        if (listener != null) listener.onInteractionEnd();
    }

    /**
     * Stroke and perspective points are pixel indices, so they are limited to 0..width-1, unlike
     * rectangle edges.
     */
    private int clampX(double v, BufferedImage img) {
        return Math.max(0, Math.min(img.getWidth() - 1, (int) Math.round(v)));
    }

    // 纵坐标按图片高度夹紧
    private int clampY(double v, BufferedImage img) {
        return Math.max(0, Math.min(img.getHeight() - 1, (int) Math.round(v)));
    }

    // 选框的角落在像素边界上，可到 0..size，框才能含最后一列/行
    private static int clampEdge(double v, int size) {
        return Math.max(0, Math.min(size, (int) Math.round(v)));
    }

    private static Rectangle rectFrom(int x0, int y0, int x1, int y1) {
        return new Rectangle(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }

    private int slideScreenX() {
        BufferedImage img = shown();
        if (img == null) return 0;
        // Truncated to int, so the hit test in onPress and the painted divider use the same
        // column.
        return (int) (origin().getX() + img.getWidth() * scale() * slidePos);
    }

    /* ===== 绘制 ===== */
    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        BufferedImage img = shown();
        // With no image, only a centred hint is painted and all overlays are skipped.
        if (img == null) {
            g.setColor(FlatTheme.TEXT_FAINT);
            g.setFont(getFont().deriveFont(15f));
            String s = "打开一张图片开始编辑，或点顶栏「示例图」生成测试图";
            FontMetrics fm = g.getFontMetrics();
            g.drawString(s, (getWidth() - fm.stringWidth(s)) / 2, getHeight() / 2);
            return;
        }
        Point2D o = origin();
        double s = scale();
        int ox = (int) Math.round(o.getX()), oy = (int) Math.round(o.getY());
        int dw = (int) Math.round(img.getWidth() * s), dh = (int) Math.round(img.getHeight() * s);

        // 透明棋盘格
        int cell = 10;
        // Cells are counted from the image origin so the pattern moves with the image, and the
        // last row and column are cut to the image's displayed edge.
        for (int y = oy; y < oy + dh; y += cell)
            for (int x = ox; x < ox + dw; x += cell) {
                g.setColor(((x - ox) / cell + (y - oy) / cell) % 2 == 0
                        ? FlatTheme.CHECKER_A : FlatTheme.CHECKER_B);
                g.fillRect(x, y, Math.min(cell, ox + dw - x), Math.min(cell, oy + dh - y));
            }
        // Bilinear smoothing when shrinking and nearest neighbour when enlarging, so zoomed-in
        // pixels stay sharp blocks.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                s < 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                        : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

        // SPLIT and SLIDE check only that the widths match, while HOLD needs the same width and
        // height.
        boolean sameWidth = original != null && original.getWidth() == img.getWidth();
        boolean hasOrig = sameWidth && original.getHeight() == img.getHeight();
        if (holdingOriginal && compare == Compare.HOLD && hasOrig) {
            g.drawImage(original, ox, oy, dw, dh, null);
        } else if (compare == Compare.SPLIT && sameWidth) {
            // The left half of the screen shows the original's left columns and the right half
            // shows the current image's remaining columns; a 401-wide image splits its source at
            // column 200.
            int half = dw / 2;
            g.drawImage(original, ox, oy, ox + half, oy + dh, 0, 0, img.getWidth() / 2, img.getHeight(), null);
            g.drawImage(img, ox + half, oy, ox + dw, oy + dh, img.getWidth() / 2, 0, img.getWidth(), img.getHeight(), null);
            g.setColor(FlatTheme.ACCENT);
            g.fillRect(ox + half - 1, oy, 2, dh);
            tag(g, "原图", ox + 6, oy + 6);
            // The right label is placed as if it were 28 px wide.
            tag(g, "当前", ox + dw - 6 - 28, oy + 6);
        } else if (compare == Compare.SLIDE && sameWidth) {
            g.drawImage(img, ox, oy, dw, dh, null);
            int sx = slideScreenX();
            // Turns the divider's screen offset into source columns; the min keeps the source
            // region inside the image when the divider is at the far edge.
            int srcW = (int) ((sx - ox) / s);
            if (srcW > 0) g.drawImage(original, ox, oy, sx, oy + dh, 0, 0, Math.min(srcW, img.getWidth()), img.getHeight(), null);
            g.setColor(FlatTheme.ACCENT);
            g.fillRect(sx - 1, oy, 2, dh);
            g.fillOval(sx - 9, oy + dh / 2 - 9, 18, 18);
            g.setColor(Color.WHITE);
            g.drawString("◂▸", sx - 8, oy + dh / 2 + 4);
            tag(g, "原图", ox + 6, oy + 6);
        } else {
            g.drawImage(img, ox, oy, dw, dh, null);
        }

        // 文字对象（基于预览态时不叠，避免双画）
        if (overlayImage == null) {
            // A copy translated and scaled so text objects render in image coordinates; disposing
            // it leaves g untransformed for the screen-space overlays below.
            Graphics2D tg = (Graphics2D) g.create();
            tg.translate(ox, oy);
            tg.scale(s, s);
            tg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (TextObject t : textObjects) t.render(tg);
            tg.dispose();
        }

        // 覆盖层（图像坐标 → 屏幕）
        drawSelection(g, cropRect, FlatTheme.ACCENT, "裁剪");
        // In-progress rectangles are drawn without a label, committed ones with their label.
        drawSelection(g, dragRect != null && tool == Tool.CROP ? dragRect : null, FlatTheme.ACCENT, null);
        drawSelection(g, cutoutRect, new Color(0x7BD88A), "抠图范围");
        drawSelection(g, dragRect != null && tool == Tool.CUTOUT_RECT ? dragRect : null, new Color(0x7BD88A), null);
        drawStrokes(g, fgStrokes, new Color(0x51CF66));
        drawStrokes(g, bgStrokes, new Color(0xFF6B6B));
        g.setColor(FlatTheme.ACCENT);
        // Points are numbered from 1 and joined in click order; no line closes the fourth back to
        // the first.
        for (int i = 0; i < perspectivePoints.size(); i++) {
            Point p = toScreen(perspectivePoints.get(i).x, perspectivePoints.get(i).y);
            g.fillOval(p.x - 6, p.y - 6, 12, 12);
            g.setColor(Color.WHITE);
            g.drawString(Integer.toString(i + 1), p.x - 3, p.y + 4);
            g.setColor(FlatTheme.ACCENT);
            if (i > 0) {
                Point prev = toScreen(perspectivePoints.get(i - 1).x, perspectivePoints.get(i - 1).y);
                g.drawLine(prev.x, prev.y, p.x, p.y);
            }
        }

        // 画布边框
        g.setColor(FlatTheme.BORDER);
        g.drawRect(ox, oy, dw, dh);
    }

    /**
     * Draws a translucent rounded backdrop sized to the text, with the baseline at y plus the
     * ascent so that y marks the label's top.
     */
    private void tag(Graphics2D g, String s, int x, int y) {
        FontMetrics fm = g.getFontMetrics();
        g.setColor(new Color(0, 0, 0, 150));
        g.fillRoundRect(x - 3, y - 2, fm.stringWidth(s) + 8, fm.getHeight() + 4, 6, 6);
        g.setColor(Color.WHITE);
        g.drawString(s, x + 1, y + fm.getAscent());
    }

    private void drawSelection(Graphics2D g, Rectangle r, Color c, String label) {
        if (r == null) return;
        // Both corners are mapped separately; x+width is the edge after the last pixel, so the
        // outline covers whole pixels at any zoom.
        Point a = toScreen(r.x, r.y), b = toScreen(r.x + r.width, r.y + r.height);
        g.setColor(c);
        g.setStroke(new BasicStroke(1.6f));
        g.drawRect(a.x, a.y, b.x - a.x, b.y - a.y);
        // 三分线
        g.setStroke(new BasicStroke(0.7f));
        // Draws two lines each way at one third and two thirds of the box, giving the
        // rule-of-thirds grid.
        for (int i = 1; i <= 2; i++) {
            int x = a.x + (b.x - a.x) * i / 3, y = a.y + (b.y - a.y) * i / 3;
            g.drawLine(x, a.y, x, b.y);
            g.drawLine(a.x, y, b.x, y);
        }
        if (label != null) tag(g, label, a.x + 4, a.y + 4);
    }

    /**
     * Joins each pair of neighbouring points, so a stroke with a single point draws nothing.
     */
    private void drawStrokes(Graphics2D g, List<List<Point>> strokes, Color c) {
        g.setColor(c);
        g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (List<Point> st : strokes) {
            for (int i = 1; i < st.size(); i++) {
                Point p0 = toScreen(st.get(i - 1).x, st.get(i - 1).y);
                Point p1 = toScreen(st.get(i).x, st.get(i).y);
                g.drawLine(p0.x, p0.y, p1.x, p1.y);
            }
        }
    }
}
