package com.lanvofen.livecharts.runtime.undo;

import com.lanvofen.util.i18n.LanguageManager;

/**
 * Undo Action IDs for pad layout.
 *
 */
public enum UndoActionId {
	
	// WorkPad actions
	
	pad_apply_dflt_props("Apply Default Properties"), 		
	pad_save_dflt_props("Save Properties As Default "),	
	pad_del_dflt_props("Remove Default Properties"), 		
	
	// WatchList actions
	
	wl_select_symbol_list("Select Symbol List"),
	wl_chg_mode("Change Mode"),
	wl_chg_disp_props("Change Display Properties"),
	wl_chg_head("Change Heading"),
	wl_add_flds("Add Fields"),
	wl_del_flds("Remove Fields"),
	wl_bestfit("Best Fit"),
	wl_add_symlst("Add Symbol List"), 		
	wl_del_symlst("Delete Symbol List"), 	
	wl_ren_symlst("Rename Symbol List");
	
	
	/** Description of the undo action. */
	private String description;
	
	/**
	 * Private constructor.
	 * @param desc    Description of the undo action.
	 */
	private UndoActionId(String desc) {
		// Ensure Language Manager has been loaded at least once.
		LanguageManager.getInstance();
		this.description = desc;
	}
	
	/**
	 * Return the description of the undo action.
	 * @return    String 
	 */
	@Override
	public final String toString() {
		// Returns the fixed English text given to the constant, without translation. Because this
		// is final, code that needs the identifier must use name().
		return this.description;
	}
	
	
}
