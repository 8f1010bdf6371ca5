/*
 * A Swing side panel for editing the text objects kept by the frame. The controls at the top hold
 * content, font, size, style and colour, the list in the middle mirrors frame.textObjects(), and
 * the buttons add, delete or rasterize. Any control change writes its values into the selected
 * object and repaints the canvas. Selecting a list entry loads that object's values back into the
 * controls, and the syncing flag stops that load from echoing back. The list model is rebuilt from
 * the frame's collection only by refreshList, so any other code that changes that collection must
 * call it.
 */
package landerel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import landerel.flatui.FlatTheme;

/** 文字面板：真正的文字对象列表，在画布上拖动定位，可编辑、最后栅格化。 */
public class TextPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final MainFrame frame;
    private final JTextField content = new JTextField("双击编辑文字");
    private final JComboBox<String> fontBox;
    /**
     * Default 48, range 8 to 400, step 2; the model holds Integers, which pushFields relies on
     * when it casts getValue().
     */
    private final JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(48, 8, 400, 2));
    private final JCheckBox boldBox = new JCheckBox("粗体");
    private final JCheckBox italicBox = new JCheckBox("斜体");
    private final JCheckBox outlineBox = new JCheckBox("描边", true);
    private final JButton colorBtn = new JButton("颜色");
    /**
     * No control displays this value; only the colour chooser and loadFromSelection change it, and
     * pushFields copies it into objects.
     */
    private Color currentColor = Color.WHITE;

    /**
     * A copy of frame.textObjects() rebuilt in full by refreshList, not a live view of it.
     */
    private final DefaultListModel<TextObject> model = new DefaultListModel<>();
    private final JList<TextObject> list = new JList<>(model);
    /** 防止 loadFromSelection 写回控件时触发 pushToSelected 循环 */
    private boolean syncing;

    public TextPanel(MainFrame frame) {
        super(new BorderLayout(0, 6));
        this.frame = frame;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        fontBox = new JComboBox<>(fonts);
        fontBox.setSelectedItem("SansSerif");

        // 属性区
        JPanel props = new JPanel(new GridBagLayout());
        props.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 2, 3, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        int y = 0;
        // One constraints object is reused for every cell, so each field keeps its last value;
        // weightx is set to 1 for value cells so they take the spare width, and back to 0 for
        // label cells.
        c.gridx = 0; c.gridy = y; props.add(new JLabel("内容"), c);
        c.gridx = 1; c.weightx = 1; props.add(content, c); y++;
        c.gridx = 0; c.gridy = y; c.weightx = 0; props.add(new JLabel("字体"), c);
        c.gridx = 1; c.weightx = 1; props.add(fontBox, c); y++;
        c.gridx = 0; c.gridy = y; c.weightx = 0; props.add(new JLabel("字号"), c);
        c.gridx = 1; props.add(sizeSpinner, c); y++;
        c.gridx = 0; c.gridy = y; props.add(new JLabel("样式"), c);
        JPanel styleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        styleRow.setOpaque(false);
        for (JCheckBox b : new JCheckBox[]{boldBox, italicBox, outlineBox}) {
            b.setOpaque(false);
            styleRow.add(b);
        }
        styleRow.add(colorBtn);
        c.gridx = 1; props.add(styleRow, c);
        add(props, BorderLayout.NORTH);

        // 文字对象列表
        list.setCellRenderer((l, v, idx, sel, focus) -> {
            // Null or empty text is shown as a placeholder so the row never renders blank.
            JLabel lb = new JLabel(v.text == null || v.text.isEmpty() ? "（空文字）" : v.text);
            lb.setOpaque(true);
            lb.setBackground(sel ? FlatTheme.ACCENT_SOFT : FlatTheme.BG_PANEL);
            lb.setForeground(FlatTheme.TEXT);
            lb.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            return lb;
        });
        list.setBackground(FlatTheme.BG_PANEL);
        list.addListSelectionListener(e -> {
            // Loads only the settled selection, not each intermediate step while the mouse is
            // dragged across rows.
            if (!e.getValueIsAdjusting()) loadFromSelection();
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);

        // 按钮
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        btns.setOpaque(false);
        JButton add = new JButton("添加文字");
        add.putClientProperty("flat.primary", Boolean.TRUE);
        add.addActionListener(e -> addText());
        JButton del = new JButton("删除选中");
        del.addActionListener(e -> deleteSelected());
        JButton raster = new JButton("栅格化到图像");
        raster.addActionListener(e -> frame.rasterizeTexts());
        btns.add(add); btns.add(del); btns.add(raster);
        add(btns, BorderLayout.SOUTH);

        // 事件
        colorBtn.addActionListener(e -> {
            // showDialog returns null on cancel, which keeps the old colour and touches no object.
            Color col = JColorChooser.showDialog(this, "选择文字颜色", currentColor);
            if (col != null) { currentColor = col; pushToSelected(); }
        });
        content.addActionListener(e -> pushToSelected());
        // Fires on every keystroke, so the canvas follows typing live; it also fires during
        // loadFromSelection's setText, where syncing makes pushToSelected return at once.
        content.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { pushToSelected(); }
            public void removeUpdate(DocumentEvent e) { pushToSelected(); }
            public void changedUpdate(DocumentEvent e) { pushToSelected(); }
        });
        fontBox.addActionListener(e -> pushToSelected());
        sizeSpinner.addChangeListener(e -> pushToSelected());
        boldBox.addActionListener(e -> pushToSelected());
        italicBox.addActionListener(e -> pushToSelected());
        outlineBox.addActionListener(e -> pushToSelected());
    }

    /**
     * Needs an open image; the new object starts at 8% of its width and height, e.g. (80, 40) on a
     * 1000x500 image. It switches the canvas to the TEXT tool so the object can then be dragged
     * into place.
     */
    private void addText() {
        if (!frame.hasImage()) {
            frame.setStatus("先打开一张图片");
            return;
        }
        BufferedImage base = frame.baseImage();
        TextObject t = new TextObject(content.getText(), base.getWidth() * 0.08, base.getHeight() * 0.08);
        pushFields(t);
        frame.textObjects().add(t);
        refreshList();
        // Selecting the new entry runs loadFromSelection, which writes the same values back into
        // the controls.
        list.setSelectedValue(t, true);
        frame.setTool(CanvasPanel.Tool.TEXT);
        frame.canvas().repaint();
        frame.setStatus("文字已添加：在画布上拖动可移动位置");
    }

    /**
     * Copies only style fields, not the text; addText passes the text to the constructor, and
     * pushToSelected sets it itself.
     */
    private void pushFields(TextObject t) {
        t.fontName = (String) fontBox.getSelectedItem();
        t.size = (Integer) sizeSpinner.getValue();
        t.bold = boldBox.isSelected();
        t.italic = italicBox.isSelected();
        t.outline = outlineBox.isSelected();
        t.color = currentColor;
    }

    /** 把控件里的值写回到当前选中的文字对象 */
    private void pushToSelected() {
        if (syncing) return;
        TextObject t = list.getSelectedValue();
        if (t == null) return;
        // The text is written back on every control change, not only on edits to the content
        // field.
        t.text = content.getText();
        pushFields(t);
        frame.canvas().repaint();
    }

    /** 选中一个文字对象时，把它的属性同步到控件 */
    private void loadFromSelection() {
        TextObject t = list.getSelectedValue();
        if (t == null) return;
        // Each setter below fires a listener; while syncing is true those listeners reach
        // pushToSelected and return at once, so the object is not overwritten half-loaded.
        syncing = true;
        content.setText(t.text);
        fontBox.setSelectedItem(t.fontName);
        sizeSpinner.setValue(t.size);
        boldBox.setSelected(t.bold);
        italicBox.setSelected(t.italic);
        outlineBox.setSelected(t.outline);
        currentColor = t.color;
        syncing = false;
    }

    private void deleteSelected() {
        TextObject t = list.getSelectedValue();
        if (t == null) return;
        // Removes the object from the frame's collection; the controls keep its values because the
        // rebuilt list has no selection.
        frame.textObjects().remove(t);
        refreshList();
        frame.canvas().repaint();
    }

    public void refreshList() {
        // Clearing the model drops the selection, and the listener's loadFromSelection then sees
        // null and returns without changing the controls.
        model.clear();
        for (TextObject t : frame.textObjects()) model.addElement(t);
    }

    /**
     * Null when nothing is selected.
     */
    public TextObject selected() { return list.getSelectedValue(); }
}
