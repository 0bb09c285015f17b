/*
 * Restyles the Metal file chooser with the application's colours, icons and control UIs.
 * installComponents lets the Metal superclass build its components, then walks the chooser's
 * descendants and restyles each by type. It recognises the icon-only navigation and view buttons
 * by their accessible names, and in multi-selection mode it adds a select-all button beside the
 * text buttons. The list and details views are styled as the superclass creates them: createList
 * and createDetailsView both pass their panel to stylePanel. The nested ComboCellRenderer and
 * ComboBoxUI give the chooser's combo boxes matching colours, popup and arrow.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.common.DialogTableCellRenderer;
import com.lanvofen.livecharts.common.LCComboTextEditor;
import com.lanvofen.livecharts.common.LCControlsBorder;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalFileChooserUI;
import javax.swing.table.JTableHeader;

/**
 * UI for file chooser.
 */
public class LCFileChooserUI extends MetalFileChooserUI {
    /**
     * Shared language manager that supplies the text of the close item in the popup menu.
     */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Formatter with the default pattern and locale, used by the details table renderer to turn
     * Date cells into text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat();

    public LCFileChooserUI(JFileChooser fc) {
        super(fc);
    }

    /** Installs the Swing components in the file chooser UI and applies the application styling. */
    public void installComponents(final JFileChooser chooser) {
        // The superclass must run first, because the loop below can only restyle components that
        // already exist.
        super.installComponents(chooser);

        // This locale is used to look up the accessible names that identify the Metal buttons.
        Locale locale = chooser.getLocale();

        LCProperties propsMgr = LCProperties.getInstance();
        Color panelBgColor = propsMgr.getColor("UI_DIALOG_BG");
        Color panelFgColor = propsMgr.getColor("UI_FG");

        // The select-all button is created only in multi-selection mode and stays null otherwise;
        // selectAllBtnPlaced makes sure it is added to the layout at most once.
        JButton selectAllBtn = null;
        boolean selectAllBtnPlaced = false;
        if (chooser.isMultiSelectionEnabled()) {
            selectAllBtn = new JButton(LanguageManager.getInstance().getCommonText("selectall"));
            selectAllBtn.setUI(new LCButtonUI());
            selectAllBtn.setPreferredSize(new Dimension(selectAllBtn.getPreferredSize().width + 8, 20));
            selectAllBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Selects every entry of the current directory that the active filter accepts,
                    // directories included if the filter accepts them; e.g. with a .csv filter in
                    // a folder holding a.csv, b.txt and c.csv, it selects a.csv and c.csv.
                    final FileFilter filter = chooser.getFileFilter();
                    final File dir = chooser.getCurrentDirectory();
                    final String[] childrenNames = dir.list(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return filter.accept(new File(dir, name));
                        }
                    });
                    // File.list returns bare names, so each one is rebuilt against dir to give
                    // files that setSelectedFiles can use.
                    File[] childFiles = new File[childrenNames.length];
                    for (int fileCounter = 0; fileCounter < childFiles.length; fileCounter++) {
                        childFiles[fileCounter] = new File(dir, childrenNames[fileCounter]);
                    }
                    chooser.setSelectedFiles(childFiles);
                }
            });
        }

        // Collecting the descendants into a set means each component is restyled once; the set's
        // iteration order is unspecified.
        Set<Component> components = new HashSet<Component>(GuiUtil.getAllDescendants(chooser));

        for (Component component : components) {
            if (component instanceof JPanel) {
                component.setBackground(panelBgColor);
            } else if (component instanceof JLabel) {
                component.setBackground(panelBgColor);
                component.setForeground(panelFgColor);
            } else if (component instanceof JToggleButton) {
                JToggleButton tBtn = ((JToggleButton) component);
                tBtn.setUI(new LCToggleButtonUI());
                tBtn.setPreferredSize(new Dimension(tBtn.getPreferredSize().width, 16));
                // Metal's view buttons show only icons, so they are told apart by comparing their
                // accessible name with the UIManager strings for the chooser's locale; a button
                // that matches neither keeps its icon.
                String accName = CommonUtils.stringOrDefault((Object) tBtn.getAccessibleContext().getAccessibleName(), "");
                if (accName.equals(UIManager.getString("FileChooser.listViewButtonAccessibleName", locale))) {
                    tBtn.setIcon(GuiUtil.padIcon(ResourceManager.listViewStateIcon.getIcon(), 16));
                } else if (accName.equals(UIManager.getString("FileChooser.detailsViewButtonAccessibleName", locale))) {
                    tBtn.setIcon(GuiUtil.padIcon(ResourceManager.detailViewStateIcon.getIcon(), 16));
                }
            } else if (component instanceof JButton) {
                JButton button = ((JButton) component);
                String accName = CommonUtils.stringOrDefault((Object) button.getAccessibleContext().getAccessibleName(), "");
                if (accName.equals(UIManager.getString("FileChooser.upFolderAccessibleName", locale))) {
                    button.setIcon(GuiUtil.padIcon(ResourceManager.upLevelStateIcon.getIcon(), 16));
                } else if (accName.equals(UIManager.getString("FileChooser.homeFolderAccessibleName", locale))) {
                    button.setIcon(GuiUtil.padIcon(ResourceManager.homeStateIcon.getIcon(), 16));
                } else if (accName.equals(UIManager.getString("FileChooser.newFolderAccessibleName", locale))) {
                    button.setIcon(GuiUtil.padIcon(ResourceManager.addFolderStateIcon.getIcon(), 16));
                }
                // Buttons without text get the compact titlebar style at 16 pixels high; buttons
                // with text get the regular style, 8 pixels wider and 20 high.
                if (CommonUtils.isEmpty((Object) button.getText())) {
                    button.setUI(new TitlebarButtonUI());
                    button.setPreferredSize(new Dimension(button.getPreferredSize().width, 16));
                } else {
                    button.setUI(new LCButtonUI());
                    button.setPreferredSize(new Dimension(button.getPreferredSize().width + 8, 20));
                    // The select-all button goes at index 0 of the container holding the first
                    // text button the loop reaches; which button that is follows the set's
                    // iteration order.
                    if (chooser.isMultiSelectionEnabled() && !selectAllBtnPlaced) {
                        button.getParent().add(selectAllBtn, 0);
                        selectAllBtnPlaced = true;
                    }
                }
            } else if (component instanceof JTextField) {
                JTextField edit = ((JTextField) component);
                edit.setBorder(new LCControlsBorder());
                edit.setBackground(propsMgr.getColor("UI_EDIT_BG"));
                edit.setForeground(propsMgr.getColor("UI_FG"));
                edit.setCaretColor(propsMgr.getColor("UI_FG"));
                edit.setSelectionColor(propsMgr.getColor("UI_SELECT_BG"));
                edit.setSelectedTextColor(propsMgr.getColor("UI_SELECT_FG"));
            } else if (component instanceof JComboBox) {
                JComboBox combo = (JComboBox) component;
                combo.setFont(GuiUtil.getControlFont());
                combo.setEditor(new LCComboTextEditor());
                combo.setUI(new ComboBoxUI());
                combo.setBorder(new LCControlsBorder());
                combo.setPreferredSize(new Dimension(combo.getPreferredSize().width, 16));

                // The instanceof check stops a combo that already has a ComboCellRenderer from
                // being wrapped a second time.
                ListCellRenderer r = combo.getRenderer();
                if (!(r instanceof ComboCellRenderer)) {
                    combo.setRenderer(new ComboCellRenderer(r));
                }
            }
        }

        // Add popup
        final LCPopupMenu popup = new LCPopupMenu();
        // The popup's only item closes the dialog by running this UI's cancel-selection action
        // with no event.
        popup.addMenuItem(languageManager.getText("common.close"), null, -1, new Command() {
            public void execute() {
                getCancelSelectionAction().actionPerformed(null);
            }
        });
        chooser.setComponentPopupMenu(popup);
    }

    /**
     * Styles a panel built by createList or createDetailsView. Only the panel's first child is
     * examined, and only if it is a scroll pane. The view inside its viewport decides what happens
     * next: a JList gets a cell renderer, a JTable gets a renderer plus header and spacing
     * changes, and anything else keeps its scroll-pane styling only.
     */
    private void stylePanel(JPanel panel) {
        if (panel.getComponentCount() > 0) {
            Component comp = panel.getComponent(0);
            if (comp instanceof JScrollPane) {
                JScrollPane scrollPane = ((JScrollPane) comp);
                JScrollBar bar = scrollPane.getVerticalScrollBar();
                if (bar != null) {
                    bar.setUI(new LCScrollBarUI());
                }
                bar = scrollPane.getHorizontalScrollBar();
                if (bar != null) {
                    bar.setUI(new LCScrollBarUI());
                }

                final LCProperties properties = LCProperties.getInstance();
                scrollPane.setBorder(new LineBorder(properties.getColor("CONTROLS_BORDER_COLOR")));

                // editBackground is read once here and captured by the renderers below, while the
                // selection and foreground colours are looked up again on each paint.
                final Color editBackground = properties.getColor("UI_EDIT_BG");
                scrollPane.setBackground(editBackground);

                JViewport viewPort = scrollPane.getViewport();

                if (viewPort != null) {
                    viewPort.setBackground(editBackground);
                    Component innerComp = viewPort.getComponent(0);

                    if (innerComp instanceof JList) {
                        final JList detailsList = (JList) innerComp;
                        detailsList.setBackground(editBackground);
                        detailsList.setCellRenderer(new DefaultListCellRenderer() {
                            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                                // Focus is passed as false, so no focus border is drawn. The
                                // superclass call comes first because it sets colours from the
                                // list, and the lines below then override them.
                                super.getListCellRendererComponent(list, value, index, isSelected, false);
                                if (isSelected) {
                                    setForeground(properties.getColor("UI_SELECT_FG"));
                                    setBackground(properties.getColor("UI_SELECT_BG"));
                                } else {
                                    setForeground(properties.getColor("UI_FG"));
                                    setBackground(editBackground);
                                }
                                // Each value is cast to File, so the list must hold only File
                                // entries; the name and icon come from the chooser, so its
                                // FileView applies.
                                File file = ((File) value);
                                setText(getFileChooser().getName(file));
                                setIcon(getFileChooser().getIcon(file));
                                return this;
                            }
                        });

                    } else {
                        if (innerComp instanceof JTable) {
                            JTable detailsTable = ((JTable) innerComp);
                            detailsTable.setBackground(editBackground);

                            // One renderer serves every column: File cells show the chooser's name
                            // and icon, Date cells show text from dateFormat, and other values
                            // reach the superclass unchanged.
                            DialogTableCellRenderer renderer = new DialogTableCellRenderer() {
                                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                                    JFileChooser fileChooser = getFileChooser();
                                    File file = null;
                                    if (value instanceof File) {
                                        file = (File) value;
                                        value = fileChooser.getName(file);
                                    } else if (value instanceof Date) {
                                        Date d = (Date) value;
                                        value = dateFormat.format(d);
                                    }
                                    DialogTableCellRenderer cmp = ((DialogTableCellRenderer) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column));
                                    // The icon is set on every call and cleared for non-File
                                    // cells, because the same component renders every cell and
                                    // would otherwise keep the previous file's icon.
                                    cmp.setIcon((file != null) ? fileChooser.getIcon(file) : null);
                                    return cmp;
                                }
                            };

                            // The renderer is registered for Object, Date, File and String, so
                            // columns of any of these classes use it instead of a JTable default.
                            detailsTable.setDefaultRenderer(Object.class, renderer);
                            detailsTable.setDefaultRenderer(Date.class, renderer);
                            detailsTable.setDefaultRenderer(File.class, renderer);
                            detailsTable.setDefaultRenderer(String.class, renderer);

                            JTableHeader header = detailsTable.getTableHeader();
                            if (header != null) {
                                header.setBackground(editBackground);
                                header.setDefaultRenderer(new TableHeaderRenderer());
                            }

                            // Zero spacing leaves no gap between cells, so no grid lines show
                            // between them.
                            detailsTable.setIntercellSpacing(new Dimension(0, 0));
                        }
                    }
                }
            }
        }
    }

    /**
     * Hooks list-view creation so the panel is styled as soon as the superclass has built it.
     */
    protected JPanel createList(JFileChooser fc) {
        JPanel panel = super.createList(fc);
        stylePanel(panel);
        return panel;
    }

    /**
     * Hooks details-view creation in the same way, so the table view gets the same styling as the
     * list view.
     */
    protected JPanel createDetailsView(JFileChooser fc) {
        JPanel panel = super.createDetailsView(fc);
        stylePanel(panel);
        return panel;
    }

    /**
     * Wraps the combo's previous renderer. The delegate still produces the text and icon, and this
     * label paints them in application colours. The selected field carries the selection state to
     * the label UI's paint methods, which receive no such flag. Because one renderer is reused for
     * every row, getListCellRendererComponent must set this field before each paint.
     */
    final class ComboCellRenderer extends DefaultListCellRenderer {
        private ListCellRenderer delegate;
        boolean selected = false;

        private ComboCellRenderer(ListCellRenderer delegate) {
            this.delegate = delegate;
            setOpaque(true);
            setUI(new BasicLabelUI() {
                protected void paintEnabledText(JLabel label, Graphics g, String s, int textX, int textY) {
                    // Enabled text uses the selection foreground when the row rendered last was
                    // selected.
                    g.setColor(LCProperties.getInstance().getColor(selected ? "UI_SELECT_FG" : "UI_FG"));
                    g.drawString(s, textX, textY);
                }

                protected void paintDisabledText(JLabel label, Graphics g, String s, int textX, int textY) {
                    g.setColor(LCProperties.getInstance().getColor("UI_DIS_FG"));
                    g.drawString(s, textX, textY);
                }
            });
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            this.selected = isSelected;
            // The delegate runs first so its text and icon can be copied. Its colours are then
            // overwritten and mirrored onto this label, which is the component actually painted.
            Component c = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            LCProperties p = LCProperties.getInstance();

            if (c instanceof JLabel) {
                JLabel l = ((JLabel) c);
                setText(l.getText());
                setIcon(l.getIcon());
                if (isSelected) {
                    l.setBackground(p.getColor("UI_SELECT_BG"));
                    l.setForeground(p.getColor("UI_SELECT_FG"));
                } else {
                    l.setBackground(p.getColor("UI_EDIT_BG"));
                    l.setForeground(p.getColor("UI_FG"));
                }
                setBackground(l.getBackground());
                setForeground(l.getForeground());
            } else {
                // A delegate that returns something other than a label supplies no text or icon
                // here, so only the colours are reset.
                setBackground(p.getColor("UI_EDIT_BG"));
                setForeground(p.getColor("UI_FG"));
            }

            return this;
        }
    }

    /**
     * Combo UI with an arrow that cannot take focus, a bordered popup without a horizontal scroll
     * bar, and a flat background in the edit colour.
     */
    class ComboBoxUI extends BasicComboBoxUI {

        private ComboBoxUI() {}

        public void configureArrowButton() {
            super.configureArrowButton();
            // The superclass has already created arrowButton at this point; making it
            // non-focusable stops it from taking keyboard focus.
            arrowButton.setFocusable(false);
        }

        protected ComboPopup createPopup() {
            BasicComboPopup popup = new BasicComboPopup(comboBox) {
                protected final JScrollPane createScroller() {
                    JScrollPane sp = new LCScrollPane(list);
                    // Rows wider than the popup are never scrolled sideways, because the
                    // horizontal bar is removed entirely rather than just hidden.
                    sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                    sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                    sp.setHorizontalScrollBar(null);
                    return sp;
                }
            };
            popup.setBorder(new LineBorder(LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR")));
            return popup;
        }

        protected JButton createArrowButton() {
            JButton button = new JButton("") {
                public final void paint(Graphics g) {
                    // Draws a downward triangle made of rows 5, 3 and 1 pixels wide, centred on
                    // the button. For a 16 by 16 button cx and cy are 8, which gives x 6 to 10 at
                    // y 7, x 7 to 9 at y 8, and x 8 at y 9.
                    int w = getWidth();
                    int h = getHeight();
                    LCProperties p = LCProperties.getInstance();
                    g.setColor(p.getColor("UI_EDIT_BG"));
                    g.fillRect(0, 0, w, h);
                    g.setColor(p.getColor("UI_FG"));
                    int cx = w / 2;
                    int cy = h / 2;
                    g.drawLine(cx - 2, cy - 1, cx + 2, cy - 1);
                    g.drawLine(cx - 1, cy, cx + 1, cy);
                    g.drawLine(cx, cy + 1, cx, cy + 1);
                }
            };
            // The empty border gives the button no insets.
            button.setBorder(new EmptyBorder(0, 0, 0, 0));
            return button;
        }

        public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
            g.setColor(LCProperties.getInstance().getColor("UI_EDIT_BG"));
            // The fill runs from the origin to the far corner of bounds, so it also covers any
            // area to the left of or above bounds.
            g.fillRect(0, 0, bounds.x + bounds.width, bounds.y + bounds.height);
        }

        public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
            // Focus is forced to false, so the superclass always paints the value in its unfocused
            // colours and never in the focused selection colours.
            super.paintCurrentValue(g, bounds, false);
        }
    }
}
