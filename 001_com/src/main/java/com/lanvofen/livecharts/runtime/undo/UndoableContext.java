package com.lanvofen.livecharts.runtime.undo;

/**
 * Declares the Undo and Redo operations.
 *
 */
public interface UndoableContext {

	/**
	 * Undo the action described by the state.
	 * @param state UndoActionState.
	 * @return boolean True if the undo operation was successful.
	 */
	public boolean applyUndo(UndoActionState state);

	/**
	 * Redo the given action.
	 * @param state UndoActionState.
	 * @return boolean True if the redo operation was successful.
	 */
	public boolean applyRedo(UndoActionState state);
	
	/**
	 * Return true, if the context supports the specified
	 * action as an undoable action.
	 * @param pUndoActionId UndoActionId.
	 * @return boolean
	 */
	public boolean isSupported(UndoActionId pUndoActionId);

}
