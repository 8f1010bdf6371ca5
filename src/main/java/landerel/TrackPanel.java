/*
 * Acts as a column container inside a JScrollPane: the viewport reads these Scrollable answers, so
 * the panel always takes the viewport's width, never scrolls sideways, and scrolls vertically once
 * its content is taller.
 */
package landerel;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/** 放进滚动面板的列容器：宽度跟随视口，只在竖直方向滚动。 */
public class TrackPanel extends JPanel implements Scrollable {
    private static final long serialVersionUID = 1L;

    @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

    @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 16; }

    /**
     * A page step moves by one full visible height, while a unit step is a fixed 16 pixels.
     */
    @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
        return visible.height;
    }

    /** 宽度随视口伸缩，行内容铺满标签页。 */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }

    @Override public boolean getScrollableTracksViewportHeight() { return false; }
}
