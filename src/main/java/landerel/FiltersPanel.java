/*
 * Lists every filter from Filters.all() as a card with a thumbnail, and lets the user pick one and
 * set its strength. Selecting an entry or moving the slider asks the MainFrame for a live preview.
 * The button or a double-click commits the filter to the frame and then rebuilds the thumbnails.
 * Thumbnails are cached per filter id and are rebuilt only when the frame's base image object
 * changes or a rebuild is forced.
 */
package landerel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import landerel.core.Img;
import landerel.filters.Filters;
import landerel.flatui.FlatTheme;
import landerel.flatui.FlatWidgets;

/** 滤镜库：卡片列表（带缩略预览）+ 强度 + 应用实时预览。 */
public class FiltersPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final MainFrame frame;
    private final DefaultListModel<Filters.Def> model = new DefaultListModel<>();
    private final JList<Filters.Def> list = new JList<>(model);
    private final FlatWidgets.SliderRow strength;
    /**
     * Keyed by filter id and filled only by refreshThumbs, so a card shows no icon until that
     * method has run with an image loaded.
     */
    private final Map<String, Icon> thumbs = new HashMap<>();
    /**
     * The base image the cached thumbnails were built from. It is compared by reference, so an
     * unchanged image object skips the rebuild.
     */
    private BufferedImage thumbSource;

    public FiltersPanel(MainFrame frame) {
        super(new BorderLayout(0, 6));
        this.frame = frame;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        for (Filters.Def d : Filters.all()) model.addElement(d);
        list.setCellRenderer(new ThumbRenderer());
        list.setBackground(FlatTheme.BG_PANEL);
        list.setForeground(FlatTheme.TEXT);
        list.setSelectionBackground(FlatTheme.ACCENT_SOFT);
        list.setSelectionForeground(FlatTheme.TEXT);
        // A fixed height keeps every card the same size, so the list does not have to ask the
        // renderer for each row's height.
        list.setFixedCellHeight(62);
        // Waits for the selection to settle, so dragging across entries produces one preview
        // instead of one for each row passed.
        list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) preview(); });
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2) applyCurrent(); }
        });

        JScrollPane sp = new JScrollPane(list);
        sp.setBorder(BorderFactory.createEmptyBorder());
        add(sp, BorderLayout.CENTER);

        JPanel south = new JPanel(new BorderLayout(0, 4));
        south.setOpaque(false);
        strength = new FlatWidgets.SliderRow("强度", 0, 100, 100, 1.0);
        // Fires on every change, including the intermediate values while the knob is being
        // dragged, so the preview follows the slider.
        strength.slider.addChangeListener(e -> preview());
        south.add(strength, BorderLayout.NORTH);

        JButton apply = new JButton("应用滤镜");
        apply.putClientProperty("flat.primary", Boolean.TRUE);
        apply.addActionListener(e -> applyCurrent());
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        row.setOpaque(false);
        row.add(apply);
        JLabel hint = new JLabel("双击条目直接应用");
        hint.setForeground(FlatTheme.TEXT_FAINT);
        hint.setFont(hint.getFont().deriveFont(11f));
        row.add(hint);
        south.add(row, BorderLayout.SOUTH);
        add(south, BorderLayout.SOUTH);
    }

    private void preview() {
        Filters.Def d = list.getSelectedValue();
        if (d == null || !frame.hasImage()) return;
        // The slider runs from 0 to 100, so a value of 75 is sent as strength 0.75.
        frame.previewFilter(d.id, strength.value() / 100.0);
    }

    private void applyCurrent() {
        Filters.Def d = list.getSelectedValue();
        if (d == null || !frame.hasImage()) return;
        frame.commitFilter(d.id, strength.value() / 100.0);
        // Forced so the thumbnails are rebuilt from the committed result even if baseImage returns
        // the same object as before.
        refreshThumbs(true);
    }

    /** 当基图变化时重建缩略图。 */
    public void refreshThumbs(boolean force) {
        BufferedImage base = frame.baseImage();
        // With no image, the cache is emptied and the list repainted, so stale icons disappear
        // from the cards.
        if (base == null) { thumbs.clear(); list.repaint(); return; }
        if (!force && base == thumbSource) return;
        thumbSource = base;
        thumbs.clear();
        // Filters run on a reduced copy rather than the full image, which keeps rebuilding every
        // thumbnail affordable.
        BufferedImage small = Img.downscale(base, 144);
        for (Filters.Def d : Filters.all()) {
            // Thumbnails always use full strength 1.0, whatever the slider is set to.
            BufferedImage out = Filters.apply(d.id, small, 1.0);
            thumbs.put(d.id, new ImageIcon(out));
        }
        list.repaint();
    }

    private class ThumbRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;
        @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean focus) {
            Filters.Def d = (Filters.Def) v;
            // The text is the filter name with two leading spaces. The icon lookup returns null
            // before the first rebuild, and the card then shows text only.
            JLabel c = (JLabel) super.getListCellRendererComponent(l, "  " + d.name, i, sel, focus);
            c.setIcon(thumbs.get(d.id));
            c.setIconTextGap(10);
            c.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            return c;
        }
    }
}
