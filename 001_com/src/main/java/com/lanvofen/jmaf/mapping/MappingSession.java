/*
 * Session facet that returns the MappingProvider for an int mapping type.
 */
package com.lanvofen.jmaf.mapping;

import com.lanvofen.jmaf.session.SessionFacet;

public interface MappingSession extends SessionFacet
{
	public MappingProvider getMappingProviderFor(int mappingType);
}
