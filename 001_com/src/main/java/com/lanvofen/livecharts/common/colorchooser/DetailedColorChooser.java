/*
 * Keeps one current colour and mirrors it into every part. The palette cells, the RGB and HSB
 * spinners, the hex field and the brightness slider all call setColor. setColor calls update,
 * which writes the colour back into all parts. While update runs, the updating flag is raised, so
 * the spinner listeners ignore the changes update makes instead of calling setColor again. The
 * optional parts start hidden and are switched on by the set...Visible methods; the RGB, HSB and
 * mode settings meet in applyGroupVisibility, which decides which number row shows.
 */
package com.lanvofen.livecharts.common.colorchooser;

import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Colour chooser with its parts shown on request: a palette of basic colours, RGB and HSB
 * number fields, a hex field, a preview swatch, a mode choice (edit by RGB or by HSB, when both
 * groups are shown) and an expert brightness slider. All parts follow the one current colour.
 */
public class DetailedColorChooser extends LCPanel {

    /**
     * Laid out by the constructor in a two-row grid, which for these eighteen colours gives nine
     * cells to a row.
     */
    private static final Color[] PALETTE = {
        Color.BLACK, Color.DARK_GRAY, Color.GRAY, Color.LIGHT_GRAY, Color.WHITE, Color.RED, Color.ORANGE,
        Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.PINK,
        new Color(128, 0, 0), new Color(0, 128, 0), new Color(0, 0, 128), new Color(128, 128, 0), new Color(0, 128, 128)};

    /**
     * Never null, because setColor maps null to black, so update and the swatch read it without
     * checks.
     */
    private Color color = Color.BLACK;

    /**
     * Set while the parts are being brought in line with the colour, so their listeners do not
     * feed the change back.
     */
    private boolean updating = false;

    private final JPanel palettePanel;
    /**
     * Red, green and blue spinners, each 0..255, created by createSpinnerRow.
     */
    private final JSpinner[] rgb = new JSpinner[3];
    /**
     * Hue 0..359 degrees, saturation and brightness 0..100 percent; the HSB listener scales them
     * to 0..1 for Color.getHSBColor.
     */
    private final JSpinner[] hsb = new JSpinner[3];
    private final JPanel rgbPanel;
    private final JPanel hsbPanel;
    private final JPanel hexPanel;
    private final JTextField hexField = new JTextField(7);
    private final JPanel swatch;
    private final JComboBox modeBox = new JComboBox(new String[] {"RGB", "HSB"});
    private final JPanel modePanel;
    /**
     * A relative brightness step, not a level: the constructor lowers its minimum to -100, each
     * released value is applied once, and the slider then snaps back to 0.
     */
    private final JSlider brightnessSlider = new JSlider(0, 100, 0);
    private final JPanel expertPanel;

    /**
     * What the caller asked for; the rows actually shown can be fewer, because
     * applyGroupVisibility also consults the mode choice.
     */
    private boolean rgbVisible = false;
    private boolean hsbVisible = false;

    /**
     * @param showPalette whether the basic colour palette is shown
     * @param showPaletteLabels whether the palette is captioned
     */
    public DetailedColorChooser(boolean showPalette, boolean showPaletteLabels) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // With the row count fixed at two, GridLayout works out the column count from the number
        // of cells.
        palettePanel = new JPanel(new GridLayout(2, PALETTE.length / 2, 1, 1));
        palettePanel.setOpaque(false);
        for (int i = 0; i < PALETTE.length; i++)
            palettePanel.add(createPaletteCell(PALETTE[i]));
        JPanel paletteBox = new JPanel(new BorderLayout());
        paletteBox.setOpaque(false);
        if (showPaletteLabels)
            paletteBox.add(new LCLabel(LanguageManager.getInstance().getText("common.colors")), BorderLayout.NORTH);
        paletteBox.add(palettePanel, BorderLayout.CENTER);
        // The palette's visibility is set only here; no later setter changes it.
        paletteBox.setVisible(showPalette);
        add(paletteBox);

        ChangeListener rgbListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Skips the events that update causes while writing the spinners. A user edit
                // builds the colour from all three spinners, e.g. R 255, G 128, B 0.
                if (!updating)
                    setColor(new Color(value(rgb[0]), value(rgb[1]), value(rgb[2])));
            }
        };
        rgbPanel = createSpinnerRow(new String[] {"R", "G", "B"}, rgb, new int[] {255, 255, 255}, rgbListener);
        ChangeListener hsbListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // An HSB edit goes through RGB: the colour is rebuilt, then update derives H, S
                // and B again from it, so values can move. Setting S to 0 gives a grey, RGBtoHSB
                // reports hue 0 for it, and the H spinner jumps to 0.
                if (!updating)
                    setColor(Color.getHSBColor(value(hsb[0]) / 360f, value(hsb[1]) / 100f, value(hsb[2]) / 100f));
            }
        };
        hsbPanel = createSpinnerRow(new String[] {"H", "S", "B"}, hsb, new int[] {359, 100, 100}, hsbListener);
        add(rgbPanel);
        add(hsbPanel);

        hexPanel = row();
        hexPanel.add(new LCLabel("#"));
        hexPanel.add(hexField);
        hexField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Applied on Enter only. Text that does not parse is not kept; update replaces it
                // with the hex of the current colour.
                Color parsed = parseHex(hexField.getText());
                if (parsed != null)
                    setColor(parsed);
                else
                    update();
            }
        });
        add(hexPanel);

        swatch = new JPanel() {
            protected void paintComponent(Graphics g) {
                // Painted straight from the current colour, so update only needs to repaint it.
                g.setColor(color);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        swatch.setPreferredSize(new Dimension(60, 20));
        JPanel swatchRow = row();
        swatchRow.add(swatch);
        add(swatchRow);

        modePanel = row();
        modePanel.add(modeBox);
        modeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Switching the mode changes only which number row shows; the colour is untouched.
                applyGroupVisibility();
            }
        });
        add(modePanel);

        expertPanel = row();
        expertPanel.add(new LCLabel("+/-"));
        brightnessSlider.setMinimum(-100);
        brightnessSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Acts once the drag ends, not on every value in between.
                if (!updating && !brightnessSlider.getValueIsAdjusting()) {
                    Color base = color;
                    int shift = brightnessSlider.getValue();
                    // Resetting the slider to 0 fires another change event, and raising updating
                    // first makes this listener skip it. Example: brightness 80 and a release at
                    // -30 give brightness 50, and the slider shows 0 again.
                    updating = true;
                    brightnessSlider.setValue(0);
                    updating = false;
                    setColor(shiftBrightness(base, shift));
                }
            }
        });
        expertPanel.add(brightnessSlider);
        add(expertPanel);

        // Every optional part starts hidden; callers turn on what they need after construction.
        setRGBControlsVisible(false);
        setHSBControlsVisible(false);
        setHexControlsVisible(false);
        setPreviewSwatchVisible(false);
        setModeControlsVisible(false);
        setExpertControlsVisible(false);
        // Fills the spinners, hex field and swatch from the initial black.
        update();
    }

    private static JPanel row() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
        p.setOpaque(false);
        return p;
    }

    private static int value(JSpinner spinner) {
        return ((Number) spinner.getValue()).intValue();
    }

    private JPanel createSpinnerRow(String[] names, JSpinner[] spinners, int[] max, ChangeListener listener) {
        JPanel p = row();
        for (int i = 0; i < names.length; i++) {
            // Each spinner starts at 0 and steps by 1 up to its own maximum. All spinners in a row
            // share the one listener, which reads all three values again.
            spinners[i] = new JSpinner(new SpinnerNumberModel(0, 0, max[i], 1));
            spinners[i].addChangeListener(listener);
            p.add(new LCLabel(names[i]));
            p.add(spinners[i]);
        }
        return p;
    }

    private JPanel createPaletteCell(final Color c) {
        JPanel cell = new JPanel();
        cell.setBackground(c);
        cell.setPreferredSize(new Dimension(12, 12));
        cell.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                setColor(c);
            }
        });
        return cell;
    }

    /**
     * "#RRGGBB" or "RRGGBB" to a colour; null when it is not one.
     */
    static Color parseHex(String text) {
        // Null and surrounding blanks are accepted. Exactly six characters must remain after an
        // optional leading #, so a three-digit short form is rejected.
        String s = text == null ? "" : text.trim();
        if (s.startsWith("#"))
            s = s.substring(1);
        if (s.length() != 6)
            return null;
        try {
            // The six digits are read as 0xRRGGBB, e.g. FF8000 gives red 255, green 128, blue 0.
            return new Color(Integer.parseInt(s, 16));
        } catch (NumberFormatException e) {
            // Non-hex characters end here as null, and the hex field then restores the current
            // value.
            return null;
        }
    }

    static String toHex(Color c) {
        // Two uppercase digits per channel and no #, because the # is a separate label beside the
        // field; (255, 128, 0) gives FF8000.
        return String.format("%02X%02X%02X", Integer.valueOf(c.getRed()), Integer.valueOf(c.getGreen()), Integer.valueOf(c.getBlue()));
    }

    /**
     * The colour with its HSB brightness moved by shift percent points, kept within 0..100.
     */
    static Color shiftBrightness(Color c, int shift) {
        float[] v = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        // Hue and saturation are kept and only brightness moves, clamped to 0..1: brightness 0.9
        // shifted by +30 would be 1.2 and becomes 1.0.
        float b = Math.max(0f, Math.min(1f, v[2] + shift / 100f));
        return Color.getHSBColor(v[0], v[1], b);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color == null ? Color.BLACK : color;
        update();
    }

    /**
     * Brings every part in line with the current colour.
     */
    private void update() {
        // Each setValue below fires the spinner listeners, which return at once while updating is
        // set. The finally clears the flag even if a setter throws, so user edits are never left
        // ignored.
        updating = true;
        try {
            rgb[0].setValue(Integer.valueOf(color.getRed()));
            rgb[1].setValue(Integer.valueOf(color.getGreen()));
            rgb[2].setValue(Integer.valueOf(color.getBlue()));
            float[] v = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
            // A hue just under 1 rounds to 360, outside the spinner's 0..359 range, and the modulo
            // turns it into 0.
            hsb[0].setValue(Integer.valueOf(Math.round(v[0] * 360) % 360));
            hsb[1].setValue(Integer.valueOf(Math.round(v[1] * 100)));
            hsb[2].setValue(Integer.valueOf(Math.round(v[2] * 100)));
            hexField.setText(toHex(color));
            swatch.repaint();
        } finally {
            updating = false;
        }
    }

    /**
     * With the mode choice shown and both number groups on, only the chosen group shows.
     */
    private void applyGroupVisibility() {
        // choose is false whenever there is nothing to pick between (mode hidden, or only one
        // group wanted), and each row then follows its own flag. Example: RGB and HSB on, mode
        // shown, HSB selected: only the HSB row shows.
        boolean choose = modePanel.isVisible() && rgbVisible && hsbVisible;
        rgbPanel.setVisible(rgbVisible && (!choose || modeBox.getSelectedIndex() == 0));
        hsbPanel.setVisible(hsbVisible && (!choose || modeBox.getSelectedIndex() == 1));
        // The panel's size depends on which rows show, so its layout is redone.
        revalidate();
    }

    public void setRGBControlsVisible(boolean visible) {
        rgbVisible = visible;
        applyGroupVisibility();
    }

    public void setHSBControlsVisible(boolean visible) {
        hsbVisible = visible;
        applyGroupVisibility();
    }

    public void setHexControlsVisible(boolean visible) {
        hexPanel.setVisible(visible);
    }

    public void setPreviewSwatchVisible(boolean visible) {
        // The swatch sits in its own row panel, and that row is what gets hidden.
        swatch.getParent().setVisible(visible);
    }

    public void setModeControlsVisible(boolean visible) {
        modePanel.setVisible(visible);
        // Showing or hiding the mode choice decides whether both number rows may appear together,
        // so visibility is worked out again.
        applyGroupVisibility();
    }

    public void setExpertControlsVisible(boolean visible) {
        expertPanel.setVisible(visible);
    }
}
