/*
 * Checks MainFrame rules that no single user job covers: how far history reaches back, that
 * identity edits record nothing, the prompt each action gives without an image, and that the
 * geometry and cutout pages fit the default window. Each test opens its own frame and disposes it
 * afterwards.
 */
package landerel;

import static landerel.Ui.button;
import static landerel.Ui.click;
import static landerel.Ui.edt;
import static landerel.Ui.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import landerel.core.AdjustParams;
import landerel.flatui.FlatWidgets.SliderRow;

/** 主窗口的历史规则、无图时的提示，以及默认窗口尺寸下各页控件可用。 */
class MainFrameRulesTest {
    MainFrame f;

    @BeforeEach void open() throws Exception { f = Ui.openFrame(); }

    @AfterEach void close() throws Exception { edt(() -> f.dispose()); }

    /**
     * Returns a new 4×4 image on each call with only (0, 0) set; the tests compare by identity, so
     * the value just keeps the steps apart.
     */
    private static BufferedImage solid(int rgb) {
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, rgb);
        return img;
    }

    @Test void historyKeepsTwentyStepsAndACommitClearsRedo() throws Exception {
        edt(() -> {
            click(f, "示例图");
            List<BufferedImage> steps = new ArrayList<>();
            // Twenty-five commits on top of the sample let undo run out before reaching the oldest
            // step.
            for (int i = 0; i < 25; i++) {
                steps.add(solid(i));
                f.applyCommitted(steps.get(i), "步骤");
            }
            // Only 20 steps can be undone: from steps[24], twenty undos reach steps[4], the five
            // extra undos change nothing, and the button turns off.
            for (int i = 0; i < 25; i++) f.undo();
            assertSame(steps.get(4), f.baseImage());
            assertFalse(button(f.getContentPane(), "撤销").isEnabled());

            f.redo();
            assertSame(steps.get(5), f.baseImage());
            // A new commit after a redo drops the remaining redo steps, so the next redo keeps the
            // same image.
            f.applyCommitted(solid(99), "新步骤");
            assertFalse(button(f.getContentPane(), "重做").isEnabled());
            BufferedImage now = f.baseImage();
            f.redo();
            assertSame(now, f.baseImage());
        });
    }

    @Test void identityAdjustOrCurvesCommitNothing() throws Exception {
        edt(() -> {
            click(f, "示例图");
            BufferedImage base = f.baseImage();
            // A default AdjustParams changes nothing, so commitAdjust returns false; untouched
            // curves likewise add no history entry.
            assertFalse(f.commitAdjust(new AdjustParams()));
            f.commitCurves();
            assertSame(base, f.baseImage());
            assertSame(base, f.canvas().getImage());
            assertFalse(button(f.getContentPane(), "撤销").isEnabled());
        });
    }

    @Test void actionsWithoutAnImageAskForOne() throws Exception {
        edt(() -> {
            for (String b : new String[] { "保存", "导出", "右旋 90°", "添加文字", "执行抠图" }) {
                // Resetting the status first proves each click wrote the prompt itself.
                f.setStatus("就绪");
                click(f, b);
                assertEquals("先打开一张图片", status(f), b);
            }
            // Previewing a filter with no image leaves the canvas without an image.
            f.previewFilter("bw", 1);
            assertEquals(null, f.canvas().getImage());
            f.rasterizeTexts();
            assertEquals("没有可栅格化的文字", status(f));
        });
    }

    /** 默认尺寸下，几何页与抠图页的按钮与文字都完整显示，几何页的滑块够宽可拖。 */
    @Test void geometryAndCutoutControlsFitTheDefaultWindow() throws Exception {
        edt(() -> {
            for (int tab : new int[] { MainFrame.TAB_GEOMETRY, MainFrame.TAB_CUTOUT }) {
                Ui.tabs(f).setSelectedIndex(tab);
                Container page = (Container) Ui.tabs(f).getComponentAt(tab);
                // Validating after the tab switch lays the page out at its current size before any
                // bounds are read.
                f.validate();
                Rectangle area = SwingUtilities.getLocalBounds(page);
                for (AbstractButton b : Ui.all(page, AbstractButton.class)) {
                    if (b.getText().isEmpty()) continue; // 滚动条与下拉框的箭头
                    // Bounds are converted into page coordinates, and each button must also lie
                    // inside its parent, so it is cut off neither by the page nor by its own row.
                    Rectangle r = SwingUtilities.convertRectangle(b.getParent(), b.getBounds(), page);
                    assertTrue(b.isShowing() && b.getHeight() > 0 && area.contains(r)
                            && SwingUtilities.getLocalBounds(b.getParent()).contains(b.getBounds()), b.getText());
                }
                for (JLabel l : Ui.all(page, JLabel.class)) {
                    // A label narrower than its preferred width would clip its text.
                    if (l.isShowing()) assertTrue(l.getWidth() >= l.getPreferredSize().width, l.getText());
                }
                for (SliderRow r : Ui.all(page, SliderRow.class)) {
                    assertTrue(r.slider.getWidth() >= 100, ((JLabel) r.getComponent(0)).getText());
                }
                // The first scrolled view must be exactly as wide as its viewport, so the page
                // never scrolls sideways.
                Component view = Ui.all(page, JViewport.class).stream().map(JViewport::getView).findFirst().orElse(null);
                if (view != null) assertEquals(view.getParent().getWidth(), view.getWidth());
            }
        });
    }
}
