/*
 * Callback interface whose one method receives the int type of an updated mapping.
 */
package com.lanvofen.jmaf.mapping;

public interface MappingListener
{
	public void onMappingUpdated(int type);
}
