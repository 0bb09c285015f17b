package com.lanvofen.jmaf;

import com.lanvofen.jmaf.session.SessionFacet;

public interface SymbolChoiceFacet extends SessionFacet {
	// Marker only, nothing to implement
}
