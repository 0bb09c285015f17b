package com.lanvofen.livecharts.runtime.undo;

import java.util.ArrayList;

/**
 * Stack of undo and redo information saved by the {@link UndoManager UndoManager}.
 * 
 */
public final class UndoStack {

	/** ArrayList of {@link UndoActionState UndoActionState}. */
	ArrayList states;
	
	/** UndoStack offset. */
	int index;
	
	
	public UndoStack() {
		this.states = new ArrayList();
		// An index of -1 means the stack is empty or everything has been undone. Otherwise it is
		// the position of the last applied state.
		this.index = -1;
	}
	
	/**
	 * Check if an undo state is available at the current offset.
	 * @return boolean True if more undo states are available.
	 */
	public final boolean hasUndo() {
		int size = this.states.size();
		if (this.index >= 0 && this.index < size) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Check if a redo state is available above the current offset.
	 * This is only true if an undo operation has been performed.
	 * @return boolean 
	 */
	public final boolean hasRedo() {
		int size = this.states.size();
		// Example: with size 3, index 1 gives true and index 2 gives false.
		if (this.index >= -1 && this.index < size - 1) {
			return true;
		} else {
			return false;
		}
	}
	
}
