package com.lanvofen.livecharts.runtime.undo;

import com.lanvofen.util.struct.LCSessionProperties;

/**
 * Description of the state around a particular undoable operation.
 *
 */
public final class UndoActionState {
	
	/** ID of the undoable action context. */
	private UndoActionId id;
	/** Undo Session Properties. */
	private LCSessionProperties undoProps;
	/** Redo Session Properties. */
	private LCSessionProperties redoProps;
	
	
	/**
	 * Constructor.
	 * @param pId      Undo action ID.
	 * @param pUndo    Undo properties represent the state before the action takes place.
	 * @param pRedo    Redo properties represent the state after the action takes place.
	 */
	public UndoActionState(UndoActionId pId, LCSessionProperties pUndo, LCSessionProperties pRedo) {
		// Nothing is checked here; a null id makes getDescription throw a NullPointerException.
		this.id = pId;
		this.undoProps = pUndo;
		this.redoProps = pRedo;
	}
	
	
	/**
	 * Constructor when single field state values are required.
	 * @param pId         Undo action ID.
	 * @param pUndoKey    Undo properties property name.
	 * @param pUndoVal    Undo properties property value.
	 * @param pRedoKey    Redo properties property name.
	 * @param pRedoVal    Redo properties property value.
	 */
	public UndoActionState(UndoActionId pId, String pUndoKey, Object pUndoVal, 
			                                 String pRedoKey, Object pRedoVal) {
		this.id = pId;
		// Each side holds exactly one entry, so the state is sparse: undo and redo touch only the
		// named key.
		this.undoProps = new LCSessionProperties();
		this.undoProps.setObject(pUndoKey, pUndoVal);
		this.redoProps = new LCSessionProperties();
		this.redoProps.setObject(pRedoKey, pRedoVal);
	}
	
	
	/**
	 * Constructor when double field state values are required.
	 * @param pId          Undo action ID.
	 * @param pUndoKey1    Undo properties first  property name.
	 * @param pUndoVal1    Undo properties first  property value.
	 * @param pUndoKey2    Undo properties second property name.
	 * @param pUndoVal2    Undo properties second property value.
	 * @param pRedoKey1    Redo properties first  property name.
	 * @param pRedoVal1    Redo properties first  property value.
	 * @param pRedoKey2    Redo properties second property name.
	 * @param pRedoVal2    Redo properties second property value.
	 */
	public UndoActionState(UndoActionId pId, 
			String pUndoKey1, Object pUndoVal1, String pUndoKey2, Object pUndoVal2,
            String pRedoKey1, Object pRedoVal1, String pRedoKey2, Object pRedoVal2) {
		this.id = pId;
		// Same sparse form with two keys per side; the undo and redo sides may use different keys.
		this.undoProps = new LCSessionProperties();
		this.undoProps.setObject(pUndoKey1, pUndoVal1);
		this.undoProps.setObject(pUndoKey2, pUndoVal2);
		this.redoProps = new LCSessionProperties();
		this.redoProps.setObject(pRedoKey1, pRedoVal1);
		this.redoProps.setObject(pRedoKey2, pRedoVal2);
	}

	
	/**
	 * Get the UndoActionId of the state.
	 * @return UndoActionId
	 */
	public final UndoActionId getId() {
		return this.id;
	}


	/**
	 * Return the undo action description for display in GUI components.
	 * @return String
	 */
	public final String getDescription() {
		// The text is the enum's fixed description, not a translated one.
		return this.id.toString();
	}
	
	
	/**
	 * Possibly a sparse representation of the state prior to the undo.
	 * @return LCSessionProperties
	 */
	public final LCSessionProperties getUndoProps() {
		// Returns the stored object itself, so changing it changes what a later undo applies.
		return this.undoProps;
	}
	
	
	/**
	 * Possibly a sparse representation of the state after the redo.
	 * @return LCSessionProperties
	 */
	public final LCSessionProperties getRedoProps() {
		// Returns the stored object itself, so changing it changes what a later redo applies.
		return this.redoProps;
	}

}
