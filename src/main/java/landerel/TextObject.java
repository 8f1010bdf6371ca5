/*
 * Holds one text item's content, font settings, colour, outline flag and top-left position, and
 * measures and draws it with a Graphics2D. bounds and render both build the font from the current
 * field values, so edits take effect on the next call.
 */
package landerel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/** 文字对象：文字、字体、颜色、描边与位置。 */
public class TextObject {
    public String text; public String fontName; public int size;
    public boolean bold; public boolean italic; public Color color; public boolean outline;
    /**
     * y is the top of the text; render adds the font ascent to it to get the baseline.
     */
    public double x; public double y;           // 左上角 anchor

    public TextObject(String text, double x, double y) {
        this.text = text; this.fontName = "SansSerif"; this.size = 48;
        this.bold = false; this.italic = false; this.color = Color.WHITE; this.outline = true;
        this.x = x; this.y = y;
    }

    public Font font() {
        int st = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        return new Font(fontName, st, size);
    }

    public Rectangle2D bounds(Graphics2D g) {
        FontRenderContext frc = g.getFontRenderContext();
        Font f = font();
        // Null or empty text is measured as a single space, so the returned box still has a real
        // size.
        Rectangle2D b = f.getStringBounds(text == null || text.isEmpty() ? " " : text, frc);
        return new Rectangle2D.Double(x, y, b.getWidth(), b.getHeight());
    }

    public void render(Graphics2D g) {
        if (text == null || text.isEmpty()) return;
        Font f = font();
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics(f);
        float fx = (float) x, fy = (float) (y + fm.getAscent());
        if (outline) {
            g.setColor(new Color(0, 0, 0, 160));
            // 近似描边：上下左右四向偏移
            float d = Math.max(1f, size / 18f);
            g.drawString(text, fx - d, fy); g.drawString(text, fx + d, fy);
            g.drawString(text, fx, fy - d); g.drawString(text, fx, fy + d);
        }
        g.setColor(color);
        g.drawString(text, fx, fy);
    }
}
