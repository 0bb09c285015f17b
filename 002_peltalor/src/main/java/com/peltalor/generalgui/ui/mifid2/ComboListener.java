/*
 * Filters an editable combo box's drop-down list as the user types, and limits what can be typed
 * into its editor. On each key release other than the arrow and Enter keys, the editor text is
 * matched as a prefix against the shared items vector. The combo gets a new model holding only the
 * matching items, and its popup is reopened. On each key typed, the key is dropped unless it is a
 * digit and the editor text is still below the maximum length. The vector is kept by reference, so
 * the owner's later in-place changes to it are seen by the next filter.
 */
package com.peltalor.generalgui.ui.mifid2;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.apache.commons.lang3.text.WordUtils;

public class ComboListener extends KeyAdapter {
	JComboBox comboBox;
	Vector items;
	private int maxLength = 20;

    public ComboListener(JComboBox cbListenerParam, Vector vectorParam, int maxTextLength) {
        this.comboBox = cbListenerParam;
        this.items = vectorParam;
		this.maxLength = maxTextLength;
    }

	/**
	 * Handle the key-released event from the text field.
	 */
    public void keyReleased(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // Navigation and Enter keys must not rebuild the model, or the popup would be reset while
        // the user moves through it or picks an entry.
        if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_UP
                || keyCode == KeyEvent.VK_KP_DOWN || keyCode == KeyEvent.VK_ENTER) {
            return;
        }
		String text = ((JTextField) e.getSource()).getText();
        ComboBoxModel aModel = new DefaultComboBoxModel(filterItems(text));
        comboBox.setModel(aModel);
        // Clearing the selection also clears the editor, so the typed text is written back on the
        // next line to keep the user's input.
        comboBox.setSelectedIndex(-1);
        ((JTextField) comboBox.getEditor().getEditorComponent()).setText(text);
        comboBox.showPopup();
        e.consume();
	}

    /**
     * The else-if chain adds each item at most once. For pattern "ab", the items "abc", "Abc" (via
     * capitalizeFully) and "ABc" (via toUpperCase) all match. An empty pattern matches every item,
     * because every string starts with "".
     */
    public Vector filterItems(String sPattern) {
        Vector filteredItems = new Vector();	
		for (int i=0; i<items.size(); i++) {
			if (items.get(i).toString().startsWith(sPattern)) {
	            filteredItems.add(items.get(i).toString());
	        }	    else if (items.get(i).toString().startsWith(sPattern.toLowerCase())){
                filteredItems.add(items.get(i).toString());
	        }	    else if (items.get(i).toString().startsWith(sPattern.toUpperCase())){
				filteredItems.add(items.get(i).toString());
			}	    else if (items.get(i).toString().startsWith(WordUtils.capitalizeFully(sPattern))){
				filteredItems.add(items.get(i).toString());
			}	    else if (items.get(i).toString().startsWith(WordUtils.uncapitalize(sPattern))){
				filteredItems.add(items.get(i).toString());
			}
	    }
        return filteredItems;
	    }

    public void keyTyped(KeyEvent e){

        char key = e.getKeyChar();
        // A key is consumed when the editor already holds maxLength characters or when the key is
        // not '0' to '9'. For example, with maxLength 20 and 20 characters present, every typed
        // key is dropped.
        if ((comboBox.getEditor().getItem().toString().length() >= maxLength) || !((key >= '0') && (key <= '9')) ) {
            e.consume();
        }
    }

}
