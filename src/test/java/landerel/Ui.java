/*
 * Launches the real main window through Main.main, finds its Swing components by type, button text
 * or slider label, and drives it with synthetic mouse events and scripted answers to modal
 * dialogs. edt runs a step on the event thread and rethrows its failure on the calling test
 * thread; openFrame uses it to read the frame list there. answer must be armed on the event thread
 * before the click that opens a dialog, and each consumer it is given, such as choose or
 * okMessage, then handles one dialog in order.
 */
package landerel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import landerel.flatui.FlatWidgets.SliderRow;

/** 测试辅助：在事件线程上驱动真实的主窗口、查找控件、应答模态对话框。 */
final class Ui {
    private Ui() {}

    /**
     * Like Runnable but allowed to throw checked exceptions, so test bodies passed to edt can call
     * throwing code directly.
     */
    interface Step { void run() throws Exception; }

    /** 在 Swing 事件线程上执行，并把断言失败原样抛回测试线程。 */
    static void edt(Step s) throws Exception {
        try {
            SwingUtilities.invokeAndWait(() -> {
                // Runnable cannot throw checked exceptions, so they are wrapped in
                // RuntimeException here and unwrapped in the catch below.
                try { s.run(); } catch (Exception e) { throw new RuntimeException(e); }
            });
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            // Removes the wrapper added above and rethrows the inner exception; a step's own
            // RuntimeException that has an Exception cause is unwrapped the same way.
            if (c instanceof RuntimeException && c.getCause() instanceof Exception inner) throw inner;
            if (c instanceof Error err) throw err;
            // What remains is a RuntimeException thrown directly by the step, rethrown unchanged.
            throw (Exception) c;
        }
    }

    /** 像用户启动程序一样调用 Main.main，取它显示出来的主窗口。须在测试线程上调用。 */
    static MainFrame openFrame() throws Exception {
        // Runs on the test thread; the edt call below is queued behind anything Main.main posted
        // with invokeLater, so that work has run before the frames are searched.
        Main.main(new String[0]);
        MainFrame[] shown = new MainFrame[1];
        edt(() -> {
            // If several MainFrames are showing, the last one in getFrames wins; if none is
            // showing, null is returned.
            for (Frame w : Frame.getFrames()) if (w instanceof MainFrame m && m.isShowing()) shown[0] = m;
        });
        return shown[0];
    }

    /**
     * Depth-first search, parent before children; a match that is itself a container is still
     * searched, so nested matches are returned too. The root itself is not tested.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container k) out.addAll(all(k, type));
        }
        return out;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing matches.
     */
    static <T extends Component> T first(Container root, Class<T> type) {
        return all(root, type).get(0);
    }

    static AbstractButton button(Container root, String text) {
        // Exact text match; the first button in depth-first order wins.
        for (AbstractButton b : all(root, AbstractButton.class)) if (text.equals(b.getText())) return b;
        throw new AssertionError("没有按钮：" + text);
    }

    /**
     * Searches the content pane only, so buttons outside it, such as in a menu bar, are not found.
     */
    static void click(MainFrame f, String text) { button(f.getContentPane(), text).doClick(0); }

    static SliderRow row(Container root, String name) {
        for (SliderRow r : all(root, SliderRow.class)) {
            // A row is named by its first child, cast to JLabel; a row whose first child is not a
            // label throws ClassCastException.
            if (name.equals(((JLabel) r.getComponent(0)).getText())) return r;
        }
        throw new AssertionError("没有滑块行：" + name);
    }

    static JTabbedPane tabs(MainFrame f) { return first(f.getContentPane(), JTabbedPane.class); }

    /** 状态栏：WEST 为状态文字，EAST 为信息栏。 */
    static JLabel statusBar(MainFrame f, String where) {
        JPanel root = (JPanel) f.getContentPane();
        // Expects a BorderLayout content pane whose SOUTH child is itself a BorderLayout panel;
        // where is a BorderLayout constraint such as WEST or EAST, and a different layout makes
        // the casts fail.
        JPanel bar = (JPanel) ((BorderLayout) root.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        return (JLabel) ((BorderLayout) bar.getLayout()).getLayoutComponent(where);
    }

    static String status(MainFrame f) { return statusBar(f, BorderLayout.WEST).getText(); }

    /** 在图像坐标 (ix, iy) 处向画布发送一个左键鼠标事件。 */
    static void mouse(CanvasPanel c, int id, double ix, double iy) {
        // toScreen turns image coordinates into a component pixel, so the event lands where that
        // image point is drawn.
        mouse(c, id, c.toScreen(ix, iy));
    }

    /** 在组件像素 p 处发送一个左键鼠标事件。 */
    static void mouse(Component c, int id, Point p) {
        // Press and drag carry BUTTON1_DOWN_MASK while release does not, as with a real left
        // button, so listeners reading modifiers during a drag see the button held.
        int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
        // dispatchEvent delivers the event to the component's listeners at once, before this
        // method returns.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false,
                MouseEvent.BUTTON1));
    }

    /**
     * One intermediate drag at the midpoint, then the end: dragging (0,0) to (10,20) passes
     * through (5,10).
     */
    static void drag(CanvasPanel c, double x0, double y0, double x1, double y1) {
        mouse(c, MouseEvent.MOUSE_PRESSED, x0, y0);
        mouse(c, MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2);
        mouse(c, MouseEvent.MOUSE_DRAGGED, x1, y1);
        mouse(c, MouseEvent.MOUSE_RELEASED, x1, y1);
    }

    /**
     * No MOUSE_CLICKED event is sent, so only press and release listeners react.
     */
    static void clickAt(CanvasPanel c, double ix, double iy) {
        mouse(c, MouseEvent.MOUSE_PRESSED, ix, iy);
        mouse(c, MouseEvent.MOUSE_RELEASED, ix, iy);
    }

    /** 画布当前画面中图像坐标 (ix, iy) 处的颜色（RGB）。 */
    static int shownRgb(CanvasPanel c, double ix, double iy) {
        // The canvas must have a non-zero size, or the BufferedImage constructor throws; alpha is
        // masked off at the end.
        BufferedImage shot = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.paint(shot.createGraphics());
        Point p = c.toScreen(ix, iy);
        // The image point must map inside the component, or getRGB throws.
        return shot.getRGB(p.x, p.y) & 0xFFFFFF;
    }

    /**
     * 依次应答随后弹出的模态对话框。须在事件线程上、触发对话框的点击之前调用：
     * 计时器在对话框的模态循环中运行。
     */
    @SafeVarargs
    static void answer(Consumer<JDialog>... steps) {
        // Steps are used in order: each newly seen dialog takes the next one.
        Deque<Consumer<JDialog>> queue = new ArrayDeque<>(Arrays.asList(steps));
        // Identity set, so a dialog still visible on later ticks is handled once only.
        Set<Window> handled = Collections.newSetFromMap(new IdentityHashMap<>());
        // Polls every 40 ms; a Swing Timer fires on the event thread, so it keeps firing inside a
        // modal dialog's event loop.
        Timer t = new Timer(40, null);
        t.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                // At most one dialog per tick. If fewer dialogs appear than steps, the timer keeps
                // polling.
                if (w instanceof JDialog d && d.isShowing() && handled.add(d)) {
                    // The timer stops when the last step is taken, so remove never meets an empty
                    // queue.
                    queue.remove().accept(d);
                    if (queue.isEmpty()) t.stop();
                    return;
                }
            }
        });
        t.start();
    }

    static Consumer<JDialog> choose(File f) {
        return d -> {
            JFileChooser fc = first(d, JFileChooser.class);
            fc.setSelectedFile(f);
            // Approving ends the chooser dialog with APPROVE_OPTION, so the code that opened it
            // receives the file.
            fc.approveSelection();
        };
    }

    /** 记下消息框的内容并按「确定」关闭。 */
    static Consumer<JDialog> okMessage(List<String> into) {
        return d -> {
            JOptionPane p = first(d, JOptionPane.class);
            // String.valueOf records a non-string message via toString and a null one as "null".
            into.add(String.valueOf(p.getMessage()));
            // Setting the pane's value closes the dialog JOptionPane created, as if OK were
            // pressed.
            p.setValue(JOptionPane.OK_OPTION);
        };
    }
}
