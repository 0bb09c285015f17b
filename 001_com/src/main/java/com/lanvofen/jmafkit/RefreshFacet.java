/*
 * Marker session facet type that adds nothing beyond SessionFacet's own members.
 */
package com.lanvofen.jmafkit;

import com.lanvofen.jmaf.session.SessionFacet;

public interface RefreshFacet extends SessionFacet {
	
}
