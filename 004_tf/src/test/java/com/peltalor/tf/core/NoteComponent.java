/*
 * A test component whose data is a Note. set copies the note's text into a single text field, get
 * builds a new Note from that field, and test passes only when the field is not empty.
 */
package com.peltalor.tf.core;

import java.awt.BorderLayout;

import javax.swing.JTextField;

/**
 * A component whose data is a class of its own ({@link Note}), as users write them.
 */
public class NoteComponent extends KoalaComponent<NoteComponent.Note> {
    private static final long serialVersionUID = 1L;

    /** The data of a note test. */
    public static class Note {
        public final String text;

        public Note(String text) {
            this.text = text;
        }
    }

    public final JTextField txtNote = new JTextField();

    public NoteComponent() {
        setLayout(new BorderLayout());
        add(txtNote, BorderLayout.NORTH);
    }

    @Override
    public void set(Note data) {
        // A null note throws NullPointerException here.
        txtNote.setText(data.text);
    }

    @Override
    public Note get() {
        return new Note(txtNote.getText());
    }

    @Override
    public String test() {
        return txtNote.getText().length() > 0 ? SUCCESS : "The note is empty";
    }
}
