/*
 * Turns on antialiased text, installs the theme, then builds and shows the main window on the
 * Swing event thread.
 */
package landerel;

import javax.swing.SwingUtilities;

import landerel.flatui.FlatTheme;

/** 程序入口。 */
public class Main {
    public static void main(String[] args) {
        System.setProperty("swing.aatext", "true");
        FlatTheme.install();
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }
}
