/*
 * Holds the flat dark palette and corner arc shared by the flat UI classes. install writes these
 * into the UIManager defaults: a 13pt SansSerif font for common controls, colours for panels,
 * inputs, menus and other components, and the UI class names Swing uses to pick each component's
 * delegate. Colours go in as ColorUIResource and fonts as FontUIResource. This marks them as
 * defaults that a delegate may replace, while colours set directly on a component stay. install
 * has to run before components are created, since a component reads these defaults when its UI is
 * installed.
 */
package landerel.flatui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

/**
 * 全局主题：自建扁平调色板 + 字体，并把它写入 {@link UIManager}。
 */
public final class FlatTheme {
    private FlatTheme() {}

    // 底层
    public static final Color BG = new Color(0x2B2B2B);
    public static final Color BG_DARK = new Color(0x1E1E1E);
    public static final Color BG_PANEL = new Color(0x323232);
    public static final Color BG_RAISED = new Color(0x3C3C3C);
    public static final Color BG_HOVER = new Color(0x454545);
    public static final Color BG_PRESS = new Color(0x505050);
    public static final Color BORDER = new Color(0x4A4A4A);
    public static final Color BORDER_SOFT = new Color(0x3D3D3D);

    // 文字
    public static final Color TEXT = new Color(0xE8E8E8);
    public static final Color TEXT_DIM = new Color(0xA6A6A6);
    public static final Color TEXT_FAINT = new Color(0x7A7A7A);

    // 主色
    public static final Color ACCENT = new Color(0x4A9EFF);
    public static final Color ACCENT_DARK = new Color(0x2F6FD0);
    public static final Color ACCENT_SOFT = new Color(0x3A5A86);

    // 画布
    public static final Color CANVAS = new Color(0x232323);
    public static final Color CHECKER_A = new Color(0x3A3A3A);
    public static final Color CHECKER_B = new Color(0x2E2E2E);

    // 危险
    public static final Color DANGER = new Color(0xE5534B);

    /** 控件圆角直径（像素）。 */
    public static final int ARC = 8;

    /**
     * 安装扁平主题到 UIManager。
     */
    public static void install() {
        // SansSerif is a Java logical font mapped to an installed font, so no font file is needed.
        // The one FontUIResource instance is shared by every font key below.
        Font font = new Font("SansSerif", Font.PLAIN, 13);
        FontUIResource fui = new FontUIResource(font);
        UIManager.put("Label.font", fui);
        UIManager.put("Button.font", fui);
        UIManager.put("ToggleButton.font", fui);
        UIManager.put("TextField.font", fui);
        UIManager.put("ComboBox.font", fui);
        UIManager.put("TabbedPane.font", fui);
        UIManager.put("CheckBox.font", fui);
        UIManager.put("Menu.font", fui);
        UIManager.put("MenuItem.font", fui);
        UIManager.put("ToolTip.font", fui);

        UIManager.put("Panel.background", new ColorUIResource(BG));
        UIManager.put("Label.foreground", new ColorUIResource(TEXT));
        UIManager.put("Label.disabledForeground", new ColorUIResource(TEXT_FAINT));

        // 控件 → 自绘 UI（扁平）
        UIManager.put("ButtonUI", "landerel.flatui.FlatButtonUI");
        UIManager.put("ToggleButtonUI", "landerel.flatui.FlatButtonUI");
        UIManager.put("SliderUI", "landerel.flatui.FlatSliderUI");
        UIManager.put("ScrollBarUI", "landerel.flatui.FlatScrollBarUI");
        UIManager.put("TabbedPaneUI", "landerel.flatui.FlatTabbedPaneUI");
        UIManager.put("CheckBoxUI", "landerel.flatui.FlatCheckBoxUI");
        UIManager.put("ComboBoxUI", "landerel.flatui.FlatComboBoxUI");
        UIManager.put("TextFieldUI", "landerel.flatui.FlatTextFieldUI");
        UIManager.put("PasswordFieldUI", "landerel.flatui.FlatTextFieldUI");
        UIManager.put("MenuBarUI", "landerel.flatui.FlatMenuBarUI");
        UIManager.put("ToolBarUI", "landerel.flatui.FlatToolBarUI");
        UIManager.put("ScrollPaneUI", "landerel.flatui.FlatScrollPaneUI");
        UIManager.put("SeparatorUI", "landerel.flatui.FlatSeparatorUI");

        // 输入框：凹陷底色 + 扁平边框
        UIManager.put("TextField.background", new ColorUIResource(BG_DARK));
        UIManager.put("TextField.foreground", new ColorUIResource(TEXT));
        UIManager.put("TextField.caretForeground", new ColorUIResource(ACCENT));
        UIManager.put("TextField.selectionBackground", new ColorUIResource(ACCENT_SOFT));
        UIManager.put("TextField.border", FlatBorders.field());

        UIManager.put("ComboBox.background", new ColorUIResource(BG_RAISED));
        UIManager.put("ComboBox.foreground", new ColorUIResource(TEXT));
        UIManager.put("ComboBox.selectionBackground", new ColorUIResource(ACCENT_SOFT));
        UIManager.put("ComboBox.selectionForeground", new ColorUIResource(TEXT));

        UIManager.put("CheckBox.background", new ColorUIResource(BG));
        UIManager.put("CheckBox.foreground", new ColorUIResource(TEXT));

        UIManager.put("TabbedPane.background", new ColorUIResource(BG));
        UIManager.put("TabbedPane.foreground", new ColorUIResource(TEXT_DIM));

        UIManager.put("ScrollPane.background", new ColorUIResource(BG));
        // Empty borders drop the default frames around scroll panes and tool bars.
        UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());
        UIManager.put("Viewport.background", new ColorUIResource(BG));

        UIManager.put("ToolBar.background", new ColorUIResource(BG));
        UIManager.put("ToolBar.border", BorderFactory.createEmptyBorder());

        UIManager.put("Slider.background", new ColorUIResource(BG));
        UIManager.put("Slider.foreground", new ColorUIResource(ACCENT));

        UIManager.put("MenuBar.background", new ColorUIResource(BG_PANEL));
        UIManager.put("Menu.background", new ColorUIResource(BG_PANEL));
        UIManager.put("Menu.foreground", new ColorUIResource(TEXT));
        UIManager.put("PopupMenu.background", new ColorUIResource(BG_PANEL));
        // Popup and tooltip borders are plain 1px lines in the theme border colour.
        UIManager.put("PopupMenu.border", BorderFactory.createLineBorder(BORDER));
        UIManager.put("MenuItem.background", new ColorUIResource(BG_PANEL));
        UIManager.put("MenuItem.foreground", new ColorUIResource(TEXT));
        UIManager.put("MenuItem.selectionBackground", new ColorUIResource(ACCENT_SOFT));

        UIManager.put("OptionPane.background", new ColorUIResource(BG));
        UIManager.put("OptionPane.messageForeground", new ColorUIResource(TEXT));
        UIManager.put("FileChooser.background", new ColorUIResource(BG));
        UIManager.put("ToolTip.background", new ColorUIResource(BG_RAISED));
        UIManager.put("ToolTip.foreground", new ColorUIResource(TEXT));
        UIManager.put("ToolTip.border", BorderFactory.createLineBorder(BORDER));
    }

    /** 把组件的底色与文字色设为主题色。 */
    public static void setWindowColors(JComponent c) {
        // Plain Color values, not ColorUIResource, so a later UI install or look-and-feel update
        // keeps them instead of replacing them with defaults.
        c.setBackground(BG);
        c.setForeground(TEXT);
    }
}
