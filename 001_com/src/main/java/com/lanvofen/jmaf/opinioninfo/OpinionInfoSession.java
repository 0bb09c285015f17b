/*
 * Marks the opinion-info session facet; it adds nothing to SessionFacet.
 */
package com.lanvofen.jmaf.opinioninfo;

import com.lanvofen.jmaf.session.SessionFacet;

public interface OpinionInfoSession extends SessionFacet {}
