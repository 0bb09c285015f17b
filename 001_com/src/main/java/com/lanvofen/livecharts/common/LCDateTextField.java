/*
 * Adds a calendar popup to a text field that holds a date in a fixed pattern. The appended button
 * and Ctrl+Space run the same steps: parse the current text with dateFormat, create a fresh
 * LCPopupMenu and LCDatePicker starting at that date, and show the popup just below the field. The
 * picker subclass writes each chosen date back as text, returns focus to the field, selects the
 * text and calls init. It also turns the picker's hide request into closing the popup.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;

/**
 * <p>
 * The <code>LCDateTextField</code> class is a composite component which consists
 * a <code>JTextField</code> at left and a <code>JButton</code> at right.
 * The <code>JButton</code> is used to open a <code>LCPopupMenu</code>
 * and contains a <code>LCDatePicker</code> to select a date.
 * </p>
 */
public class LCDateTextField extends LCTextField {

    private static final Logger logger = Logger.getLogger(LCDateTextField.class);
    // internal components and/or objects
    private LCDatePicker datePicker;
    /**
     * Button meant to sit beside the field; getPanelWithFieldAndButton places the two together.
     */
    private LCAppendedButton dateButton;
    /**
     * Replaced on each open; the picker's setVisible override closes whichever popup is current.
     */
    private LCPopupMenu popupMenu;
    /**
     * Pattern used both to parse the text and to write picked dates.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Creates a <code>LCDateTextField</code> object of specified format.
     */
    public LCDateTextField(final String regex, final String format) {
        // The regex goes to LCTextField; the field is as many columns wide as the pattern has
        // characters, so a ten-character pattern gives 10 columns.
        super(regex);
        dateFormat = new SimpleDateFormat(format);
        setColumns(format.length());

        dateButton = new LCAppendedButton(ResourceManager.calendarStateIcon);
        dateButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent e) {
                final LCDateTextField textField = LCDateTextField.this;
                popupMenu = new LCPopupMenu();

                final Date d;
                // Blank text opens the picker at today; text that fails to parse is logged and
                // also leaves d null, so the picker again starts at today.
                if (textField.getText().trim().length() > 0) {
                    Date tmp = null;
                    try {
                        tmp = dateFormat.parse(getText());
                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                    }
                    d = tmp;
                } else {
                    d = null;
                }
                datePicker = new LCDatePicker(d) {
                    // With hideOnSelect left true, the picker calls setVisible(false) after a
                    // pick, Today or Cancel; closing the popup instead hides the picker and the
                    // popup together.
                    public void setVisible(boolean b) {
                        if (!b) {
                            popupMenu.setVisible(false);
                        } else {
                            super.setVisible(b);
                        }
                    }

                    // Runs after every click on a cell and writes getDate back in the field's
                    // pattern; an empty string is written only if getDate returns null.
                    protected void selectDay(MouseEvent me) {
                        super.selectDay(me);
                        Date date = getDate();
                        textField.setText(date == null ? "" : dateFormat.format(date));
                        textField.requestFocus();
                        textField.selectAll();
                        textField.init();
                    }

                    @Override
                    protected void resetToToday(final ActionEvent evt) {
                        super.resetToToday(evt);
                        // Writes today from a new Date, formatted with the field's pattern,
                        // instead of reading the picker's date.
                        textField.setText(dateFormat.format(new Date()));
                        textField.requestFocus();
                        textField.selectAll();
                        textField.init();
                    }
                };

                popupMenu.add(datePicker);
                // Shown at the field's lower-left corner so it opens right under the field, then
                // packed to the picker's size.
                popupMenu.show(textField, 0, textField.getHeight());
                popupMenu.pack();
            }
        });
        dateButton.setToolTipText(LanguageManager.getInstance().getText("common.selectdate"));

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                // Ctrl+Space opens the same popup as the button, built in the same way.
                if (CommonUtils.isCtrlSpace(e)) {
                    final LCDateTextField textField = LCDateTextField.this;
                    popupMenu = new LCPopupMenu();

                    final Date d;
                    if (textField.getText().trim().length() > 0) {
                        Date tmp = null;
                        try {
                            tmp = dateFormat.parse(getText());
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());
                        }
                        d = tmp;
                    } else {
                        d = null;
                    }
                    datePicker = new LCDatePicker(d) {
                        public void setVisible(boolean b) {
                            if (!b) {
                                popupMenu.setVisible(false);
                            } else {
                                super.setVisible(b);
                            }
                        }

                        protected void selectDay(MouseEvent me) {
                            super.selectDay(me);
                            Date date = getDate();
                            textField.setText(date == null ? "" : dateFormat.format(date));
                            textField.requestFocus();
                            textField.selectAll();
                            textField.init();
                        }

                        @Override
                        protected void resetToToday(final ActionEvent evt) {
                            super.resetToToday(evt);
                            textField.setText(dateFormat.format(new Date()));
                            textField.requestFocus();
                            textField.selectAll();
                            textField.init();
                        }
                    };

                    popupMenu.add(datePicker);
                    popupMenu.show(textField, 0, textField.getHeight());
                    popupMenu.pack();
                }
            }
        });
    }

    public LCAppendedButton getDateButton() {
        return dateButton;
    }

    /**
     * Lets the picker callbacks run the field's onEnterPressed handling after they write a date.
     */
    public void init() {
        onEnterPressed();
    }

    /**
     * Adding this field to the new panel takes it out of any parent it had; FlowLayout with zero
     * gaps puts the button flush to its right.
     */
    public JPanel getPanelWithFieldAndButton() {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(this);
        panel.add(dateButton);
        return panel;
    }



}
