/*
 * Supplies raw Map mappings and value conversion, each selected by an int type, and registers
 * MappingListener callbacks; it also inherits StatusSource and Disposable.
 */
package com.lanvofen.jmaf.mapping;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.util.Disposable;

import java.util.Map;

public interface MappingProvider extends StatusSource, Disposable
{
	public Map getMappingFor(int mappingType);

	public Object convertValue(int type, Object key, Object value);

	public void addListener(MappingListener listener);

	public void removeListener(MappingListener listener);
}
