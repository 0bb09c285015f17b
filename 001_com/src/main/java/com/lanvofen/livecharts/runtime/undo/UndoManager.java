package com.lanvofen.livecharts.runtime.undo;

import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

/**
 * Centralised handling of undo and redo activities by all components that are
 * {@link UndoableContext UndoableContext}. Any UndoContext is subject to 
 * saving its undo and redo information within an {@link UndoStack UndoStack}
 * owned and managed here.
 *
 */
public class UndoManager {

	/** Logging. */	
    private static final Logger logger = Logger.getLogger(UndoManager.class);
    
	/** Language manager. */
	private static LanguageManager languageManager = LanguageManager.getInstance();
	
	/** Instance of the undo manager as required by a Singleton. */
	private static UndoManager instance;
	
	/**
	 * Returns whether the undo infrastructure is available.
	 * Undo support is currently switched off.
	 * @return boolean
	 */
	public static boolean isUndoSupported() {
		// This always returns false, so recordAction, canUndo, canRedo, undo and redo do nothing,
		// and no stack is ever created.
		return false;
	}
	
	
	/**
	 * Get an instance of this class as required by a Singleton.
	 * @return UndoManager
	 */
	public static UndoManager getInstance() {
		if (instance == null) {
			instance = new UndoManager();
		}
		return instance;
	}
	
	
	/**
	 * Find the Undoable Context based upon the given component.
	 * @param pCont    Undo Context candidate.
	 * @return UndoableContext The first ancestor of this component      
	 */
	public static UndoableContext findContext(Component pCont) {
		// A component that is itself a context is used in preference to any of its ancestors.
		if (pCont instanceof UndoableContext) {
			return (UndoableContext)pCont;
		} else {
			return (UndoableContext)GuiUtil.findAncestorOfClassOrSubclass(pCont, UndoableContext.class, true);
		}
	}

	/** Enabled flag used to suspend action recording in complex actions. */
	private boolean enabled;
	/** Map of UndoStacks. The UndoableContext is the key and the UndoStack is the value. */
	private Map stacks;
	
	
	/**
	 * Private constructor.
	 */
	private UndoManager() {
		this.enabled = true;
		// There is one stack per context, found through the context's equals and hashCode.
		this.stacks = new HashMap();
	}
	
	/**
	 * Returns the enabled flag. This is used by controllers to check
	 * it the undo controller is active at any particular time.
	 * @return boolean 
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Set the enabled flag. This may be used during complex operations
	 * to switch off recording of the many primative actions within the
	 * larger operation.
	 * @param enabled true if action recording is enabled.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Record a changed in the UndoStack.
	 * @param pContext Context of the undoable action.
	 * @param pActionState Undo and redo state objects.
	 */
	public final void recordAction(UndoableContext pContext, UndoActionState pActionState) {
		// Recording is skipped while undo is unsupported, while suspended (including during undo
		// and redo), or when the context rejects this id. A null context or state throws here.
		if (isUndoSupported() && isEnabled() && pContext.isSupported(pActionState.getId())) {
			UndoStack s = (UndoStack)this.stacks.get(pContext);
			if (s == null) {
				s = new UndoStack();
				this.stacks.put(pContext, s);
			}
			/*
			 * Get rid of any states above the current offset. We can't redo
			 * something that we did after this state.
			 */
			while (!s.states.isEmpty() && s.index < (s.states.size() - 1)) {
				s.states.remove(s.states.size() - 1);
			}
			/*
			 * Now push the current state onto the stack and
			 * the offset too.
			 */
			s.states.add(pActionState);
			// After recording, index is always size - 1, pointing at the newest state, which is
			// the next one undo reverts.
			s.index++;
		}
	}
	
	/**
	 * Can undo some action?
	 * @param pContext Context of the undo action.
	 * @return boolean 
	 */
	public final boolean canUndo(UndoableContext pContext) {
		if (!isUndoSupported()) {
			return false;
		}
		UndoStack s = (UndoStack)this.stacks.get(pContext);
		if (s != null && s.hasUndo()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Can redo some action.
	 * @param pContext Context of the redo action.
	 * @return boolean 
	 */
	public final boolean canRedo(UndoableContext pContext) {
		if (!isUndoSupported()) {
			return false;
		}
		UndoStack s = (UndoStack)this.stacks.get(pContext);
		if (s != null && s.hasRedo()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Undo operation, if possible, by moving the stack offset down
	 * and having the Undoable Context apply the undo operation.
	 * @param pContext Context of the undoable action.
	 */
	public final void undo(UndoableContext pContext) {
		if (!isUndoSupported()) {
			return;
		}
		UndoActionState s = null;
		UndoStack st = (UndoStack)this.stacks.get(pContext);
		if (st != null && st.hasUndo()) {
			// Index points at the last applied state; undo reads it and then moves down, so redo
			// re-reads it at index + 1.
			s = (UndoActionState)st.states.get(st.index);
			st.index--;
		}
		if (s != null) {
			// This stops changes made by the context while applying from being recorded, which
			// would otherwise truncate the redo entries.
			setEnabled(false);
			boolean ok = false;
			try {
				// An exception is treated like a false result. The index has already moved either
				// way, so a failed undo still changes the stack position.
				ok = pContext.applyUndo(s);
			} catch (Exception ue) {
				logger.error("Undo operation failed", ue);
			}
			if (!ok) {
				GuiUtil.showErrorDialog(null, languageManager.getText("common.undoerrmsg"));
			}
			// Recording is turned back on regardless of its setting before the call.
			setEnabled(true);
		}
	}

	/**
	 * Redo operation, if possible, by moving the stack offset up
	 * and having the Undoable Context apply the redo operation.
	 * @param pContext Context of the undoable action.
	 */
	public final void redo(UndoableContext pContext) {
		if (!isUndoSupported()) {
			return;
		}
		UndoActionState s = null;
		UndoStack st = (UndoStack)this.stacks.get(pContext);
		if (st != null && st.hasRedo()) {
			// Redo reads the entry just above the index, then advances onto it.
			s = (UndoActionState)st.states.get(st.index + 1);
			st.index++;
		}
		if (s != null) {
			setEnabled(false);
			boolean ok = false;
			try {
				ok = pContext.applyRedo(s);
			} catch (Exception ue) {
				logger.error("Redo operation failed", ue);
			}
			if (!ok) {
				GuiUtil.showErrorDialog(null, languageManager.getText("common.redoerrmsg"));
			}
			setEnabled(true);
		}
	}	
	
	/**
	 * Get the Undo action as an Undo State object.
	 * @param pContext Context of the undoable action.
	 * @return Undo Action State of the undoable action
	 */
	public final UndoActionState getUndoState(UndoableContext pContext) {
		UndoActionState state = null;
		UndoStack st = (UndoStack)this.stacks.get(pContext);
		if (st != null && st.hasUndo()) {
			// Unlike canUndo, this does not check isUndoSupported. It returns null when there is
			// nothing to undo.
			state = (UndoActionState)st.states.get(st.index);
		}
		return state;
	}	
	
	/**
	 * Get the Redo action as an Undo State object.
	 * @param pContext Context of the undoable action.
	 * @return Redo Action State of the undoable action
	 */
	public final UndoActionState getRedoState(UndoableContext pContext) {
		UndoActionState state = null;
		UndoStack st = (UndoStack)this.stacks.get(pContext);
		if (st != null && st.hasRedo()) {
			state = (UndoActionState)st.states.get(st.index + 1);
		}
		return state;
	}
	
	/**
	 * Clear the undo stack.
	 * @param pContext Context of the cleared stack.
	 */
	public final void clearStack(UndoableContext pContext) {
		// This drops the whole history; the next recordAction for this context starts a new stack.
		this.stacks.remove(pContext);
	}
	
	/**
	 * This utility method saves the enabled state of the undo manager,
	 * and then disables the undo manager. This is useful wrapping a 
	 * series of related steps in an action that should not be recorded
	 * in the undo stack. The current enabled state is returned, which
	 * will be true if the undo manager was active prior to switching off.
	 * @return The enabled state prior to disabling the undo manager.
	 */
	public final boolean suspend() {
        // Pass the returned value back to setEnabled or setEnabledAndRecord to restore it. A
        // nested suspend returns false, so only the outermost restore turns recording on.
        boolean enab = isEnabled();
        setEnabled(false);
        return enab;
	}
	
	/**
	 * This utility method explicitly sets the enabled state of the undo manager,
	 * and then records the state for UNDO and REDO purposes.
	 * @param pUndoEnabled New enabled state of the undo manager.
	 * @param pUndoActionId UndoActionId Action description.
	 * @param pContext UndoableContext to record the action.
	 * @param pUndoProps Properties to implement the undo action.
	 * @param pRedoProps Properties to implement the redo action.
	 */
	public final void setEnabledAndRecord(boolean pUndoEnabled, UndoActionId pUndoActionId, 
			                              UndoableContext pContext, 
	                                      LCSessionProperties pUndoProps, LCSessionProperties pRedoProps) {
        // The flag is set before recording, so passing false records nothing. A null context skips
        // recording, but the flag is still applied.
        this.setEnabled(pUndoEnabled);
        if (pContext != null) {
            this.recordAction(pContext, new UndoActionState(pUndoActionId, pUndoProps, pRedoProps));
        }
	}
	
}
