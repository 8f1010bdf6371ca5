/*
 * Hands Swing a new BasicScrollPaneUI subclass for every scroll pane through the static createUI
 * factory, so panes share no UI state.
 */
package landerel.flatui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

/**
 * 暗色扁平滚动面板：底色与空边框取自 FlatTheme 写入的 ScrollPane.* / Viewport.* 默认值，
 * 滚动条由 FlatScrollBarUI 绘制。
 */
public class FlatScrollPaneUI extends BasicScrollPaneUI {

    public static ComponentUI createUI(JComponent c) { return new FlatScrollPaneUI(); }
}
